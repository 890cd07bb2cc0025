package com.obvovan.ptouch.sdk.printdemo;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;

/**
 * Static helpers that build and log strings and fill small Android objects, shared by many
 * classes. Values are appended with {@link StringBuilder#append(Object)}.
 */
public final class SharedHelpers {
    private SharedHelpers() {
    }

    public static void logInfoAppended(StringBuilder builder, Object value, String tag) {
        builder.append(value);
        Log.i(tag, builder.toString());
    }

    public static void logDebugAppended(StringBuilder builder, Object value, String tag) {
        builder.append(value);
        Log.d(tag, builder.toString());
    }

    public static void logDebugAppendedValueFirst(Object value, StringBuilder builder, String tag) {
        builder.append(value);
        Log.d(tag, builder.toString());
    }

    /** The time now, in milliseconds. */
    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    public static ContentValues contentValuesOf(String key, String value) {
        ContentValues values = new ContentValues();
        values.put(key, value);
        return values;
    }

    public static Intent intentWithExtra(String key, String value) {
        Intent intent = new Intent();
        intent.putExtra(key, value);
        return intent;
    }

    /** The text after the last separator, skipping n characters from where it starts. */
    public static String substringAfterLast(int n, String text, String separator) {
        return text.substring(text.lastIndexOf(separator) + n);
    }

    public static String appendSubstring(int n, String text, StringBuilder builder) {
        builder.append(text.substring(n));
        return builder.toString();
    }

    public static String concat(Object first, Object second, Object third, Object fourth, Object fifth) {
        return newBuilder(first, second, third, fourth, fifth).toString();
    }

    public static String appendToString(Object first, Object second, Object third, Object fourth, StringBuilder builder) {
        appendAll(first, second, third, fourth, builder);
        return builder.toString();
    }

    public static StringBuilder newBuilder(Object first, Object second, Object third, Object fourth, Object fifth) {
        return new StringBuilder().append(first).append(second).append(third).append(fourth).append(fifth);
    }

    /** Order is begin, value, middle: ("ref:", " size: ", r) gives "ref:" + r + " size: ". */
    public static StringBuilder newBuilderAround(String begin, String middle, Object value) {
        return new StringBuilder().append(begin).append(value).append(middle);
    }

    /** Logs the builder followed by delta / divisor (e.g. milliseconds to seconds) and the suffix. */
    public static void logInfoDivided(long delta, float divisor, StringBuilder builder, String suffix, String tag) {
        builder.append(delta / divisor);
        builder.append(suffix);
        Log.i(tag, builder.toString());
    }

    /** Logs the builder followed by first, middle, second. */
    public static void logInfoAppendedPair(int first, int second, String middle, String tag, StringBuilder builder) {
        builder.append(first);
        builder.append(middle);
        builder.append(second);
        Log.i(tag, builder.toString());
    }

    public static void logInfoValueFirst(Object value, String msg, String tag) {
        Log.i(tag, new StringBuilder().append(msg).append(value).toString());
    }

    public static void logInfoAppendedValueFirst(Object value, String tag, StringBuilder builder) {
        builder.append(value);
        Log.i(tag, builder.toString());
    }

    public static void putSharedPreference(Context context, String prefsName, int mode, String key, String value) {
        context.getSharedPreferences(prefsName, mode).edit().putString(key, value).apply();
    }

    /** Hides the view, where the layout has it. */
    public static void hideView(View view) {
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    /** Always throws, whatever the value. */
    public static void throwClassCast(Object value) {
        throw new ClassCastException();
    }

    /** Logs begin, first, middle, second. */
    public static void logInfoPair(String begin, Object first, Object second, String middle, String tag) {
        Log.i(tag, new StringBuilder().append(begin).append(first).append(middle).append(second).toString());
    }

    public static void appendAll(Object first, Object second, Object third, Object fourth, StringBuilder builder) {
        builder.append(first);
        builder.append(second);
        builder.append(third);
        builder.append(fourth);
    }

    public static void logInfo(String first, Object second, String third, Object fourth, String tag) {
        Log.i(tag, new StringBuilder().append(first).append(second).append(third).append(fourth).toString());
    }

    public static void logDebugValueLast(String msg, String tag, Object value) {
        Log.d(tag, new StringBuilder().append(msg).append(value).toString());
    }

    public static void logInfoValueLast(String msg, String tag, Object value) {
        Log.i(tag, new StringBuilder().append(msg).append(value).toString());
    }

    public static String appendPairToString(StringBuilder builder, Object first, String middle, Object second) {
        builder.append(first);
        builder.append(middle);
        builder.append(second);
        return builder.toString();
    }
}
