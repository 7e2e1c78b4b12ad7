/*
 * Runs a line-oriented JSON service over stdin and stdout that searches YouTube for videos and
 * turns a video id into a playable media URL. The main thread only reads lines and hands each one
 * to a two-thread pool. Each task parses its request, dispatches on "op", and writes exactly one
 * reply line through the synchronized send, including when it fails. The shared state is the real
 * stdout handle, which main must set before any task runs, and a concurrent cache of resolved
 * streams that all workers read and write.
 */
import com.grack.nanojson.JsonArray;
import com.grack.nanojson.JsonObject;
import com.grack.nanojson.JsonParser;
import com.grack.nanojson.JsonWriter;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.ListExtractor;
import org.schabi.newpipe.extractor.MediaFormat;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.Page;
import org.schabi.newpipe.extractor.ServiceList;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.downloader.Downloader;
import org.schabi.newpipe.extractor.downloader.Request;
import org.schabi.newpipe.extractor.downloader.Response;
import org.schabi.newpipe.extractor.exceptions.ContentNotAvailableException;
import org.schabi.newpipe.extractor.exceptions.ReCaptchaException;
import org.schabi.newpipe.extractor.linkhandler.SearchQueryHandler;
import org.schabi.newpipe.extractor.localization.ContentCountry;
import org.schabi.newpipe.extractor.localization.Localization;
import org.schabi.newpipe.extractor.search.SearchInfo;
import org.schabi.newpipe.extractor.stream.AudioStream;
import org.schabi.newpipe.extractor.stream.StreamInfo;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;
import org.schabi.newpipe.extractor.stream.StreamType;
import org.schabi.newpipe.extractor.stream.VideoStream;

// Online search and stream resolution on YouTube. The caller sends one JSON
// request per stdin line:
//
//     {"id":1,"op":"search","query":"Nothing Else Matters Metallica","limit":20}
//     {"id":2,"op":"resolve","videoId":"7sxpKhIbr0E"}
//     {"id":3,"op":"ping"}
//
// and gets one JSON reply per line, matched by id, in any order.
//
// Replies go to the real stdout, then it is swallowed, so that extractor
// chatter can never corrupt the protocol. Requests run two at a time.
public final class OnlineHelper {

    /**
     * Exactly eleven characters from letters, digits, underscore and hyphen; resolve rejects
     * anything else before any network call.
     */
    private static final Pattern VIDEO_ID = Pattern.compile("^[A-Za-z0-9_-]{11}$");
    // A media URL carries the deadline it expires at (an "expire=" query
    // parameter, Unix seconds). Find it to know when to resolve again.
    private static final Pattern EXPIRE = Pattern.compile("[?&]expire=(\\d+)");
    /**
     * Takes the id from the first "v=" query parameter of a search result URL; results whose URL
     * has none are dropped.
     */
    private static final Pattern V_PARAM = Pattern.compile("[?&]v=([A-Za-z0-9_-]{11})");

    /**
     * expiresAt is in epoch milliseconds, whether it was read from the URL or estimated by expiry.
     */
    private record Found(String url, String mime, long expiresAt) {
    }

    // Resolved streams, keyed by videoId|clip flag. Entries are reused until
    // five minutes before they expire.
    private static final Map<String, Found> STREAMS = new ConcurrentHashMap<>();

    /**
     * A third request waits in the queue until a worker is free, which is why replies can come
     * back out of order.
     */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(2);
    /**
     * Set once in main before the first task is submitted, and written only through send.
     */
    private static PrintStream out;

