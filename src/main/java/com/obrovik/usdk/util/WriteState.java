/*
 * Reads and writes one boolean setting through DeviceManagerCustom, stored as text under a fixed
 * property key. getEnableStatus returns true unless the stored text is exactly "false", including
 * when the value is empty or the manager throws. Both methods log any Throwable and swallow it.
 */
package com.obrovik.usdk.util;

import android.text.TextUtils;
import android.util.Log;

public class WriteState {
    private static final String TAG = "WriteState";

    private static final String KEY_NODE_ENABLE = "persist-node5v.enable.status";

    public static boolean getEnableStatus() {
        boolean enableStatus = true;
        try {
            String value = DeviceManagerCustom.getInstance().getSettingProperty(KEY_NODE_ENABLE);
            if (!TextUtils.isEmpty(value)) {
                // The comparison is case-sensitive, so "False" or "0" still count as enabled.
                if(value.equals("false")){
                    enableStatus = false;
                }
            }
        } catch (Throwable e) {
            Log.d(TAG, "setEnableStatus  Exception: " + e.getMessage());
        }
        return enableStatus;
    }

    public static void setEnableStatus(boolean status) {
        try {
            // The value is stored as "true" or "false"; a false result is only logged.
            boolean b = DeviceManagerCustom.getInstance().setSettingProperty(KEY_NODE_ENABLE, String.valueOf(status));
            if (!b) {
                Log.i(TAG, "set : " + b);
            }
        } catch (Throwable e) {
            Log.d(TAG, "setEnableStatus  Exception: " + e.getMessage());
        }
    }

}
