// NewPipe Extractor replacement: see the README.
package org.schabi.newpipe.extractor;

/**
 * The continuation token YouTube gives for the next page of results.
 */
public record Page(String id) {

    public static boolean isValid(Page page) {
        return page != null;
    }
}
