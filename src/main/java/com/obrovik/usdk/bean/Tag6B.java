package com.obrovik.usdk.bean;

/** An ISO 18000-6B tag: its UID and signal strength. */
public class Tag6B {
    private String uid;
    private int rssi;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }
}
