package com.obrovik.usdk.util;

import android.util.Log;

/** Switches the device's barcode scan head on or off (it shares the port with the grip). */
public class ScanHeadUtils {
    private static final String TAG = "ScanHeadUtils";
    private static final String KEY_SCAN_HEAD = "persist.sys.scanhead.enable";

    public static void enableScanHead(boolean enable) {
        boolean ok = DeviceManagerCustom.getInstance().setSettingProperty(KEY_SCAN_HEAD, String.valueOf(enable));
        Log.v(TAG, "enableScanHead " + enable + " -> " + ok);
    }
}
