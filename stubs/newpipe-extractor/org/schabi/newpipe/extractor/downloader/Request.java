// NewPipe Extractor replacement: see the README.
package org.schabi.newpipe.extractor.downloader;

import java.util.List;
import java.util.Map;

/**
 * dataToSend is null for a request without a body.
 */
public record Request(String httpMethod, String url, Map<String, List<String>> headers, byte[] dataToSend) {
}
