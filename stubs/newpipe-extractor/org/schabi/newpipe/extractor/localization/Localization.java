// NewPipe Extractor replacement: see the README.
package org.schabi.newpipe.extractor.localization;

public record Localization(String language, String country) {
}
