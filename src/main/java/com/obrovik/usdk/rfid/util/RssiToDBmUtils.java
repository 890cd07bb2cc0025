package com.obrovik.usdk.rfid.util;

/** Converts the module's raw RSSI byte to dBm. */
public class RssiToDBmUtils {

    /**
     * Raw values above 127 are the signed dBm byte (0xC8 gives -56); smaller values are the
     * magnitude of a negative dBm (60 gives -60).
     */
    public static int dBmConver(int rssi) {
        int raw = rssi & 0xFF;
        return raw > 127 ? raw - 256 : -raw;
    }
}
