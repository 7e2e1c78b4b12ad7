// NewPipe Extractor replacement: see the README.
package org.schabi.newpipe.extractor.localization;

public record ContentCountry(String country) {
}
