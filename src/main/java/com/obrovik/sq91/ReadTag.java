package com.obrovik.sq91;

/** One tag of a tag frame: EPC (hex), the data read with it (hex) and the raw RSSI. */
public class ReadTag {
    public String epc;
    public String data;
    public int rssi;
}
