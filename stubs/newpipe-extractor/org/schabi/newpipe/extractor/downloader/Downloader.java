// NewPipe Extractor replacement: see the README.
package org.schabi.newpipe.extractor.downloader;

import java.io.IOException;

import org.schabi.newpipe.extractor.exceptions.ReCaptchaException;

/**
 * The HTTP client that the program hands to NewPipe.init; every request to YouTube goes through it.
 */
public abstract class Downloader {

    public abstract Response execute(Request request) throws IOException, ReCaptchaException;
}
