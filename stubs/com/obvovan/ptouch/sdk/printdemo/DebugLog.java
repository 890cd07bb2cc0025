/* Stand-in for the label printer SDK sample's DebugLog (vendor, not served): builder + text to the debug log. */
package com.obvovan.ptouch.sdk.printdemo;

import android.util.Log;

public final class DebugLog {
    private DebugLog() {
    }

    public static void logDebug(StringBuilder message, String value, String tag) {
        Log.d(tag, message.append(value).toString());
    }
}
