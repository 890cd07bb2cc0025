package com.obrovik.usdk.io.utils;

import android.util.Log;

/** Logging of the grip transport. */
public class LogHelper {
    private static final String TAG = "IO";

    public static void info(String msg) {
        Log.i(TAG, msg);
    }
}
