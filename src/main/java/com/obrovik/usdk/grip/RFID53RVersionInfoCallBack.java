package com.obrovik.usdk.grip;

/** The module version of the 53R grip. */
public interface RFID53RVersionInfoCallBack {
    void onVersionInfo(String version);
}
