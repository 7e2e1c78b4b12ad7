// YouTube stand-in: no machine here reaches YouTube, so this small server answers the two API
// requests that the NewPipe Extractor replacement sends, from catalog.json. It serves no media.
import com.grack.nanojson.JsonArray;
import com.grack.nanojson.JsonObject;
import com.grack.nanojson.JsonParser;
import com.grack.nanojson.JsonParserException;
import com.grack.nanojson.JsonWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public final class YouTubeStandIn {

    private static final int PAGE_SIZE = 5;

    public static void main(String[] args) throws IOException, JsonParserException {
        start(Integer.parseInt(args[0]));
        System.err.println("YouTube stand-in on http://127.0.0.1:" + args[0]);
    }

    /**
     * Port 0 takes a free port, which the returned server tells.
     */
    public static HttpServer start(int port) throws IOException, JsonParserException {
        JsonArray catalog;
        try (var in = YouTubeStandIn.class.getResourceAsStream("/catalog.json")) {
            catalog = JsonParser.array().from(in);
        }
        var server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/youtubei/v1/search", exchange -> answer(exchange, catalog));
        server.createContext("/youtubei/v1/player", exchange -> answer(exchange, catalog));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, JsonArray catalog) throws IOException {
        try (exchange) {
            var request = JsonParser.object().from(exchange.getRequestBody());
            var client = request.getObject("context").getObject("client");
            var path = exchange.getRequestURI().getPath();
            var search = path.endsWith("/search");
            var subject = search ? request.getString("query") : request.getString("videoId");
            System.err.println(path + " hl=" + client.getString("hl") + " gl=" + client.getString("gl") + " " + subject);
            // The media links point back at this server, as the client reached it.
            var base = "http://" + exchange.getRequestHeaders().getFirst("Host");
            var reply = search ? search(catalog, request) : player(catalog, subject, base);
            var bytes = JsonWriter.string(reply).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
        } catch (JsonParserException e) {
            throw new IOException(e);
        }
    }

    /**
     * Lists, in catalog order, the entries whose title and channel hold every word of the query,
     * five a page; the continuation is the index the next page starts at.
     */
    private static JsonObject search(JsonArray catalog, JsonObject request) {
        var words = request.getString("query").toLowerCase(Locale.ROOT).split("\\s+");
        var matches = new ArrayList<JsonObject>();
        for (var value : catalog) {
            var entry = (JsonObject) value;
            var text = (entry.getString("title") + " " + entry.getString("channel", "")).toLowerCase(Locale.ROOT);
            // Words match as substrings of the lower-cased text, so "metal" finds "Metallica", and
            // nothing is ranked as YouTube ranks results.
            if (Arrays.stream(words).allMatch(text::contains)) {
                matches.add(entry);
            }
        }
        // The continuation is the start index as text, where YouTube gives an opaque token.
        var from = Integer.parseInt(request.getString("continuation", "0"));
        var to = Math.min(matches.size(), from + PAGE_SIZE);
        var items = new JsonArray();
        for (var entry : matches.subList(from, to)) {
            // The catalog entry is the item, less what only the player reads.
            var item = new JsonObject(entry);
            item.remove("formats");
            item.remove("hls");
            items.add(item);
        }
        var reply = new JsonObject();
        reply.put("items", items);
        if (to < matches.size()) {
            reply.put("continuation", String.valueOf(to));
        }
        return reply;
    }

    private static JsonObject player(JsonArray catalog, String videoId, String base) {
        var status = new JsonObject();
        var reply = new JsonObject();
        reply.put("playabilityStatus", status);
        for (var value : catalog) {
            var entry = (JsonObject) value;
            if (!videoId.equals(entry.getString("videoId"))) {
                continue;
            }
            // Links last six hours, and carry their expiry in Unix seconds as YouTube's do.
            var expire = System.currentTimeMillis() / 1000 + 6 * 3600;
            var formats = new JsonArray();
            for (var known : entry.getArray("formats")) {
                var format = new JsonObject((JsonObject) known);
                var url = base + "/videoplayback?id=" + videoId + "&itag=" + format.remove("itag") + "&expire=" + expire;
                // The cipher holds only sp and url, not the scrambled s value a YouTube cipher
                // carries, so decoding its url gives the plain link.
                if (Boolean.TRUE.equals(format.remove("cipher"))) {
                    format.put("signatureCipher", "sp=sig&url=" + URLEncoder.encode(url, StandardCharsets.UTF_8));
                } else {
                    format.put("url", url);
                }
                formats.add(format);
            }
            var data = new JsonObject();
            data.put("formats", formats);
            if (entry.getBoolean("hls", false)) {
                data.put("hlsManifestUrl", base + "/api/manifest/hls_variant/expire/" + expire + "/id/" + videoId + "/index.m3u8");
            }
            status.put("status", "OK");
            reply.put("streamingData", data);
            return reply;
        }
        // Every id missing from the catalog gets this one reason; YouTube also answers with other
        // statuses, such as LOGIN_REQUIRED or UNPLAYABLE.
        status.put("status", "ERROR");
        status.put("reason", "Video unavailable");
        return reply;
    }
}
