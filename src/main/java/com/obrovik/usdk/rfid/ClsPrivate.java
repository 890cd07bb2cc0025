/*
 * Static pass-through getters and setters for three reader timing settings (dwell time, inventory
 * scan time and scan interval), each forwarding to the RFID manager held by the RFIDSDKManager
 * singleton. Every method first asks isInitRFID whether a connected manager exists and returns -2
 * if not. It returns -3 if the manager reference is null, and otherwise returns whatever the
 * manager call returns.
 */
package com.obrovik.usdk.rfid;

import com.obrovik.usdk.RFIDSDKManager;

public class ClsPrivate {

    /**
     * The returned value is the manager's own result; only -2 and -3 are produced here.
     */
    public static int getDwellTime() {
        if (!isInitRFID()) {
            return -2;
        }
        if (RFIDSDKManager.getInstance().getRfidManager() != null) {
            return RFIDSDKManager.getInstance().getRfidManager().getDwellTime();
        } else {
            return -3;
        }
    }

    public static int getInventoryWithScanTime() {
        if (!isInitRFID()) {
            return -2;
        }
        if (RFIDSDKManager.getInstance().getRfidManager() != null) {
            return RFIDSDKManager.getInstance().getRfidManager().getInventoryWithScanTime();
        } else {
            return -3;
        }
    }

    public static int getScanInterval() {
        if (!isInitRFID()) {
            return -2;
        }
        if (RFIDSDKManager.getInstance().getRfidManager() != null) {
            // Only the scan-interval pair wraps the manager call: any thrown error, not just a
            // null pointer, is printed and mapped to -3 instead of reaching the caller.
            try {
                return RFIDSDKManager.getInstance().getRfidManager().getScanInterval();
            } catch (NullPointerException e) {
                e.printStackTrace();
                return -3;
            } catch (Throwable e) {
                e.printStackTrace();
                return -3;
            }
        } else {
            return -3;
        }
    }

    /**
     * Reports false rather than throwing when the manager is missing: a null manager makes the
     * isConnected call throw, the exception is caught and printed, and ret stays false, so every
     * public method returns -2.
     */
    private static boolean isInitRFID() {
        boolean ret = false;
        try {
            ret = RFIDSDKManager.getInstance().getRfidManager().isConnected();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (ret) {
            return true;
        }
        return false;
    }

    /**
     * The argument is passed on unchanged; no range check is done at this level, so validation, if
     * any, is the manager's.
     */
    public static int setDwellTime(int times) {
        if (!isInitRFID()) {
            return -2;
        }
        if (RFIDSDKManager.getInstance().getRfidManager() != null) {
            return RFIDSDKManager.getInstance().getRfidManager().setDwellTime(times);
        } else {
            return -3;
        }
    }

    public static int setInventoryWithScanTime(int timoutMs) {
        if (!isInitRFID()) {
            return -2;
        }
        if (RFIDSDKManager.getInstance().getRfidManager() != null) {
            return RFIDSDKManager.getInstance().getRfidManager().setInventoryWithScanTime(timoutMs);
        } else {
            return -3;
        }
    }

    public static int setScanInterval(int intervals) {
        if (!isInitRFID()) {
            return -2;
        }
        if (RFIDSDKManager.getInstance().getRfidManager() != null) {
            try {
                return RFIDSDKManager.getInstance().getRfidManager().setScanInterval(intervals);
            } catch (NullPointerException e) {
                e.printStackTrace();
                return -3;
            } catch (Throwable e) {
                e.printStackTrace();
                return -3;
            }
        } else {
            return -3;
        }
    }
}
