// NewPipe Extractor replacement: see the README.
package org.schabi.newpipe.extractor.stream;

import org.schabi.newpipe.extractor.MediaFormat;

/**
 * Holds only format and bitrate, less than NewPipe's AudioStream.
 */
public class AudioStream extends Stream {

    private final int averageBitrate;

    public AudioStream(String content, boolean isUrl, MediaFormat format, int averageBitrate) {
        super(content, isUrl, format);
        this.averageBitrate = averageBitrate;
    }

    public int getAverageBitrate() {
        return averageBitrate;
    }
}
