/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging (the firebase-messaging AAR needs
 * Play services and firebase-common, neither served). Answers as a device without Google Play
 * services: getToken() fails (SERVICE_NOT_AVAILABLE); deleteToken() succeeds as there is none.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import java.io.IOException;

public class FirebaseMessaging {
    private final FirebaseApp app;

    public FirebaseMessaging(FirebaseApp app) {
        this.app = app;
    }

    public Task<String> getToken() {
        return Task.forException(new IOException("SERVICE_NOT_AVAILABLE"));
    }

    public Task<Void> deleteToken() {
        return Task.forResult(null);
    }
}
