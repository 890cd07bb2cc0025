package com.obrovik.usdk.rfid;

import com.rfid.transpacket.ReaderHelp;

/** The royalRay module: its library and what it reported about itself at connect. */
public class Reader {
    public static ReaderHelp RRlib = new ReaderHelp();
    public static int mReaderType = -1;
    public static double mfirmare = 0.0D;
    public static String mfirmareString = "";
    public static int EX10ChipType = -1;
    public static String EX10ChipFirmware = "";
}
