package com.rfid.transpacket;

/** Stand-in for the royalRay UHF library's inventory parameters (vendor library, not available). */
public class ReaderParameter {
    public int ComAddr;
    public int Session;
    public int Interval;
    public int dwellTime;
    public int IvtType;
    public int WordPtr;
    public int ScanTime;
    public int Length;
    public int Profile;
    public int QValue;
    public int Memory;
    public int Power;
    public int Target;
    public int TxoffTime;
    public int Antenna;
    public String Password = "00000000";
    public byte MaskMem;
    public byte MaskLen;
    public byte[] MaskAdr = new byte[2];
    public byte[] MaskData = new byte[96];
}
