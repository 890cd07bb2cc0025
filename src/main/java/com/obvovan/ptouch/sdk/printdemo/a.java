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
public final class a {
    private a() {
    }

    public static void A(StringBuilder builder, Object value, String tag) {
        builder.append(value);
        Log.d(tag, builder.toString());
    }

    public static void B(StringBuilder builder, Object value, String tag) {
        builder.append(value);
        Log.i(tag, builder.toString());
    }

    public static void C(StringBuilder builder, Object value, String tag) {
        builder.append(value);
        Log.d(tag, builder.toString());
    }

    public static void z(StringBuilder builder, Object value, String tag) {
        builder.append(value);
        Log.i(tag, builder.toString());
    }

    public static void D(Object value, StringBuilder builder, String tag) {
        builder.append(value);
        Log.d(tag, builder.toString());
    }

    /** The time now, in milliseconds. */
    public static long b() {
        return System.currentTimeMillis();
    }

    public static ContentValues c(String key, String value) {
        ContentValues values = new ContentValues();
        values.put(key, value);
        return values;
    }

    public static Intent d(String key, String value) {
        Intent intent = new Intent();
        intent.putExtra(key, value);
        return intent;
    }

    /** The text after the last separator, skipping n characters from where it starts. */
    public static String f(int n, String text, String separator) {
        return text.substring(text.lastIndexOf(separator) + n);
    }

    public static String g(int n, String text, StringBuilder builder) {
        builder.append(text.substring(n));
        return builder.toString();
    }

    public static String h(Object first, Object second, Object third, Object fourth, Object fifth) {
        return j(first, second, third, fourth, fifth).toString();
    }

    public static String i(Object first, Object second, Object third, Object fourth, StringBuilder builder) {
        u(first, second, third, fourth, builder);
        return builder.toString();
    }

    public static StringBuilder j(Object first, Object second, Object third, Object fourth, Object fifth) {
        return new StringBuilder().append(first).append(second).append(third).append(fourth).append(fifth);
    }

    /** Order is begin, value, middle: ("ref:", " size: ", r) gives "ref:" + r + " size: ". */
    public static StringBuilder k(String begin, String middle, Object value) {
        return new StringBuilder().append(begin).append(value).append(middle);
    }

    /** Logs the builder followed by delta / divisor (e.g. milliseconds to seconds) and the suffix. */
    public static void l(long delta, float divisor, StringBuilder builder, String suffix, String tag) {
        builder.append(delta / divisor);
        builder.append(suffix);
        Log.i(tag, builder.toString());
    }

    /** Logs the builder followed by first, middle, second. */
    public static void m(int first, int second, String middle, String tag, StringBuilder builder) {
        builder.append(first);
        builder.append(middle);
        builder.append(second);
        Log.i(tag, builder.toString());
    }

    public static void n(Object value, String msg, String tag) {
        Log.i(tag, new StringBuilder().append(msg).append(value).toString());
    }

    public static void o(Object value, String tag, StringBuilder builder) {
        builder.append(value);
        Log.i(tag, builder.toString());
    }

    public static void q(Context context, String prefsName, int mode, String key, String value) {
        context.getSharedPreferences(prefsName, mode).edit().putString(key, value).apply();
    }

    /** Hides the view, where the layout has it. */
    public static void r(View view) {
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    /** Always throws, whatever the value. */
    public static void s(Object value) {
        throw new ClassCastException();
    }

    /** Logs begin, first, middle, second. */
    public static void t(String begin, Object first, Object second, String middle, String tag) {
        Log.i(tag, new StringBuilder().append(begin).append(first).append(middle).append(second).toString());
    }

    public static void u(Object first, Object second, Object third, Object fourth, StringBuilder builder) {
        builder.append(first);
        builder.append(second);
        builder.append(third);
        builder.append(fourth);
    }

    public static void v(String first, Object second, String third, Object fourth, String tag) {
        Log.i(tag, new StringBuilder().append(first).append(second).append(third).append(fourth).toString());
    }

    public static void w(String msg, String tag, Object value) {
        Log.d(tag, new StringBuilder().append(msg).append(value).toString());
    }

    public static void x(String msg, String tag, Object value) {
        Log.i(tag, new StringBuilder().append(msg).append(value).toString());
    }

    public static String y(StringBuilder builder, Object first, String middle, Object second) {
        builder.append(first);
        builder.append(middle);
        builder.append(second);
        return builder.toString();
    }
}
