/*
 * Static power switch for the RFID SDK that tracks the result in isEnable and always returns true.
 */
package com.obrovik.usdk;

import com.obrovik.usdk.util.InitStatus;
import com.obrovik.usdk.util.LogUtils;

public class PowerControls {
    private static final String TAG = "controsl";
    public static boolean isEnable = true;

    public static boolean powerDown() {
        RFIDSDKManager.getInstance().screenOFF();
        isEnable = false;
        LogUtils.v(TAG, "screenOFF()");
        return true;
    }

    public static boolean powerUp() {
        // Powering up only reconnects after init set the UART status and before release cleared
        // it; otherwise nothing changes.
        if (InitStatus.getInitUARTStatus()) {
            RFIDSDKManager.getInstance().screenOn();
            isEnable = true;
            LogUtils.v(TAG, "screenOn");
        }
        return true;
    }
}
