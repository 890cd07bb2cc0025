/*
 * Converts between byte arrays, hexadecimal text and ASCII text, and derives a tag PC value from
 * an EPC hex string. The static methods work on raw bytes and hex, while the instance methods
 * handle ASCII, with hexToASCII decoding digits through charToInt. Errors mostly lead to null, an
 * empty string or a partly filled array instead of an exception.
 */
package com.obrovik.usdk.util;

public class ConvertUtils {

    /**
     * byte to hex string conversion
     */
    public static String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder();
        for (byte b : src) {
            // Masking with 0xFF turns negative bytes into 0–255, and the added zero keeps two
            // digits per byte. For example, {0x0A, (byte)0xFF} gives "0AFF".
            int v = b & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString().toUpperCase();
    }

    public static String bytesToHexString(byte[] src, int offset, int length) {
        StringBuilder stringBuilder = new StringBuilder("");
        if (src == null || src.length <= 0) {
            return null;
        }
        try {
            // The loop runs from offset up to, but not including, length, so length acts as an end
            // index. An out-of-range index is caught and returns null.
            for (int i = offset; i < length; i++) {
                int v = src[i] & 0xFF;
                String hv = Integer.toHexString(v);
                if (hv.length() < 2) {
                    stringBuilder.append(0);
                }
                stringBuilder.append(hv);
            }
            return stringBuilder.toString().toUpperCase();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * hex string to byte conversion
     */
    public static byte[] hexStringToBytes(String s) {
        if (s == null) {
            return null;
        }

        String tmp = s.toLowerCase();
        byte[] cmd = new byte[tmp.length() >> 1];
        int len = 0;
        for (int i = 0; i < tmp.length(); i++) {
            // len steps through characters two at a time while i counts bytes, so this return ends
            // the loop once every character is used. For "1a2b" that happens after two bytes.
            if (len > tmp.length() - 1) {
                return cmd;
            }
            // The first digit of the pair goes into the high nibble and the second is ORed into
            // the low one, so "1a" gives 0x1A.
            cmd[i] = (byte) (((byte) (Character.digit(tmp.charAt(len), 16) & 0xFF)) << 4);
            len++;
            cmd[i] |= (byte) (Character.digit(tmp.charAt(len), 16) & 0xFF);
            len++;
        }
        return cmd;
    }

    private static byte charToByte(char c) {
        return (byte) "0123456789ABCDEF".indexOf(c);
    }

    /**
     * Accepts both upper- and lower-case hex digits and returns -1 for anything else.
     */
    private int charToInt(char c) {
        int i = "0123456789ABCDEF".indexOf(String.valueOf(c));
        if (i < 0) {
            i = "0123456789abcdef".indexOf(String.valueOf(c));
        }
        return i;
    }

    public static String getPC(String epc) {
        // Four hex characters make one 16-bit word, and the word count is shifted into the top
        // five bits of the 16-bit PC value. A 24-character EPC gives 6 << 11 = 0x3000, or "3000".
        // A 4-character EPC gives "800", which is padded to "0800".
        int i = epc.length() / 4;
        int pc = i << 11;
        String res = Integer.toHexString(pc);
        if (res.length() == 3) {
            res = "0" + res;
        }
        return res;
    }

    public String asciiToHex(String asciiValue) {
        try {
            // Each char is cast to a byte, keeping its low 8 bits, so "AB" becomes "4142".
            byte[] bytes = new byte[asciiValue.length()];
            for (int i = 0; i < asciiValue.length(); i++) {
                bytes[i] = (byte) asciiValue.charAt(i);
            }
            return bytes2HexString(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public String bytes2HexString(byte[] b) {
        StringBuilder stringBuilder = new StringBuilder();
        for (byte value : b) {
            int v = value & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() == 1) {
                stringBuilder.append("0").append(hv);
            } else {
                stringBuilder.append(hv);
            }
        }
        return stringBuilder.toString().toUpperCase();
    }

    public String hexToASCII(String hexValue) {
        try {
            StringBuilder output = new StringBuilder();
            if (hexValue == null || (hexValue != null && hexValue.equals(""))) {
                return "";
            }
            // Digits are taken in pairs, so "41" gives 4 * 16 + 1 = 65, which is 'A'. An
            // odd-length input makes substring throw, which is caught and yields an empty string.
            for (int i = 0; i < hexValue.length(); i += 2) {
                String str = hexValue.substring(i, i + 2);
                output.append((char) (charToInt(str.charAt(0)) * 16 + charToInt(str
                        .charAt(1))));
            }
            return output.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public byte[] stringToByteArray(String s) {
        // Expects hex tokens separated by single spaces, such as "0A FF"; "FF" parses to 255 and
        // casts to -1. Parsing stops at the first bad token, leaving the later entries 0.
        String[] dtaStr = s.split(" ");
        byte[] dta = new byte[dtaStr.length];
        try {
            int i = 0;
            for (String str : dtaStr) {
                byte temp = (byte) Integer.parseInt(str, 16);
                dta[i] = temp;
                i++;
            }
        } catch (NumberFormatException ignored) {

        }
        return dta;
    }
}
