package com.obrovik.usdk.parameters;

import com.obrovik.usdk.bean.enums.SESSION;
import com.obrovik.usdk.bean.enums.Target;

/** The inventory parameters the grip (UProtocol) module starts with, and is reset to. */
public final class DefParameterProt {
    public static final int Session_Def = SESSION.S1;
    public static final int Target_Def = Target.TARGET_AB;
    public static final int QValue_Def = 6;
    public static final int Power_Def = 30;
    /** Tags weaker than this (raw units) are dropped; 0 keeps all. */
    public static final int RSSI_Def = 0;
    public static final int Profile_Def = 0;
    /** 0: EPC only; other values also read the memory bank below. */
    public static final int IvtType_Def = 0;
    public static final int Memory_Def = 2;
    public static final int WordPtr_Def = 0;
    public static final int Length_Def = 6;
    public static final int ScanTime_Def = 20;
    public static final int Interval_Def = 0;
    public static final int dwellTime_Def = 50;
    public static final String Password_Def = "00000000";

    private DefParameterProt() {
    }
}