    public static void main(String[] args) throws IOException, InterruptedException {
        // Keep a handle on the real stdout, then point System.out at nowhere:
        // nothing that happens here can pollute the protocol.
        out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        System.setOut(new PrintStream(OutputStream.nullOutputStream()));

        // Without arguments the extractor gets French language and country.
        var language = args.length > 0 ? args[0] : "fr";
        var country = args.length > 1 ? args[1] : "FR";
        // Must run before any request is queued, because every search and resolve goes through
        // this localization and the Http downloader.
        NewPipe.init(new Http(), new Localization(language, country), new ContentCountry(country));

        var stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = stdin.readLine()) != null) {
            // A blank line is skipped and gets no reply.
            if (line.isBlank()) {
                continue;
            }
            // The lambda needs an effectively final copy, because line is reassigned on every
            // loop.
            var request = line;
            POOL.execute(() -> answer(request));
        }
        // Stdin is closed. Let the queued and running requests send their replies, then do not
        // leave a pool of threads behind.
        POOL.shutdown();
        POOL.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
        System.exit(0);
    }

    private static void answer(String request) {
        // Stays -1 if the line is not valid JSON or has no id, so that error reply carries id -1.
        long id = -1;
        try {
            var message = JsonParser.object().from(request);
            id = message.getLong("id", -1);
            var response = switch (message.getString("op", "")) {
                // The limit is clamped to 1..30: a request for 50 asks for 30, and one for 0 or
                // less asks for 1.
                case "search" -> search(
                        message.getString("query", "").trim(),
                        Math.max(1, Math.min(30, message.getInt("limit", 20))));
                case "resolve" -> resolve(
                        message.getString("videoId", ""),
                        message.getBoolean("clip", false),
                        message.getBoolean("fresh", false));
                // The empty object still gets id and ok below, so a ping reply is just those two
                // fields.
                case "ping" -> new JsonObject();
                default -> throw new IllegalArgumentException("unknown op");
            };
            response.put("id", id);
            response.put("ok", true);
            send(response);
        } catch (Throwable e) {
            var error = new JsonObject();
            error.put("id", id);
            error.put("ok", false);

            var problem = classify(e);
            error.put("code", problem[0]);
            error.put("detail", problem[1]);
            send(error);
        }
    }

    // One writer at a time, one line per reply.
    private static synchronized void send(JsonObject json) {
        // Since the method is synchronized, lines from the two workers never interleave, and
        // flushing sends each reply out at once.
        out.println(JsonWriter.string(json));
        out.flush();
    }

    private static JsonObject search(String text, int wanted) throws Exception {
        var tracks = new JsonArray();
        // An empty or all-space query returns an empty track list without touching the network.
        if (!text.isEmpty()) {
            var service = ServiceList.YouTube;
            var handler = service.getSearchQHFactory().fromQuery(text, List.of("videos"), "");
            var results = SearchInfo.getInfo(service, handler);
            var items = new ArrayList<>(results.getRelatedItems());

            // Filtering out everything that is not a video can leave too few
            // on the first page. Read on until there are enough videos.
            var more = results.getNextPage();
            // The loop stops once enough StreamInfoItem entries have been collected or there is no
            // next page. The loop below applies stricter checks, so the result can still hold
            // fewer than wanted.
            while (count(items) < wanted && Page.isValid(more)) {
                var page = SearchInfo.getMoreItems(service, handler, more);
                items.addAll(page.getItems());
                more = page.getNextPage();
            }

            // Keeps ids in first-seen order, so a video repeated on a later page is listed only
            // once.
            var seen = new LinkedHashSet<String>();
            for (var item : items) {
                if (tracks.size() >= wanted) {
                    break;
                }
                // Skips channels and playlists, anything that is not a plain video stream (such as
                // a live stream), and items with no known positive duration.
                if (!(item instanceof StreamInfoItem video)
                        || video.getStreamType() != StreamType.VIDEO_STREAM
                        || video.getDuration() <= 0) {
                    continue;
                }
                var link = V_PARAM.matcher(video.getUrl());
                if (link.find() && seen.add(link.group(1))) {
                    var videoId = link.group(1);
                    var track = new JsonObject();
                    track.put("videoId", videoId);
                    track.put("title", video.getName());
                    track.put("channel", video.getUploaderName());
                    // The duration in seconds is stored as a JSON number with a fractional part.
                    track.put("durationSecs", (double) video.getDuration());
                    track.put("thumbnail", "https://i.ytimg.com/vi/" + videoId + "/hqdefault.jpg");
                    tracks.add(track);
                }
            }
        }
        var response = new JsonObject();
        response.put("tracks", tracks);
        return response;
    }

    /**
     * Counts every stream item, whatever its type or duration, so it can be higher than the number
     * of tracks search keeps.
     */
    private static int count(List<InfoItem> items) {
        var n = 0;
        for (var item : items) {
            if (item instanceof StreamInfoItem) {
                n++;
            }
        }
        return n;
    }

    private static JsonObject resolve(String videoId, boolean clip, boolean fresh) throws Exception {
        if (!VIDEO_ID.matcher(videoId).matches()) {
            throw new ContentNotAvailableException("this is not a valid video id");
        }

        // The key keeps the audio and clip answers apart, for example "7sxpKhIbr0E|false" and
        // "7sxpKhIbr0E|true".
        var key = videoId + "|" + clip;
        var now = System.currentTimeMillis();
        var found = fresh ? null : STREAMS.get(key);
        // An entry is reused only while more than 300000 ms (five minutes) remain before it
        // expires. "fresh" skips the lookup, but its result still replaces the cached entry.
        if (found == null || found.expiresAt() - now < 300_000) {
            var info = StreamInfo.getInfo(ServiceList.YouTube,
                    "https://www.youtube.com/watch?v=" + videoId);

            if (clip) {
                // For a clip, the HLS manifest wins when present. Otherwise the tallest MP4 stream
                // with a direct URL is used, and on equal heights the first one stays.
                var hls = info.getHlsUrl();
                if (hls != null && !hls.isEmpty()) {
                    found = new Found(hls, "application/x-mpegURL", expiry(hls, now));
                } else {
                    VideoStream best = null;
                    for (var video : info.getVideoStreams()) {
                        if (video.isUrl() && video.getFormat() == MediaFormat.MPEG_4
                                && (best == null || height(video) > height(best))) {
                            best = video;
                        }
                    }
                    if (best == null) {
                        throw new ContentNotAvailableException("no clip");
                    }
                    found = new Found(best.getContent(), "video/mp4", expiry(best.getContent(), now));
                }
            } else {
                AudioStream best = null;
                for (var audio : info.getAudioStreams()) {
                    if (!audio.isUrl()) {
                        continue;
                    }
                    // Prefer M4A, then the higher bitrate.
                    var takeThis = best == null
                            || (audio.getFormat() == MediaFormat.M4A && best.getFormat() != MediaFormat.M4A)
                            || ((audio.getFormat() == MediaFormat.M4A) == (best.getFormat() == MediaFormat.M4A)
                                    && audio.getAverageBitrate() > best.getAverageBitrate());
                    if (takeThis) {
                        best = audio;
                    }
                }
                if (best == null) {
                    throw new ContentNotAvailableException("no audio stream");
                }
                // Any audio format that is not M4A is labelled audio/webm.
                var mime = best.getFormat() == MediaFormat.M4A ? "audio/mp4" : "audio/webm";
                found = new Found(best.getContent(), mime, expiry(best.getContent(), now));
            }

            STREAMS.put(key, found);
            // Pruning only starts above 200 entries and removes only entries already past their
            // expiry, so the map can stay above 200.
            if (STREAMS.size() > 200) {
                STREAMS.values().removeIf(entry -> entry.expiresAt() < now);
            }
        }

        var response = new JsonObject();
        response.put("url", found.url());
        response.put("mime", found.mime());
        response.put("expiresAt", found.expiresAt());
        return response;
    }

    private static int height(VideoStream video) {
        try {
            // Everything from the first non-digit on is removed: "720p60" gives 720, while a
            // resolution without leading digits gives an empty string and so 0.
            return Integer.parseInt(video.getResolution().replaceAll("\\D.*", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static long expiry(String url, long now) {
        var matcher = EXPIRE.matcher(url);
        // A URL holding "expire=1000" gives 1000000 ms. Without that parameter, the URL is taken
        // to last five hours from now.
        return matcher.find() ? Long.parseLong(matcher.group(1)) * 1000 : now + 5 * 3_600_000L;
    }

    private static String[] classify(Throwable failure) {
        var e = failure;
        // Walks down the cause chain but stops at an IOException or ReCaptchaException, so wrapped
        // network and block errors are classified by their own type.
        while (e.getCause() != null && !(e instanceof IOException) && !(e instanceof ReCaptchaException)) {
            e = e.getCause();
        }
        // Only the first line of the message is kept. A null message falls back to the exception's
        // simple class name.
        var message = e.getMessage() == null ? e.getClass().getSimpleName()
                : e.getMessage().lines().findFirst().orElse("");
        // These are checked before IOException, because the timeout and unknown-host cases are
        // subclasses of it and need their own codes.
        if (e instanceof ReCaptchaException) {
            return new String[] { "blocked", "YouTube asks for a check" };
        }
        if (e instanceof ContentNotAvailableException) {
            return new String[] { "unavailable", message };
        }
        if (e instanceof SocketTimeoutException) {
            return new String[] { "slow", "YouTube took too long" };
        }
        if (e instanceof UnknownHostException) {
            return new String[] { "network", "no connection" };
        }
        if (e instanceof IOException) {
            return new String[] { "network", message };
        }
        return new String[] { "other", message };
    }

    /**
     * The HTTP client the extractor calls for every page and API request, one blocking connection
     * each.
     */
    private static final class Http extends Downloader {

        private static final String AGENT =
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:128.0) Gecko/20100101 Firefox/128.0";

        @Override
        public Response execute(Request request) throws IOException, ReCaptchaException {
            var connection = (HttpURLConnection) URI.create(request.url()).toURL().openConnection();
            try {
                connection.setRequestMethod(request.httpMethod());
                // A connect or read timeout surfaces as SocketTimeoutException, which classify
                // reports as "slow".
                connection.setConnectTimeout(15_000);
                connection.setReadTimeout(20_000);
                // Present as a desktop browser.
                connection.setRequestProperty("User-Agent", AGENT);
                // The extractor's headers are added after the agent, and each value of a header is
                // sent as a separate value.
                for (var header : request.headers().entrySet()) {
                    for (var value : header.getValue()) {
                        connection.addRequestProperty(header.getKey(), value);
                    }
                }

                var body = request.dataToSend();
                // Output is enabled only when there is a body, so bodyless requests keep the
                // method they were given.
                if (body != null) {
                    connection.setDoOutput(true);
                    try (var sending = connection.getOutputStream()) {
                        sending.write(body);
                    }
                }

                var code = connection.getResponseCode();
                // HTTP 429 is raised as a ReCaptchaException, so the caller sees it as "blocked"
                // and not as a network failure.
                if (code == 429) {
                    throw new ReCaptchaException("rate limited", request.url());
                }
                // A status of 400 or more is read from the error stream, which can be null, and
                // then the body is empty.
                var stream = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
                var content = stream == null ? "" : new String(stream.readAllBytes(), StandardCharsets.UTF_8);

                // The map from getHeaderFields cannot be modified and keys the status line under
                // null, so the code copies it and then drops that key.
                var headers = new HashMap<String, List<String>>(connection.getHeaderFields());
                headers.remove(null);
                // getURL gives the address after any redirects were followed.
                return new Response(code, connection.getResponseMessage(), headers, content,
                        connection.getURL().toString());
            } finally {
                // Runs after the body has been fully read, and also on the 429 path and on every
                // exception.
                connection.disconnect();
            }
        }
    }

    /**
     * Only static members exist here, so the class is never instantiated.
     */
    private OnlineHelper() {
    }
}
