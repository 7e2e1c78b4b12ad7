// NewPipe Extractor replacement: see the README.
package org.schabi.newpipe.extractor.stream;

import org.schabi.newpipe.extractor.MediaFormat;

/**
 * Holds only format and resolution, less than NewPipe's VideoStream.
 */
public class VideoStream extends Stream {

    private final String resolution;

    public VideoStream(String content, boolean isUrl, MediaFormat format, String resolution) {
        super(content, isUrl, format);
        this.resolution = resolution;
    }

    public String getResolution() {
        return resolution;
    }
}
