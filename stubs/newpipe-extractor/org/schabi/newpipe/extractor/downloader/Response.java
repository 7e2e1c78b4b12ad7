// NewPipe Extractor replacement: see the README.
package org.schabi.newpipe.extractor.downloader;

import java.util.List;
import java.util.Map;

public record Response(int responseCode, String responseMessage, Map<String, List<String>> responseHeaders,
        String responseBody, String latestUrl) {
}
