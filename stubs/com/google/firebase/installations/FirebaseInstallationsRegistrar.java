/*
 * Stand-in for firebase-installations' registrar (not served): installations are registered with
 * Firebase's servers, which are not here, so none is made.
 */
package com.google.firebase.installations;

import com.google.firebase.components.ComponentContainer;

public final class FirebaseInstallationsRegistrar {
    private FirebaseInstallationsRegistrar() {
    }

    public static Object a(ComponentContainer container) {
        throw new UnsupportedOperationException("Firebase installations are not available");
    }
}
