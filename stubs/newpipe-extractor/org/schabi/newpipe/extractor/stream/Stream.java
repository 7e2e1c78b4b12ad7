// NewPipe Extractor replacement: see the README.
package org.schabi.newpipe.extractor.stream;

import org.schabi.newpipe.extractor.MediaFormat;

/**
 * One format of a video. Its content is a direct URL, or else the signature cipher that stands in its
 * place.
 */
public abstract class Stream {

    private final String content;
    private final boolean isUrl;
    private final MediaFormat format;

    protected Stream(String content, boolean isUrl, MediaFormat format) {
        this.content = content;
        this.isUrl = isUrl;
        this.format = format;
    }

    public String getContent() {
        return content;
    }

    public boolean isUrl() {
        return isUrl;
    }

    public MediaFormat getFormat() {
        return format;
    }
}
