/*
 * Stand-in for firebase-common's registrar (not served): the value form it gives a user-agent
 * entry.
 */
package com.google.firebase;

public final class FirebaseCommonRegistrar {
    private FirebaseCommonRegistrar() {
    }

    /** The value with its spaces and slashes made underscores, as a user-agent entry takes it. */
    public static String safeValue(String value) {
        return value.replace(' ', '_').replace('/', '_');
    }
}
