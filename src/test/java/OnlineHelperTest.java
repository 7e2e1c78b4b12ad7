import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.grack.nanojson.JsonObject;
import com.grack.nanojson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

// Runs the helper as its parent program does, a child JVM with stdin and stdout piped, against
// the YouTube stand-in started here on a free port.
@Timeout(60)
class OnlineHelperTest {

    private HttpServer youtube;
    private Process helper;
    private PrintStream requests;
    private BufferedReader replies;

    @BeforeEach
    void startYouTube() throws Exception {
        youtube = YouTubeStandIn.start(0);
    }

    @AfterEach
    void stop() {
        youtube.stop(0);
        helper.destroy();
    }

    private String youtubeUrl() {
        return "http://127.0.0.1:" + youtube.getAddress().getPort();
    }

    private void startHelper(String youtubeUrl) throws Exception {
        if (helper != null) {
            helper.destroy();
        }
        var java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        helper = new ProcessBuilder(java, "-Dyoutube.url=" + youtubeUrl,
                "-cp", System.getProperty("java.class.path"), "OnlineHelper")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        requests = new PrintStream(helper.getOutputStream(), true, StandardCharsets.UTF_8);
        replies = new BufferedReader(new InputStreamReader(helper.getInputStream(), StandardCharsets.UTF_8));
    }

    private JsonObject reply() throws Exception {
        return JsonParser.object().from(replies.readLine());
    }

    /** Sends one request line and waits for its reply. */
    private JsonObject ask(String request) throws Exception {
        requests.println(request);
        return reply();
    }

    private JsonObject resolve(String videoId, String flags) throws Exception {
        return ask("{\"id\":2,\"op\":\"resolve\",\"videoId\":\"" + videoId + "\"" + flags + "}");
    }

    /** Checks the media URL by its format's itag, and its mime type. */
    private static void assertStream(String itag, String mime, JsonObject reply) {
        assertTrue(reply.getString("url", "").contains("&itag=" + itag + "&"), reply.toString());
        assertEquals(mime, reply.getString("mime"));
    }

    private static void assertFails(String code, String detail, JsonObject reply) {
        assertEquals(false, reply.getBoolean("ok"), reply.toString());
        assertEquals(code, reply.getString("code"));
        if (detail != null) {
            assertEquals(detail, reply.getString("detail"));
        }
    }

    private static ArrayList<String> ids(JsonObject reply) {
        var ids = new ArrayList<String>();
        for (var track : reply.getArray("tracks")) {
            ids.add(((JsonObject) track).getString("videoId"));
        }
        return ids;
    }

    @Test
    void answersPingAndRejectsWhatIsNoRequest() throws Exception {
        startHelper(youtubeUrl());
        requests.println("{\"id\":3,\"op\":\"ping\"}");
        requests.println("");
        requests.println("not json");
        requests.println("{\"id\":4,\"op\":\"fly\"}");
        var byId = new HashMap<Long, JsonObject>();
        for (var i = 0; i < 3; i++) {
            var reply = reply();
            byId.put(reply.getLong("id"), reply);
        }
        assertEquals(JsonParser.object().from("{\"id\":3,\"ok\":true}"), byId.get(3L));
        assertFails("other", null, byId.get(-1L));
        assertFails("other", "unknown op", byId.get(4L));
        // The blank line got no reply: the next one answers this ping.
        assertEquals(5, ask("{\"id\":5,\"op\":\"ping\"}").getLong("id"));
        // A request still queued when stdin closes gets its reply before the helper exits.
        requests.println("{\"id\":6,\"op\":\"resolve\",\"videoId\":\"7sxpKhIbr0E\"}");
        requests.close();
        assertEquals(6, reply().getLong("id"));
        assertEquals(0, helper.waitFor());
    }

    @Test
    void searchListsVideosInCatalogOrder() throws Exception {
        startHelper(youtubeUrl());
        var reply = ask("{\"id\":1,\"op\":\"search\",\"query\":\"Metallica\",\"limit\":20}");
        // The channel and the live stream among the matches are dropped; the last two come from page two.
        assertEquals(List.of("7sxpKhIbr0E", "sandman0331", "puppets0515", "oneMetal446", "fadeBlack17"), ids(reply));
        assertEquals(JsonParser.object().from("{\"videoId\":\"7sxpKhIbr0E\",\"title\":\"Nothing Else Matters\","
                + "\"channel\":\"Metallica\",\"durationSecs\":388.0,"
                + "\"thumbnail\":\"https://i.ytimg.com/vi/7sxpKhIbr0E/hqdefault.jpg\"}"),
                reply.getArray("tracks").getObject(0));
    }

