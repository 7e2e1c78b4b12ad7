// NewPipe Extractor replacement: see the README.
package org.schabi.newpipe.extractor;

/**
 * A search result; a channel is a plain InfoItem, a video or live stream a StreamInfoItem.
 */
public class InfoItem {

    private final String url;
    private final String name;

    public InfoItem(String url, String name) {
        this.url = url;
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }
}
