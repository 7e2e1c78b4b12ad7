// NewPipe Extractor replacement: see the README.
package org.schabi.newpipe.extractor;

import com.grack.nanojson.JsonObject;
import com.grack.nanojson.JsonParser;
import com.grack.nanojson.JsonParserException;
import com.grack.nanojson.JsonWriter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.schabi.newpipe.extractor.downloader.Downloader;
import org.schabi.newpipe.extractor.downloader.Request;
import org.schabi.newpipe.extractor.exceptions.ReCaptchaException;
import org.schabi.newpipe.extractor.localization.ContentCountry;
import org.schabi.newpipe.extractor.localization.Localization;

public final class NewPipe {

    private static Downloader downloader;
    private static Localization localization;
    private static ContentCountry contentCountry;

    public static void init(Downloader downloader, Localization localization, ContentCountry contentCountry) {
        NewPipe.downloader = downloader;
        NewPipe.localization = localization;
        NewPipe.contentCountry = contentCountry;
    }

    /**
     * Posts a request body to YouTube's API, at the system property youtube.url, through the
     * downloader given to init, with the language and country as its context, and parses the reply.
     */
    public static JsonObject post(String endpoint, JsonObject body)
            throws IOException, ReCaptchaException, JsonParserException {
        // The client context names only hl and gl; NewPipe Extractor's InnerTube requests also
        // send the client name and version.
        body.put("context", JsonObject.builder().object("client")
                .value("hl", localization.language()).value("gl", contentCountry.country()).end().done());
        var url = System.getProperty("youtube.url", "https://www.youtube.com") + endpoint;
        var response = downloader.execute(new Request("POST", url,
                Map.of("Content-Type", List.of("application/json")),
                JsonWriter.string(body).getBytes(StandardCharsets.UTF_8)));
        if (response.responseCode() >= 400) {
            throw new IOException("HTTP " + response.responseCode() + " " + response.responseMessage() + " from " + url);
        }
        return JsonParser.object().from(response.responseBody());
    }

    private NewPipe() {
    }
}
