package android.device;

import android.util.Log;

import java.io.File;

/**
 * Static helpers that build and log strings, shared by many classes (the same kind as
 * {@link DeviceStringUtils}). Values are appended with {@link StringBuilder#append(Object)},
 * so numbers, booleans and null print as they would with {@code +}.
 */
public final class a {
    private a() {
    }

    public static String A(String begin, Object value) {
        return new StringBuilder().append(begin).append(value).toString();
    }

    public static String B(Object first, String middle, Object last) {
        return new StringBuilder().append(first).append(middle).append(last).toString();
    }

    public static void D(String msg, Object value, String tag) {
        Log.i(tag, new StringBuilder().append(msg).append(value).toString());
    }

    public static String b(Object value, String suffix, StringBuilder builder) {
        builder.append(value);
        builder.append(suffix);
        return builder.toString();
    }

    /** The prefix comes first: (5, "_id=") gives "_id=5". */
    public static String c(Object value, String prefix) {
        return new StringBuilder().append(prefix).append(value).toString();
    }

    public static String f(Object begin, String end) {
        return new StringBuilder().append(begin).append(end).toString();
    }

    public static String g(String begin, Object value, String end) {
        return new StringBuilder().append(begin).append(value).append(end).toString();
    }

    public static String h(Object first, String second, Object third, String fourth) {
        return new StringBuilder().append(first).append(second).append(third).append(fourth).toString();
    }

    public static String i(String first, Object second, String third, Object fourth, String fifth) {
        return new StringBuilder().append(first).append(second).append(third).append(fourth).append(fifth)
                .toString();
    }

    public static String k(StringBuilder builder, Object first, Object second) {
        builder.append(first);
        builder.append(second);
        return builder.toString();
    }

    public static String l(StringBuilder builder, Object first, Object second, Object third) {
        builder.append(first);
        builder.append(second);
        builder.append(third);
        return builder.toString();
    }

    /** Order is prefix, value, suffix: (3, "n: ", " x") gives "n: 3 x". */
    public static StringBuilder m(Object value, String prefix, String suffix) {
        return new StringBuilder().append(prefix).append(value).append(suffix);
    }

    public static StringBuilder n(Object begin) {
        return new StringBuilder().append(begin);
    }

    /** Order is begin, first, middle, second, end: ("(", 1, 2, ",", ")") gives "(1,2)". */
    public static StringBuilder o(String begin, Object first, Object second, String middle, String end) {
        return new StringBuilder().append(begin).append(first).append(middle).append(second).append(end);
    }

    public static StringBuilder p(Object begin, String end) {
        return new StringBuilder().append(begin).append(end);
    }

    public static StringBuilder q(String begin, Object middle, String end) {
        return new StringBuilder().append(begin).append(middle).append(end);
    }

    /** Appends in the order first, middle, second, end. */
    public static void r(Object first, Object second, String middle, String end, StringBuilder builder) {
        builder.append(first);
        builder.append(middle);
        builder.append(second);
        builder.append(end);
    }

    public static void s(Object value, String msg, String tag) {
        Log.d(tag, new StringBuilder().append(msg).append(value).toString());
    }

    public static void t(Object value, String tag, StringBuilder builder) {
        builder.append(value);
        Log.d(tag, builder.toString());
    }

    /** Always throws, whatever the value. */
    public static void u(Object value) {
        throw new ClassCastException();
    }

    public static void v(String msg, Object value, String tag) {
        Log.d(tag, new StringBuilder().append(msg).append(value).toString());
    }

    public static void w(String first, Object second, String third, Object fourth, String tag) {
        Log.i(tag, new StringBuilder().append(first).append(second).append(third).append(fourth).toString());
    }

    public static void x(String msg, String tag, Object value) {
        Log.i(tag, new StringBuilder().append(msg).append(value).toString());
    }

    public static void y(StringBuilder builder, Object value, String tag) {
        builder.append(value);
        Log.d(tag, builder.toString());
    }

    /** True when a file or directory exists at the path. */
    public static boolean z(String path) {
        return new File(path).exists();
    }
}
