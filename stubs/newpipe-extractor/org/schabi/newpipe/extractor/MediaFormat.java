// NewPipe Extractor replacement: see the README.
package org.schabi.newpipe.extractor;

public enum MediaFormat {
    M4A, WEBMA, MPEG_4, WEBM
}
