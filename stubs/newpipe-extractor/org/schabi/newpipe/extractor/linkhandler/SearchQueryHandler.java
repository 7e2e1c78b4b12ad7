// NewPipe Extractor replacement: see the README.
package org.schabi.newpipe.extractor.linkhandler;

import java.util.List;

public record SearchQueryHandler(String query, List<String> contentFilters, String sortFilter) {
}
