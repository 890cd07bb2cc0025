package com.obrovik.usdk.util;

import android.content.Context;

/** The application context of the process, for code that was handed none. */
public class Applications {

    /** The running Application, or null when there is none yet. */
    public static Context context() {
        try {
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            return (Context) activityThread.getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}
