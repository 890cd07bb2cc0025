/*
 * Stand-in for firebase-datatransport's registrar (not served): its transport factories need
 * Google's transport runtime, which is not here, so none is made.
 */
package com.google.firebase.datatransport;

import com.google.firebase.components.ComponentContainer;

public final class TransportRegistrar {
    private TransportRegistrar() {
    }

    public static Object a(ComponentContainer container) {
        throw new UnsupportedOperationException("Google's transport runtime is not available");
    }

    public static Object b(ComponentContainer container) {
        throw new UnsupportedOperationException("Google's transport runtime is not available");
    }

    public static Object c(ComponentContainer container) {
        throw new UnsupportedOperationException("Google's transport runtime is not available");
    }
}
