package org.elrovex.core.model.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.elrovex.core.services.locale.Localizer;
import org.elrovex.core.util.NoLocalizedTextException;
import org.elrovex.core.util.UnregisteredLocaleException;
import org.junit.Test;

/** The text forms answers are stored in, and the form's texts by locale. */
public class DateUtilsTest {
    @Test
    public void answerTextsReadBack() {
        assertEquals(Date.UTC(70, 0, 1, 8, 30, 0), DateUtils.parseDateTime("10:30:00.000+02:00").getTime());
        assertEquals(Date.UTC(124, 1, 29, 0, 0, 0) + 1500, DateUtils.parseDateTime("2024-02-29T00:00:01.5Z").getTime());
        assertNull(DateUtils.parseDate("2023-02-29"));
        assertNull(DateUtils.parseDateTime("tomorrow"));
        assertTrue(DateUtils.isMidnightText(" 24:00"));
        assertFalse(DateUtils.isMidnightText("12:00"));
        assertEquals("-1:30", DateUtils.formatHourAsHM(new java.math.BigDecimal("-1.5")));
    }

    @Test
    public void midnightWrittenAs24ReadsAsTheNextDaysStart() {
        assertTrue(DateUtils.isMidnight(DateUtils.parseDateTime("24:00")));
        assertEquals(Date.UTC(124, 2, 1, 0, 0, 0), DateUtils.parseDateTime("2024-02-29T24:00:00Z").getTime());
    }

    @Test
    public void textsComeFromTheCurrentOrDefaultLocale() {
        Localizer l = new Localizer();
        l.addAvailableLocale("en");
        l.addAvailableLocale("fr");
        l.setDefaultLocale("en");
        l.setLocaleMapping("en", "q", "Name");
        l.setLocaleMapping("fr", "q", "Nom");
        l.setLocaleMapping("en", "only", "English only");
        try {
            l.getLocalizedText("q");
            throw new AssertionError("no locale set yet");
        } catch (UnregisteredLocaleException expected) {
        }
        l.setLocale("fr");
        assertEquals("Nom", l.getLocalizedText("q"));
        assertEquals("English only", l.getLocalizedText("only"));
        try {
            l.getLocalizedText("missing");
            throw new AssertionError("missing text");
        } catch (NoLocalizedTextException expected) {
        }
    }
}
