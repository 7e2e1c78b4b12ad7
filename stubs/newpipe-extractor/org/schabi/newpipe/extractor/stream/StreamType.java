// NewPipe Extractor replacement: see the README.
package org.schabi.newpipe.extractor.stream;

public enum StreamType {
    VIDEO_STREAM, LIVE_STREAM
}
