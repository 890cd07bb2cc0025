/*
 * Stand-in for the old GCM client library's GCMRegistrar (not served). Keeps the registration
 * state in the app's "com.google.android.gcm" preferences; there is no GCM service to ask.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;

public final class GCMRegistrar {
    private static final String PREFS = "com.google.android.gcm";

    private GCMRegistrar() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static String getRegistrationId(Context context) {
        return prefs(context).getString("regId", "");
    }

    static void setRegistrationId(Context context, String id) {
        prefs(context).edit().putString("regId", id).apply();
    }

    public static boolean isRegistered(Context context) {
        return getRegistrationId(context).length() > 0;
    }

    /** Forgets the registration: with no GCM service here, nothing is left to tell. */
    public static void unregister(Context context) {
        prefs(context).edit().remove("regId").putBoolean("onServer", false).apply();
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        prefs(context).edit().putBoolean("onServer", flag).apply();
    }

}
