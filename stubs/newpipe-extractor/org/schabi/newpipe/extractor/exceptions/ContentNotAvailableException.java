// NewPipe Extractor replacement: see the README.
package org.schabi.newpipe.extractor.exceptions;

public class ContentNotAvailableException extends Exception {

    public ContentNotAvailableException(String message) {
        super(message);
    }
}
