package org.elrovex.core.util;

/**
 * Thrown when a locale is asked for that the Localizer does not have (or none is set).
 */
public class UnregisteredLocaleException extends RuntimeException {
    public UnregisteredLocaleException(String message) {
        super(message);
    }
}
