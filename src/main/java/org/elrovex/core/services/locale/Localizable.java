package org.elrovex.core.services.locale;

/**
 * Something whose texts depend on the current locale: told when the locale changes.
 */
public interface Localizable {
    void localeChanged(String locale, Localizer localizer);
}
