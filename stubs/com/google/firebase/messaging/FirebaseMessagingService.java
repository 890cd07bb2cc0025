/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (not served). A Service that
 * hands each RemoteMessage given in its start intent (extras: "from" and the data pairs) to
 * onMessageReceived, and a "token" extra to onNewToken.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import java.util.LinkedHashMap;
import java.util.Map;

public class FirebaseMessagingService extends Service {
    public static final String EXTRA_TOKEN = "token";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras != null) {
            if (extras.containsKey(EXTRA_TOKEN)) {
                onNewToken(extras.getString(EXTRA_TOKEN));
            } else {
                Map<String, String> data = new LinkedHashMap<>();
                for (String key : extras.keySet()) {
                    if (!"from".equals(key)) {
                        Object value = extras.get(key);
                        data.put(key, value == null ? null : String.valueOf(value));
                    }
                }
                onMessageReceived(new RemoteMessage(extras.getString("from"), data, null));
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }
}
