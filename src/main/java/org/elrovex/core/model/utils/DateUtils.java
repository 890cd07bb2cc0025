package org.elrovex.core.model.utils;

import android.content.Context;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.form.api.FormEntryPrompt;

/**
 * Date and time helpers of the engine: the instance's ISO 8601 text forms (yyyy-MM-dd,
 * HH:mm:ss.SSS, yyyy-MM-ddTHH:mm:ss.SSS+hh:mm), the display patterns, and midnight written as
 * 24:00 for time questions.
 */
public class DateUtils {
    public static final int FORMAT_ISO8601 = 1;
    public static final int FORMAT_HUMAN_READABLE_SHORT = 2;

    /** java.util.Date.setYear takes the year less this. */
    public static final int YEARSHIFT = 1900;

    public static final String DATE_FORMAT = "MM/dd/yyyy";
    public static final String TIME_FORMAT_12H = "hh:mm aa";
    public static final String TIME_FORMAT_24H = "HH:mm";
    public static final String DATE_TIME_FORMAT_12H = DATE_FORMAT + " " + TIME_FORMAT_12H;
    public static final String DATE_TIME_FORMAT_24H = DATE_FORMAT + " " + TIME_FORMAT_24H;
    /** how midnight is shown for a 24-hour time question */
    public static final String MIDNIGHT_TEXT = "24:00:00";
    public static final String MIDNIGHT_SHORT_TEXT = "24:00";

    /** The parts of a date and time, as numbers (month 1-12). */
    public static class DateFields {
        public int year = 1970;
        public int month = 1;
        public int day = 1;
        public int hour = 0;
        public int minute = 0;
        public int second = 0;
        public int secTicks = 0;
        /** offset from UTC in minutes, when the text gave one */
        public int tzOffset = 0;
        public boolean hasTz = false;

        /** True if every field is in its range (and the day exists in the month). */
        public boolean check() {
            return inRange(month, 1, 12) && inRange(day, 1, daysInMonth(month - 1, year)) && inRange(hour, 0, 23)
                    && inRange(minute, 0, 59) && inRange(second, 0, 59) && inRange(secTicks, 0, 999);
        }
    }

    private static boolean inRange(int x, int min, int max) {
        return x >= min && x <= max;
    }

