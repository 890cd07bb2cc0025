/*
 * Holds a main-thread Handler, a runnable that sets two check flags the first time it runs, and a
 * helper that reads one Android system property by running the getprop command.
 */
package com.renvorio.doforms.android.utilities;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public final class SecurityCheckHelper {
    public static SecurityCheckHelper instance;
    public final Handler handler;
    public static long delayMillis = 3000; // 3 seconds
    public boolean rootChecked = false;
    public boolean debugChecked = false;

    public SecurityCheckHelper(Context context) {
        // The handler is bound to the main looper, so any runnable posted to it runs on the UI
        // thread.
        handler = new Handler(Looper.getMainLooper());
        context.getApplicationContext();
    }

    public final Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {

            if (!rootChecked) {
                rootChecked = true;
            }

            if (!debugChecked) {
                debugChecked = true;
            }
        }
    };

    /**
     * Returns the first line of getprop's output for the key, or "" if starting or reading the
     * process throws. readLine gives null when there is no output, so the result can be null.
     */
    public static String getSystemProperty(String key) {
        String value = "";
        try {
            Process process = Runtime.getRuntime().exec("getprop ".concat(key));
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            value = reader.readLine();
        } catch (Exception e) {
            // Fall back to an empty value
        }
        return value;
    }
}
