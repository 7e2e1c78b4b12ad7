// NewPipe Extractor replacement: see the README.
package org.schabi.newpipe.extractor.search;

import com.grack.nanojson.JsonObject;
import com.grack.nanojson.JsonParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.ListExtractor.InfoItemsPage;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.Page;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.exceptions.ReCaptchaException;
import org.schabi.newpipe.extractor.linkhandler.SearchQueryHandler;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;
import org.schabi.newpipe.extractor.stream.StreamType;

/**
 * The first page of a search; getMoreItems reads the ones after it.
 */
public final class SearchInfo {

    private final InfoItemsPage<InfoItem> first;

    private SearchInfo(InfoItemsPage<InfoItem> first) {
        this.first = first;
    }

    /**
     * The service argument is ignored here, as in getMoreItems: every search goes to the YouTube
     * endpoint, where NewPipe Extractor asks the service for its search extractor.
     */
    public static SearchInfo getInfo(StreamingService service, SearchQueryHandler handler)
            throws IOException, ReCaptchaException, JsonParserException {
        return new SearchInfo(getMoreItems(service, handler, null));
    }

    public List<InfoItem> getRelatedItems() {
        return first.getItems();
    }

    public Page getNextPage() {
        return first.getNextPage();
    }

    /**
     * A null page asks for the first one.
     */
    public static InfoItemsPage<InfoItem> getMoreItems(StreamingService service, SearchQueryHandler handler, Page page)
            throws IOException, ReCaptchaException, JsonParserException {
        var body = new JsonObject();
        body.put("query", handler.query());
        body.put("params", String.join(",", handler.contentFilters()));
        if (page != null) {
            body.put("continuation", page.id());
        }
        var reply = NewPipe.post("/youtubei/v1/search", body);

        var items = new ArrayList<InfoItem>();
        for (var value : reply.getArray("items")) {
            var item = (JsonObject) value;
            var title = item.getString("title");
            var url = "https://www.youtube.com/watch?v=" + item.getString("videoId");
            var channel = item.getString("channel");
            items.add(switch (item.getString("type")) {
                case "channel" -> new InfoItem("https://www.youtube.com/channel/" + item.getString("channelId"), title);
                // A live stream has no duration.
                case "live" -> new StreamInfoItem(url, title, channel, -1, StreamType.LIVE_STREAM);
                default -> new StreamInfoItem(url, title, channel, item.getLong("seconds"), StreamType.VIDEO_STREAM);
            });
        }
        var next = reply.getString("continuation");
        return new InfoItemsPage<>(items, next == null ? null : new Page(next));
    }
}
