package com.rfid.transpacket;

/** Stand-in for the royalRay UHF library's inventory mask (vendor library, not available). */
public class MaskClass {
    public byte MaskMem;
    public byte[] MaskAdr = new byte[2];
    public byte MaskLen;
    public byte[] MaskData = new byte[96];
}
