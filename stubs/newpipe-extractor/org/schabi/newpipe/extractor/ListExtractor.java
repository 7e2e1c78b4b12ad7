// NewPipe Extractor replacement: see the README.
package org.schabi.newpipe.extractor;

import java.util.List;

public final class ListExtractor {

    /**
     * One page of results, and the page after it (null on the last one).
     */
    public static final class InfoItemsPage<T> {

        private final List<T> items;
        private final Page nextPage;

        public InfoItemsPage(List<T> items, Page nextPage) {
            this.items = items;
            this.nextPage = nextPage;
        }

        public List<T> getItems() {
            return items;
        }

        public Page getNextPage() {
            return nextPage;
        }
    }

    private ListExtractor() {
    }
}
