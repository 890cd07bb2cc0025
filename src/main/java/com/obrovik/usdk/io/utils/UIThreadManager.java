package com.obrovik.usdk.io.utils;

import android.os.Handler;
import android.os.Looper;

/** Posts code to the main thread. */
public class UIThreadManager {
    private static Handler handler;

    public static void onUIThread(Runnable runnable) {
        synchronized (UIThreadManager.class) {
            if (handler == null) {
                handler = new Handler(Looper.getMainLooper());
            }
        }
        handler.post(runnable);
    }
}
