package com.google.android.gms.common.internal;

/** Stand-in for Play services' argument checks (Play services client internals). */
public final class Preconditions {
    private Preconditions() {
    }

    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException("null reference");
        }
        return reference;
    }
}
