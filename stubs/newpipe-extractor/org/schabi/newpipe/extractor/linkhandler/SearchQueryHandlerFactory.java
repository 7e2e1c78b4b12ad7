// NewPipe Extractor replacement: see the README.
package org.schabi.newpipe.extractor.linkhandler;

import java.util.List;

public final class SearchQueryHandlerFactory {

    /**
     * Builds no search URL, unlike NewPipe Extractor's factory.
     */
    public SearchQueryHandler fromQuery(String query, List<String> contentFilters, String sortFilter) {
        return new SearchQueryHandler(query, contentFilters, sortFilter);
    }
}
