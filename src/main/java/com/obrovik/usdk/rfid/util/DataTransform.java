/*
 * Converts between text and hex. convertToHexFormat encodes a decimal digit string as uppercase
 * hex: a one-byte length prefix followed by the ASCII code of each character. hexStringToBytes and
 * hexStringToBytes2 parse hex text into bytes, two characters per byte. The methods share no state
 * and need no call order. The two parsers differ in how they treat letter case, odd lengths and
 * failures.
 */
package com.obrovik.usdk.rfid.util;

import android.device.StringHelpers;

/**
 * Class for transfrom functions.
 *
 *
 */
public class DataTransform {

    /**
     * Example: "123" has length 3, which gives "03", and '1', '2', '3' give "31", "32", "33", so
     * the result is "03313233". Empty input fails the digit check and is rejected.
     */
    public static String convertToHexFormat(String param){
        // 校验输入是否为纯数字字符串
        if (!param.matches("\\d+")) {
            throw new IllegalArgumentException("输入必须为纯数字字符串");
        }

        // 获取原始字符串长度
        int length = param.length();

        // 限制最大长度不超过255（否则长度字段无法用一个字节表示）
        if (length > 255) {
            throw new IllegalArgumentException("输入长度超过255限制");
        }

        // 将长度转换为两位十六进制（不足两位补零，如 0x05 → "05"）
        String hexLength = String.format("%02X", length);

        // 将每个字符转换为ASCII十六进制并拼接
        StringBuilder asciiHex = new StringBuilder();
        for (char c : param.toCharArray()) {
            asciiHex.append(String.format("%02X", (int) c)); // 强制转为ASCII
        }

        // 拼接长度字段和数据字段
        return StringHelpers.newBuilder(hexLength)
                .append(asciiHex.toString()).toString();
    }

    /**
     * Returns the position of c in the uppercase hex alphabet, so 'A' gives 10 and any other
     * character, lowercase included, gives -1; the caller uppercases its input first.
     */
    private static byte charToByte(char c) {
        return (byte) "0123456789ABCDEF".indexOf(c);
    }

    public static byte[] hexStringToBytes(String hexString) {

        byte[] buffer =null;
        try {
            hexString = hexString.toLowerCase();
            buffer = new byte[hexString.length() >> 1];
            // i indexes output bytes and j input characters, two per byte. With an odd length the
            // read at j + 1 throws, the exception is caught, and the partly filled buffer is
            // returned.
            for (int i = 0, j = 0; i < hexString.length(); i++) {
                if (j > hexString.length() - 1) {
                    return buffer;
                }
                byte tmp = (byte) Character.digit(hexString.charAt(j), 16);
                tmp = (byte) (tmp << 4);
                byte b = (byte) Character.digit(hexString.charAt(j + 1), 16);
                b = (byte) (b & 0xff);
                tmp = (byte) (tmp | b);
                buffer[i] = tmp;
                j= j +2;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return buffer;
    }

    public static byte[] hexStringToBytes2(String hexString) {
        try {
            if (hexString == null || hexString.equals("")) {
                return null;
            }
            hexString = hexString.toUpperCase();
            int length = hexString.length() / 2;
            char[] hexChars = hexString.toCharArray();
            byte[] d = new byte[length];
            for (int i = 0; i < length; i++) {
                int pos = i * 2;
                // Shifts the high nibble left four bits and ORs in the low one, so "0F" gives
                // 0x0F. A trailing odd character is dropped because the length is halved downward.
                d[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
            }
            return d;
        } catch (Exception e) {

        }
        return null;
    }
}
