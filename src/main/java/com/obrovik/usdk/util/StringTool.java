package com.obrovik.usdk.util;

import com.obrovik.usdk.io.packet.ByteUtils;

/** Text helpers of the royalRay path. */
public class StringTool {

    /** The bytes from offset, count of them, as hex separated by spaces ("0A 1B"). */
    public static String byteArrayToString(byte[] bytes, int offset, int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = offset; i < offset + count && i < bytes.length; i++) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02X", bytes[i] & 0xFF));
        }
        return sb.toString();
    }

    /** The bytes as uppercase hex without separators. */
    public static String bytes2HexString(byte[] bytes) {
        return ByteUtils.bytes2HexStr(bytes);
    }

    /** A hex number as an int: "1A" gives 26. */
    public static int hexStringToAlgorism(String hex) {
        return Integer.parseInt(hex.trim(), 16);
    }

    /** A decimal number rounded to two decimals; text that is no number gives 0. */
    public static double stringToDouble2(String text) {
        try {
            return new java.math.BigDecimal(text.trim()).setScale(2, java.math.RoundingMode.HALF_UP).doubleValue();
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
