package com.obrovik.usdk.bean;

/** Inventory parameters of the UHF module, mirrored field by field to the module's own structure. */
public class RfidParameter {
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
    public int Rssi;
    public int Target;
    public int TxoffTime;
    public int Antenna;
    public String Password = "00000000";
    public byte MaskMem;
    public byte MaskLen;
    public byte[] MaskAdr = new byte[2];
    public byte[] MaskData = new byte[96];
}
