package com.obrovik.usdk.io.packet;

import java.util.Locale;

/** Hex and byte-order helpers of the grip protocol. Hex output is uppercase. */
public class ByteUtils {

    /** "0A1b" gives {0x0A, 0x1B}; an odd trailing digit is ignored. */
    public static byte[] hexStr2Bytes(String hex) {
        if (hex == null) {
            return new byte[0];
        }
        int len = hex.length() / 2;
        byte[] out = new byte[len];
        for (int i = 0; i < len; i++) {
            out[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return out;
    }

    public static String bytes2HexStr(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /** Reverses the byte order of a 4-byte hex value: "00001a2b" gives "2b1a0000". */
    public static String littleEnd4(String hex) {
        return reverseBytes(hex, 8);
    }

    /** Reverses the byte order of an 8-byte hex value. */
    public static String littleEnd8(String hex) {
        return reverseBytes(hex, 16);
    }

    private static String reverseBytes(String hex, int digits) {
        StringBuilder padded = new StringBuilder();
        for (int i = hex.length(); i < digits; i++) {
            padded.append('0');
        }
        padded.append(hex);
        String h = padded.toString();
        StringBuilder sb = new StringBuilder(h.length());
        for (int i = h.length() - 2; i >= 0; i -= 2) {
            sb.append(h, i, i + 2);
        }
        return sb.toString();
    }

    /** The hex of the text's ASCII (UTF-8) bytes: "OK" gives "4F4B". */
    public static String stringToHex(String text) {
        if (text == null) {
            return "";
        }
        return bytes2HexStr(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    public static byte[] subBytes(byte[] src, int begin, int count) {
        byte[] out = new byte[count];
        System.arraycopy(src, begin, out, 0, count);
        return out;
    }

    /** The bytes as a MAC address: {0xE8, 0xCA, 0, 1} gives "E8:CA:00:01". */
    public static String toHexStringGetMac(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            if (sb.length() > 0) {
                sb.append(':');
            }
            sb.append(String.format(Locale.ROOT, "%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
