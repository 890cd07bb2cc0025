package com.obrovik.usdk.grip;

/** Module status and battery of the 53R grip. */
public interface RFID53RStatusCallBack {
    void onModuleStatus(int status);

    void onReadBatteryInfo(int level, boolean charging);
}
