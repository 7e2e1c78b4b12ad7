// NewPipe Extractor replacement: see the README.
package org.schabi.newpipe.extractor;

import org.schabi.newpipe.extractor.linkhandler.SearchQueryHandlerFactory;

/**
 * YouTube is the only service, so it holds nothing of its own.
 */
public final class StreamingService {

    public SearchQueryHandlerFactory getSearchQHFactory() {
        return new SearchQueryHandlerFactory();
    }
}
