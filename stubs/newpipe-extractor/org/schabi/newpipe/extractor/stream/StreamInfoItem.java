// NewPipe Extractor replacement: see the README.
package org.schabi.newpipe.extractor.stream;

import org.schabi.newpipe.extractor.InfoItem;

/**
 * A video or live stream in search results; duration is in seconds, -1 for a live stream.
 */
public class StreamInfoItem extends InfoItem {

    private final String uploaderName;
    private final long duration;
    private final StreamType streamType;

    public StreamInfoItem(String url, String name, String uploaderName, long duration, StreamType streamType) {
        super(url, name);
        this.uploaderName = uploaderName;
        this.duration = duration;
        this.streamType = streamType;
    }

    public String getUploaderName() {
        return uploaderName;
    }

    public long getDuration() {
        return duration;
    }

    public StreamType getStreamType() {
        return streamType;
    }
}
