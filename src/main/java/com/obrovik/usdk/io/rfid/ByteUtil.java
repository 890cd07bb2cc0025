package com.obrovik.usdk.io.rfid;

import com.obrovik.usdk.io.packet.ByteUtils;

/** Hex helpers of the UProtocol reader. Hex output is uppercase. */
public class ByteUtil {

    public static String bytes2HexString(byte[] bytes) {
        return ByteUtils.bytes2HexStr(bytes);
    }

    /** Null or empty text gives an empty array. */
    public static byte[] hexStringToBytes(String hex) {
        if (hex == null || hex.isEmpty()) {
            return new byte[0];
        }
        return ByteUtils.hexStr2Bytes(hex.toUpperCase());
    }

    /** Like hexStringToBytes, but an odd length is padded with a trailing 0. */
    public static byte[] hexStringToBytes2(String hex) {
        if (hex != null && hex.length() % 2 != 0) {
            hex = hex + "0";
        }
        return hexStringToBytes(hex);
    }

    /** The hex of the text's ASCII bytes: "OK" gives "4F4B". */
    public static String str2HexStr(String text) {
        return ByteUtils.stringToHex(text);
    }
}
