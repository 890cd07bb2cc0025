package org.elrovex.core.util;

/**
 * Thrown when the current locale has no text for a text id.
 */
public class NoLocalizedTextException extends RuntimeException {
    public NoLocalizedTextException(String message) {
        super(message);
    }
}
