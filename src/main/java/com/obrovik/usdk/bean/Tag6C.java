package com.obrovik.usdk.bean;

/** An ISO 18000-6C (EPC Gen2) tag as one inventory reports it. */
public class Tag6C {
    public String epcId;
    public String memId;
    public int rssi;
    public int phase;
    public int antId;
    public int FreqKhz;
    public int PC_Word;
    public int ProType;

    @Override
    public String toString() {
        return "Tag6C{epcId=" + epcId + ", memId=" + memId + ", rssi=" + rssi + ", antId=" + antId + "}";
    }
}
