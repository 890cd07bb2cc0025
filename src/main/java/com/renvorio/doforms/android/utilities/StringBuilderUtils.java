package com.renvorio.doforms.android.utilities;

/** Log-message builders: the parts in a StringBuilder that the caller may append to. */
public final class StringBuilderUtils {

    private StringBuilderUtils() {
    }

    /** The parts one after the other. */
    public static StringBuilder build(Object... parts) {
        StringBuilder builder = new StringBuilder();
        for (Object part : parts) {
            builder.append(part);
        }
        return builder;
    }

    /** prefix, the flag, then suffix: build("ok: ", ", file:", true) gives "ok: true, file:". */
    public static StringBuilder build(String prefix, String suffix, boolean value) {
        return new StringBuilder(prefix).append(value).append(suffix);
    }
}