    private static int daysInMonth(int month0, int year) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, month0, 1);
        return cal.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    public static DateFields getFields(Date d) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(d);
        DateFields f = new DateFields();
        f.year = cal.get(Calendar.YEAR);
        f.month = cal.get(Calendar.MONTH) + 1;
        f.day = cal.get(Calendar.DAY_OF_MONTH);
        f.hour = cal.get(Calendar.HOUR_OF_DAY);
        f.minute = cal.get(Calendar.MINUTE);
        f.second = cal.get(Calendar.SECOND);
        f.secTicks = cal.get(Calendar.MILLISECOND);
        return f;
    }

    /** The date the fields give (in the time zone they name, else the device's). */
    public static Date getDate(DateFields f) {
        Calendar cal = Calendar.getInstance();
        if (f.hasTz) {
            cal.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        cal.clear();
        cal.set(f.year, f.month - 1, f.day, f.hour, f.minute, f.second);
        cal.set(Calendar.MILLISECOND, f.secTicks);
        long t = cal.getTimeInMillis();
        if (f.hasTz) {
            t -= f.tzOffset * 60000L;
        }
        return new Date(t);
    }

    // ---- formatting -------------------------------------------------------------------------

    public static String formatDate(Date d, String pattern) {
        return d == null ? "" : new SimpleDateFormat(pattern).format(d);
    }

    /** The date part, in the given format (ISO 8601: yyyy-MM-dd). */
    public static String formatDate(Date d, int format) {
        if (d == null) {
            return "";
        }
        return format == FORMAT_ISO8601 ? formatDate(d, "yyyy-MM-dd") : formatDate(d, "dd/MM/yy");
    }

    /** The time part, in the given format (ISO 8601: HH:mm:ss.SSS with the zone offset). */
    public static String formatTime(Date d, int format) {
        if (d == null) {
            return "";
        }
        return format == FORMAT_ISO8601 ? formatDate(d, "HH:mm:ss.SSS") + formatOffset(d) : formatDate(d, "HH:mm");
    }

    public static String formatDateTime(Date d, int format) {
        if (d == null) {
            return "";
        }
        return format == FORMAT_ISO8601 ? formatDate(d, format) + "T" + formatTime(d, format)
                : formatDate(d, format) + " " + formatTime(d, format);
    }

    private static String formatOffset(Date d) {
        int offset = TimeZone.getDefault().getOffset(d.getTime()) / 60000;
        char sign = offset < 0 ? '-' : '+';
        offset = Math.abs(offset);
        return String.format("%c%02d:%02d", sign, offset / 60, offset % 60);
    }

    /** A timestamp as the server's records take it: yyyy-MM-dd HH:mm:ss. */
    public static String formatDateToTimeStamp(Date d) {
        return formatDate(d, "yyyy-MM-dd HH:mm:ss");
    }

    /** The prompt's answer as the question shows it: date, time or date and time. */
    public static String formatDateTime(Context context, FormEntryPrompt prompt) {
        TreeElement e = prompt.getTreeElement();
        Object v = e.getValue() == null ? null : e.getValue().getValue();
        if (!(v instanceof Date)) {
            return "";
        }
        Date d = (Date) v;
        switch (e.dataType) {
            case 4:
                return formatDate(d, getDateFormat(context, prompt));
            case 5:
                if (isMidnight(d) && is24Hour(context, e)) {
                    return e.isShowSeconds() ? MIDNIGHT_TEXT : MIDNIGHT_SHORT_TEXT;
                }
                return formatDate(d, getTimeFormat(context, prompt));
            default:
                return formatDate(d, getDateTimeFormat(context, prompt));
        }
    }

    private static boolean is24Hour(Context context, TreeElement e) {
        return e.isMilitaryTime() || (context != null && android.text.format.DateFormat.is24HourFormat(context));
    }

    public static String getDateFormat(Context context, TreeElement e) {
        return DATE_FORMAT;
    }

    /** The question's own display format when it has one, else the default date pattern. */
    public static String getDateFormat(Context context, FormEntryPrompt prompt) {
        String f = prompt.getDisplayFormat();
        return f != null && f.length() > 0 ? f : getDateFormat(context, prompt.getTreeElement());
    }

    public static String getTimeFormat(Context context, TreeElement e) {
        String f = is24Hour(context, e) ? TIME_FORMAT_24H : TIME_FORMAT_12H;
        return e.isShowSeconds() ? f.replace("mm", "mm:ss") : f;
    }

    public static String getTimeFormat(Context context, FormEntryPrompt prompt) {
        String f = prompt.getDisplayFormat();
        return f != null && f.length() > 0 ? f : getTimeFormat(context, prompt.getTreeElement());
    }

    public static String getDateTimeFormat(Context context, TreeElement e) {
        return getDateFormat(context, e) + " " + getTimeFormat(context, e);
    }

    public static String getDateTimeFormat(Context context, FormEntryPrompt prompt) {
        String f = prompt.getDisplayFormat();
        return f != null && f.length() > 0 ? f : getDateTimeFormat(context, prompt.getTreeElement());
    }

    /** The device's date-time pattern for values coming from lookups (with seconds). */
    public static String getAccDateTimeFormat(Context context) {
        return DATE_FORMAT + " " + getAccTimeFormat(context);
    }

    public static String getAccTimeFormat(Context context) {
        return context != null && android.text.format.DateFormat.is24HourFormat(context) ? "HH:mm:ss" : "hh:mm:ss aa";
    }

    /** Hours (a decimal) as h:mm. */
    public static String formatHourAsHM(BigDecimal hours) {
        long minutes = hours.multiply(BigDecimal.valueOf(60)).setScale(0, RoundingMode.HALF_UP).longValue();
        String sign = minutes < 0 ? "-" : "";
        minutes = Math.abs(minutes);
        return String.format("%s%d:%02d", sign, minutes / 60, minutes % 60);
    }

    /** Hours (a decimal) as h:mm:ss. */
    public static String formatHourAsHMS(BigDecimal hours) {
        long seconds = hours.multiply(BigDecimal.valueOf(3600)).setScale(0, RoundingMode.HALF_UP).longValue();
        String sign = seconds < 0 ? "-" : "";
        seconds = Math.abs(seconds);
        return String.format("%s%d:%02d:%02d", sign, seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }

    // ---- parsing ----------------------------------------------------------------------------

    /** Parses yyyy-MM-dd (the date part of an ISO value); null if it is no date. */
    public static Date parseDate(String str) {
        DateFields f = new DateFields();
        if (!parseDate(str, f)) {
            return null;
        }
        return getDate(f);
    }

    /** Parses an ISO time (HH:mm[:ss[.SSS]][zone]) on 1970-01-01; 24:00 is midnight. */
    public static Date parseTime(String str) {
        DateFields f = new DateFields();
        if (!parseTime(str, f)) {
            return null;
        }
        return getDate(f);
    }

    /** Parses an ISO date, time, or date and time (yyyy-MM-ddTHH:mm:ss...); null if it is none. */
    public static Date parseDateTime(String str) {
        if (str == null) {
            return null;
        }
        str = str.trim();
        DateFields f = new DateFields();
        int t = str.indexOf('T');
        if (t == -1) {
            t = str.indexOf(' ');
        }
        if (t == -1) {
            // a plain time (time answers) or a plain date
            if (str.indexOf(':') != -1) {
                return parseTime(str, f) ? getDate(f) : null;
            }
            return parseDate(str, f) ? getDate(f) : null;
        }
        if (!parseDate(str.substring(0, t), f) || !parseTime(str.substring(t + 1), f)) {
            return null;
        }
        return getDate(f);
    }

    /** As parseDateTime; null for null text. */
    public static Date parseDateTimeN(String str) {
        return parseDateTime(str);
    }

    private static boolean parseDate(String str, DateFields f) {
        if (str == null) {
            return false;
        }
        Vector pieces = split(str.trim(), "-", false);
        if (pieces.size() != 3) {
            return false;
        }
        try {
            f.year = Integer.parseInt((String) pieces.elementAt(0));
            f.month = Integer.parseInt((String) pieces.elementAt(1));
            f.day = Integer.parseInt((String) pieces.elementAt(2));
        } catch (NumberFormatException e) {
            return false;
        }
        return f.check();
    }

    private static boolean parseTime(String str, DateFields f) {
        if (str == null) {
            return false;
        }
        str = str.trim();
        String zone = null;
        int zoneStart = Math.max(str.indexOf('+'), Math.max(str.lastIndexOf('-'), str.indexOf('Z')));
        if (zoneStart > 0) {
            zone = str.substring(zoneStart);
            str = str.substring(0, zoneStart);
        }
        Vector pieces = split(str, ":", false);
        if (pieces.size() < 2 || pieces.size() > 3) {
            return false;
        }
        try {
            f.hour = Integer.parseInt((String) pieces.elementAt(0));
            f.minute = Integer.parseInt((String) pieces.elementAt(1));
            if (pieces.size() == 3) {
                String sec = (String) pieces.elementAt(2);
                int dot = sec.indexOf('.');
                if (dot == -1) {
                    f.second = Integer.parseInt(sec);
                } else {
                    f.second = Integer.parseInt(sec.substring(0, dot));
                    String ms = (sec.substring(dot + 1) + "000").substring(0, 3);
                    f.secTicks = Integer.parseInt(ms);
                }
            }
            if (zone != null) {
                f.hasTz = true;
                if (!zone.equals("Z")) {
                    int sign = zone.charAt(0) == '-' ? -1 : 1;
                    Vector hm = split(zone.substring(1), ":", false);
                    int h = Integer.parseInt((String) hm.elementAt(0));
                    int m = hm.size() > 1 ? Integer.parseInt((String) hm.elementAt(1)) : 0;
                    f.tzOffset = sign * (h * 60 + m);
                }
            }
        } catch (NumberFormatException e) {
            return false;
        }
        if (f.hour == 24 && f.minute == 0 && f.second == 0) {
            f.hour = 0;
            if (!f.check()) {
                return false;
            }
            Calendar next = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            next.clear();
            next.set(f.year, f.month - 1, f.day);
            next.add(Calendar.DAY_OF_MONTH, 1);
            f.year = next.get(Calendar.YEAR);
            f.month = next.get(Calendar.MONTH) + 1;
            f.day = next.get(Calendar.DAY_OF_MONTH);
        }
        return f.check();
    }

    /** Splits str at each occurrence of delimiter; with combineMultipleDelimiters empty pieces are dropped. */
    public static Vector split(String str, String delimiter, boolean combineMultipleDelimiters) {
        Vector pieces = new Vector();
        int index = str.indexOf(delimiter);
        int start = 0;
        while (index >= 0) {
            String piece = str.substring(start, index);
            if (!combineMultipleDelimiters || piece.length() > 0) {
                pieces.addElement(piece);
            }
            start = index + delimiter.length();
            index = str.indexOf(delimiter, start);
        }
        String last = str.substring(start);
        if (!combineMultipleDelimiters || last.length() > 0) {
            pieces.addElement(last);
        }
        return pieces;
    }

    // ---- midnight and rounding --------------------------------------------------------------

    /**
     * True for a time question's 24:00: 00:00:00 of 1970-01-02, as the time widgets store it (a
     * time is kept on 1970-01-01, 24:00 on the day after). A date's own 00:00 is not it.
     */
    public static boolean isMidnight(Date d) {
        if (d == null) {
            return false;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(d);
        return cal.get(Calendar.HOUR_OF_DAY) == 0 && cal.get(Calendar.MINUTE) == 0 && cal.get(Calendar.SECOND) == 0
                && cal.get(Calendar.YEAR) == 1970 && cal.get(Calendar.DAY_OF_YEAR) == 2;
    }

    public static boolean isMidnightText(String text) {
        return text != null && text.trim().startsWith(MIDNIGHT_SHORT_TEXT);
    }

    /** The start (00:00) of d's day. */
    public static Date roundDate(Date d) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(d);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return new Date(cal.getTimeInMillis());
    }

    /**
     * A time parsed with a pattern holding a time zone falls on 1970-01-01, where the zone's
     * offset may differ from today's (daylight saving); this moves date to today's offset.
     */
    public static void correct1970Date(String text, Date date, SimpleDateFormat formatter) {
        Calendar cal = Calendar.getInstance(formatter.getTimeZone());
        cal.setTime(date);
        if (cal.get(Calendar.YEAR) != 1970) {
            return;
        }
        TimeZone tz = formatter.getTimeZone();
        long now = System.currentTimeMillis();
        int diff = tz.getOffset(now) - tz.getOffset(date.getTime());
        date.setTime(date.getTime() - diff);
    }
}
