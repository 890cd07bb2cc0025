/*
 * Static helpers that join strings and numbers, either with + or with a StringBuilder, and send
 * the results to Android's Log at debug or info level under a tag the caller gives. Some overloads
 * return a new builder that callers can keep appending to. Others append to a builder the caller
 * owns and read it back, leaving that builder changed. The methods after the alias comment only
 * forward to earlier overloads. In most log methods the tag comes last, but logInfo(String,
 * String, boolean) and logDebug(int, String, StringBuilder) take it second.
 */
package android.device;

import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;

public abstract class DeviceStringUtils {
    /**
     * The constructor form throws NullPointerException when begin is null, while the + form in
     * concat(String, String) writes "null", so concat(null, "x") gives "nullx".
     */
    public static String concatBuilder(String begin, String end) {
        return new StringBuilder(begin).append(end).toString();
    }
    public static String concat(String begin, String middle, String end) {
        return begin + middle + end;
    }
    /**
     * Throws ClassCastException whatever value is passed, so it never returns normally.
     */
    public static void fail(Object value) {
        throw new ClassCastException();
    }
    public static void logDebug(String begin, String end, String tag) {
        Log.d(tag, new StringBuilder(begin).append(end).toString());
    }
    /**
     * The prefix comes first in the result despite the argument order: concat(5, "id=") gives
     * "id=5".
     */
    public static String concat(int value, String prefix) {
        return new StringBuilder(prefix).append(value).toString();
    }
    /**
     * Returns all of the builder's text, not just the new part: a builder holding "a" with 3 and
     * "b" returns "a3b" and keeps that text.
     */
    public static String appendAndBuild(int value, String suffix, StringBuilder builder) {
        builder.append(value);
        builder.append(suffix);
        return builder.toString();
    }
    public static String concat(long value, String prefix) {
        return new StringBuilder(prefix).append(value).toString();
    }
    /**
     * Writes after whatever the caller's builder already holds, starting with a space, and returns
     * the whole text.
     */
    public static String appendAndBuild(RecyclerView view, StringBuilder builder) {
        // RecyclerView's exception label: the view, its adapter, layout manager and context.
        builder.append(" ").append(view).append(", adapter:").append(view.getAdapter()).append(", layout:")
                .append(view.getLayoutManager()).append(", context:").append(view.getContext());
        return builder.toString();
    }
    public static String concat(String begin, Fragment fragment, String end) {
        return new StringBuilder(begin).append(fragment).append(end).toString();
    }
    public static String concat(String begin, String end) {
        return begin + end;
    }
    public static String concatBuilder(String begin, String middle, String end) {
        return new StringBuilder(begin).append(middle).append(end).toString();
    }
    public static String concat(String begin, String middle, String end, String last) {
        return begin + middle + end + last;
    }
    public static String concatBuilder(String begin, String middle, String end, String last, String finish) {
        return new StringBuilder(begin).append(middle).append(end).append(last).append(finish).toString();
    }
    public static String appendAndBuild(StringBuilder builder, Object value, String suffix) {
        builder.append(value);
        builder.append(suffix);
        return builder.toString();
    }
    public static String appendAndBuild(StringBuilder builder, String first, String second) {
        builder.append(first);
        builder.append(second);
        return builder.toString();
    }
    public static String appendAndBuild(StringBuilder builder, String first, String second, String third) {
        builder.append(first);
        builder.append(second);
        builder.append(third);
        return builder.toString();
    }
    /**
     * Returns the builder rather than a string so callers can keep appending; newBuilder(7, "[",
     * "]") holds "[7]".
     */
    public static StringBuilder newBuilder(int value, String begin, String end) {
        return new StringBuilder(begin).append(value).append(end);
    }
    /**
     * Because begin is appended rather than passed to the constructor, a null begin becomes the
     * text "null" instead of throwing.
     */
    public static StringBuilder newBuilder(String begin) {
        return new StringBuilder().append(begin);
    }
    public static StringBuilder newBuilder(String begin, int first, int second, String middle, String end) {
        return new StringBuilder(begin).append(first).append(middle).append(second).append(end);
    }
    public static StringBuilder newBuilder(String begin, String end) {
        return new StringBuilder().append(begin).append(end);
    }
    public static StringBuilder newBuilder(String begin, String middle, String end) {
        return new StringBuilder(begin).append(middle).append(end);
    }
    /**
     * Returns nothing, so the result is read from the caller's builder; the arguments 4, 5, "x",
     * "!" append "4x5!".
     */
    public static void appendAll(int first, int second, String middle, String end, StringBuilder builder) {
        builder.append(first);
        builder.append(middle);
        builder.append(second);
        builder.append(end);
    }
    public static void logDebug(int value, String begin, String tag) {
        Log.d(tag, new StringBuilder(begin).append(value).toString());
    }
    /**
     * Logs the builder's entire text after adding value, and the builder keeps the added digits.
     */
    public static void logDebug(int value, String tag, StringBuilder builder) {
        builder.append(value);
        Log.d(tag, builder.toString());
    }
    /**
     * Passes silently on null and throws ClassCastException for any other value.
     */
    public static void requireNull(Object value) {
        if (value != null) {
            throw new ClassCastException();
        }
    }
    public static void logInfo(String begin, String end, String tag) {
        Log.i(tag, new StringBuilder(begin).append(end).toString());
    }
    public static void logInfo(String begin, String middle, String end, String last, String tag) {
        Log.i(tag, new StringBuilder(begin).append(middle).append(end).append(last).toString());
    }
    /**
     * The boolean is written as true or false, so ("ready=", tag, true) logs "ready=true".
     */
    public static void logInfo(String begin, String tag, boolean flag) {
        Log.i(tag, new StringBuilder(begin).append(flag).toString());
    }
    public static void logDebug(StringBuilder builder, String end, String tag) {
        builder.append(end);
        Log.d(tag, builder.toString());
    }
    /**
     * File.exists is true for regular files as well as directories, and a null path makes the File
     * constructor throw NullPointerException.
     */
    public static boolean checkDirectoryExists(String filePath) {
        return new File(filePath).exists();
    }
    // Names some callers use for the overloads above.
    public static String concatTwo(String begin, String middle, String end) {
        return concat(begin, middle, end);
    }
    public static void logDebugConcat(String begin, String end, String tag) {
        logDebug(begin, end, tag);
    }
    public static void logJoined(String begin, String end, String tag) {
        logDebug(begin, end, tag);
    }
    public static void logAppend(String begin, String end, String tag) {
        logDebug(begin, end, tag);
    }
    public static void logInfoConcat(String begin, String end, String tag) {
        logInfo(begin, end, tag);
    }
    public static void logInfoBoolean(String begin, String tag, boolean flag) {
        logInfo(begin, tag, flag);
    }
    public static void logInfoJoined(String begin, String middle, String end, String last, String tag) {
        logInfo(begin, middle, end, last, tag);
    }
    public static void logConcat(String begin, String middle, String end, String last, String tag) {
        logInfo(begin, middle, end, last, tag);
    }
    public static StringBuilder newBuilderWith(String begin) {
        return newBuilder(begin);
    }
    public static StringBuilder newBuilderTriple(String begin, String middle, String end) {
        // Unlike newBuilderWith, this uses the constructor form, so a null begin throws
        // NullPointerException.
        return newBuilder(begin, middle, end);
    }
}
