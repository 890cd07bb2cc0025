package android.device;

import android.util.Log;

import java.io.File;

/**
 * Static helpers that build and log strings, shared by many classes (the same kind as
 * {@link DeviceStringUtils}). Values are appended with {@link StringBuilder#append(Object)},
 * so numbers, booleans and null print as they would with {@code +}.
 */
public final class StringHelpers {
    private StringHelpers() {
    }

    public static String concat(String begin, Object value) {
        return new StringBuilder().append(begin).append(value).toString();
    }

    public static String joined(Object first, String middle, Object last) {
        return new StringBuilder().append(first).append(middle).append(last).toString();
    }

    public static void logInfo(String msg, Object value, String tag) {
        Log.i(tag, new StringBuilder().append(msg).append(value).toString());
    }

    public static String appendWithSuffix(Object value, String suffix, StringBuilder builder) {
        builder.append(value);
        builder.append(suffix);
        return builder.toString();
    }

    /** The prefix comes first: (5, "_id=") gives "_id=5". */
    public static String prefixed(Object value, String prefix) {
        return new StringBuilder().append(prefix).append(value).toString();
    }

    public static String suffixed(Object begin, String end) {
        return new StringBuilder().append(begin).append(end).toString();
    }

    public static String wrapped(String begin, Object value, String end) {
        return new StringBuilder().append(begin).append(value).append(end).toString();
    }

    public static String concat(Object first, String second, Object third, String fourth) {
        return new StringBuilder().append(first).append(second).append(third).append(fourth).toString();
    }

    public static String concat(String first, Object second, String third, Object fourth, String fifth) {
        return new StringBuilder().append(first).append(second).append(third).append(fourth).append(fifth)
                .toString();
    }

    public static String appendToString(StringBuilder builder, Object first, Object second) {
        builder.append(first);
        builder.append(second);
        return builder.toString();
    }

    public static String appendToString(StringBuilder builder, Object first, Object second, Object third) {
        builder.append(first);
        builder.append(second);
        builder.append(third);
        return builder.toString();
    }

    /** Order is prefix, value, suffix: (3, "n: ", " x") gives "n: 3 x". */
    public static StringBuilder newBuilderAround(Object value, String prefix, String suffix) {
        return new StringBuilder().append(prefix).append(value).append(suffix);
    }

    public static StringBuilder newBuilder(Object begin) {
        return new StringBuilder().append(begin);
    }

    /** Order is begin, first, middle, second, end: ("(", 1, 2, ",", ")") gives "(1,2)". */
    public static StringBuilder newPairBuilder(String begin, Object first, Object second, String middle, String end) {
        return new StringBuilder().append(begin).append(first).append(middle).append(second).append(end);
    }

    public static StringBuilder newBuilder(Object begin, String end) {
        return new StringBuilder().append(begin).append(end);
    }

    public static StringBuilder newBuilder(String begin, Object middle, String end) {
        return new StringBuilder().append(begin).append(middle).append(end);
    }

    /** Appends in the order first, middle, second, end. */
    public static void appendPair(Object first, Object second, String middle, String end, StringBuilder builder) {
        builder.append(first);
        builder.append(middle);
        builder.append(second);
        builder.append(end);
    }

    public static void logDebugValueFirst(Object value, String msg, String tag) {
        Log.d(tag, new StringBuilder().append(msg).append(value).toString());
    }

    public static void logDebugAppendedValueFirst(Object value, String tag, StringBuilder builder) {
        builder.append(value);
        Log.d(tag, builder.toString());
    }

    /** Always throws, whatever the value. */
    public static void throwClassCast(Object value) {
        throw new ClassCastException();
    }

    public static void logDebug(String msg, Object value, String tag) {
        Log.d(tag, new StringBuilder().append(msg).append(value).toString());
    }

    public static void logInfo(String first, Object second, String third, Object fourth, String tag) {
        Log.i(tag, new StringBuilder().append(first).append(second).append(third).append(fourth).toString());
    }

    public static void logInfoValueLast(String msg, String tag, Object value) {
        Log.i(tag, new StringBuilder().append(msg).append(value).toString());
    }

    public static void logDebugAppended(StringBuilder builder, Object value, String tag) {
        builder.append(value);
        Log.d(tag, builder.toString());
    }

    /** True when a file or directory exists at the path. */
    public static boolean fileExists(String path) {
        return new File(path).exists();
    }
}
