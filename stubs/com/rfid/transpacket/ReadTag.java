package com.rfid.transpacket;

/**
 * Stand-in for the royalRay UHF library's tag record (vendor library, not available): one tag as
 * the reader reports it. rssi is the raw byte.
 */
public class ReadTag {
    public String epcId;
    public String memId;
    public String User;
    public int rssi;
    public int phase;
    public int antId;
    public int FreqKhz;
    public int PC_Word;
    public int ProType;
}
