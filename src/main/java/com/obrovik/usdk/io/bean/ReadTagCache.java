package com.obrovik.usdk.io.bean;

/** One tag parsed from a tag frame: EPC (hex), the data read with it (hex) and the raw RSSI. */
public class ReadTagCache {
    public String epc;
    public String data;
    public int rssi;
}
