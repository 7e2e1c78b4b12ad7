// NewPipe Extractor replacement: see the README.
package org.schabi.newpipe.extractor.exceptions;

/**
 * YouTube wants a check before it answers. Not an IOException, so it is not taken for a network fault.
 */
public class ReCaptchaException extends Exception {

    public ReCaptchaException(String message, String url) {
        super(message + ": " + url);
    }
}
