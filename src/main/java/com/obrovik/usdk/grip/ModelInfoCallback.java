package com.obrovik.usdk.grip;

/** Module information and status as the grip reports them. */
public interface ModelInfoCallback {
    void onInfo(int type, String firmware, int power);

    void onModuleStatus(int status);
}
