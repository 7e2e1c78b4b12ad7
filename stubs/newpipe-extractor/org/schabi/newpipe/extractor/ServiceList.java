// NewPipe Extractor replacement: see the README.
package org.schabi.newpipe.extractor;

public final class ServiceList {

    public static final StreamingService YouTube = new StreamingService();

    private ServiceList() {
    }
}
