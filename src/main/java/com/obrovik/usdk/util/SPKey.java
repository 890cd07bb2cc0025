/*
 * Collects public static string constants used as keys for stored settings. A general group covers
 * power, address, country, band, session, target, password, RSSI, profile, Q value and inventory
 * memory-bank options. A parallel group with the GRIP_ prefix covers the same kinds of settings,
 * plus scan time, interval, dwell time and read pointer/length. The fields are not final, so any
 * code can reassign them at runtime.
 */
package com.obrovik.usdk.util;

public class SPKey {

    public static String KEY_MAX_POWER = "MAX_POWER";
    public static String KEY_ADDRESS = "address";
    public static String KEY_CNTY = "CNTY";
    public static String KEY_BAND = "BAND";
    public static String KEY_IS_DBM = "KEY_IS_DBM";

    /**
     * The values are short codes rather than the field names, and changing one changes the key
     * under which that setting is stored and read.
     */
    public static String SESSION = "SS";
    public static String POWER = "POWER";
    public static String PASSWORD = "PW";
    public static String TARGET = "TG";
    public static String INVENTORY_SCENE_MODE = "INVENTORY_MODE";
    public static String RSSI = "rssi";
    public static String Profile = "Pf";
    public static String QValue = "QV";

    public static String INVENTORY_MEM_BANK = "INVENTORY_MEM_BANK";
    public static String INVENTORY_MEM_BANK_STARTADDRESS = "INVENTORY_MEM_BANK_STARTADDRESS";
    public static String INVENTORY_MEM_BANK_LENGTH = "INVENTORY_MEM_BANK_LENGTH";


    public static String GRIP_SESSION = "GRIP_SS";
    public static String GRIP_POWER = "GRIP_POWER";
    /**
     * Unlike its neighbours, this value is an eight-digit string rather than a GRIP_-prefixed
     * name.
     */
    public static String GRIP_Password = "00000000";
    public static String GRIP_TARGET = "GRIP_TG";
    public static String GRIP_IvtType = "GRIP_IvtType";
    public static String GRIP_RSSI = "GRIP_rssi";
    public static String GRIP_Profile = "GRIP_Pf";
    public static String GRIP_QValue = "GRIP_QV";
    public static String GRIP_Memory = "GRIP_Memory";
    public static String GRIP_WordPtr = "GRIP_WordPtr";
    public static String GRIP_Length = "GRIP_Length";
    public static String GRIP_ScanTime = "GRIP_ScanTime";
    public static String GRIP_Interval = "GRIP_Interval";
    public static String GRIP_dwellTime = "GRIP_dwellTime";

    /**
     * These keys carry the general inventory memory-bank and scene keys over into the GRIP_ group,
     * keeping them apart from the GRIP_Memory, GRIP_WordPtr and GRIP_Length keys above.
     */
    public static String GRIP_INVENTORY_MEM_BANK = "GRIP_INVENTORY_MEM_BANK";
    public static String GRIP_INVENTORY_MEM_BANK_STARTADDRESS = "GRIP_INVENTORY_MEM_BANK_STARTADDRESS";
    public static String GRIP_INVENTORY_MEM_BANK_LENGTH = "GRIP_INVENTORY_MEM_BANK_LENGTH";
    public static String GRIP_INVENTORY_SCENE_MODE = "GRIP_INVENTORY_SCENE_MODE";

}