    @Test
    void searchReadsOnOnlyUntilTheLimitIsCounted() throws Exception {
        startHelper(youtubeUrl());
        // Page one holds three videos and a live stream: four stream items stop the reading.
        assertEquals(List.of("7sxpKhIbr0E", "sandman0331", "puppets0515"),
                ids(ask("{\"id\":1,\"op\":\"search\",\"query\":\"metallica\",\"limit\":4}")));
        // A limit of 0 asks for one.
        assertEquals(List.of("7sxpKhIbr0E"), ids(ask("{\"id\":3,\"op\":\"search\",\"query\":\"metallica\",\"limit\":0}")));
    }

    @Test
    void resolvesAudioAndClip() throws Exception {
        startHelper(youtubeUrl());
        var audio = resolve("7sxpKhIbr0E", "");
        // M4A wins over the WebM stream of higher bitrate.
        assertStream("140", "audio/mp4", audio);
        var expire = audio.getString("url").replaceAll(".*&expire=", "");
        assertEquals(Long.parseLong(expire) * 1000, audio.getLong("expiresAt"));
        // The tallest MP4 stream; the taller WebM one is not MP4.
        assertStream("22", "video/mp4", resolve("7sxpKhIbr0E", ",\"clip\":true"));

        // A clip takes the HLS manifest, whose expiry is in its path, so it is taken to last five hours.
        var before = System.currentTimeMillis();
        var hls = resolve("metLiveRad1", ",\"clip\":true");
        assertTrue(hls.getString("url").endsWith("/id/metLiveRad1/index.m3u8"), hls.toString());
        assertEquals("application/x-mpegURL", hls.getString("mime"));
        var fiveHours = 5 * 3_600_000L;
        assertTrue(hls.getLong("expiresAt") >= before + fiveHours && hls.getLong("expiresAt") <= System.currentTimeMillis() + fiveHours);
    }

    @Test
    void resolvePicksTheBestStreamWithAUrl() throws Exception {
        startHelper(youtubeUrl());
        // WebM only: the higher bitrate, labelled audio/webm.
        assertStream("251", "audio/webm", resolve("sandman0331", ""));
        // 1080p60 and 1080p are equally tall: the first stays.
        assertStream("299", "video/mp4", resolve("sandman0331", ",\"clip\":true"));
        // The best audio and the tallest clip carry only a signature cipher and are skipped.
        assertStream("140", "audio/mp4", resolve("oneMetal446", ""));
        assertStream("22", "video/mp4", resolve("oneMetal446", ",\"clip\":true"));
        assertFails("unavailable", "no clip", resolve("puppets0515", ",\"clip\":true"));
    }

    @Test
    void answersFromTheCacheUntilFreshIsAsked() throws Exception {
        startHelper(youtubeUrl());
        var first = resolve("7sxpKhIbr0E", "");
        youtube.stop(0);
        assertEquals(first, resolve("7sxpKhIbr0E", ""));
        assertFails("network", null, resolve("7sxpKhIbr0E", ",\"fresh\":true"));
        // An empty query asks nothing, so it works with the stand-in stopped.
        assertEquals(List.of(), ids(ask("{\"id\":1,\"op\":\"search\",\"query\":\"  \"}")));
    }

    @Test
    void classifiesFailures() throws Exception {
        startHelper(youtubeUrl());
        assertFails("unavailable", "this is not a valid video id", resolve("7sxpKhIbr0", ""));
        assertFails("unavailable", "Video unavailable", resolve("zzzzzzzzzzz", ""));

        var limited = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        limited.createContext("/", exchange -> {
            exchange.sendResponseHeaders(429, -1);
            exchange.close();
        });
        limited.start();
        try {
            startHelper("http://127.0.0.1:" + limited.getAddress().getPort());
            assertFails("blocked", "YouTube asks for a check", resolve("7sxpKhIbr0E", ""));
        } finally {
            limited.stop(0);
        }

        startHelper("http://no-such-host.invalid");
        assertFails("network", "no connection", resolve("7sxpKhIbr0E", ""));
    }
}
