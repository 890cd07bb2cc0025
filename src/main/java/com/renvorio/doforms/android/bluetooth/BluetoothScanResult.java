package com.renvorio.doforms.android.bluetooth;

import java.nio.charset.StandardCharsets;

/**
 * Reads ParseFields out of a BLE advertisement's service data. byteOrder (ParsingInfo's) is the
 * order of the bytes inside a multi-byte field; BluetoothWidget sets it before each payload.
 */
public final class BluetoothScanResult {
    public static String byteOrder = "big endian";

    private BluetoothScanResult() {
    }

    public static String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        if (bytes != null) {
            for (byte b : bytes) {
                sb.append(String.format("%02X", b & 0xff));
            }
        }
        return sb.toString();
    }

    /** Reverses the array in place. */
    public static void reverse(byte[] bytes) {
        for (int i = 0, j = bytes.length - 1; i < j; i++, j--) {
            byte b = bytes[i];
            bytes[i] = bytes[j];
            bytes[j] = b;
        }
    }

    /** The field's value, or null when it lies outside the payload. */
    public static Object parseDataInBytes(byte[] data, ParseField field) {
        if (field.start < 0 || field.length <= 0 || field.start + field.length > data.length) {
            return null;
        }
        byte[] part = new byte[field.length];
        System.arraycopy(data, field.start, part, 0, field.length);
        if ("text".equals(field.type)) {
            return new String(part, StandardCharsets.UTF_8).trim();
        }
        if ("hex".equals(field.type)) {
            return bytesToHexString(part);
        }
        if ("little endian".equals(byteOrder)) {
            reverse(part);
        }
        long value = 0;
        for (byte b : part) {
            value = (value << 8) | (b & 0xff);
        }
        if ("float".equals(field.type) && field.length == 4) {
            return Float.intBitsToFloat((int) value);
        }
        if ("signed".equals(field.type) && field.length < 8) {
            int bits = field.length * 8;
            value = (value << (64 - bits)) >> (64 - bits);
        }
        return value;
    }

    /** The unsigned value of length bits from bit start (bit 0 = the first byte's highest bit). */
    public static Object parseDataInBits(byte[] data, ParseField field) {
        if (field.start < 0 || field.length <= 0 || field.length > 63 || field.start + field.length > data.length * 8) {
            return null;
        }
        long value = 0;
        for (int bit = field.start; bit < field.start + field.length; bit++) {
            int b = (data[bit / 8] >> (7 - bit % 8)) & 1;
            value = (value << 1) | b;
        }
        if ("signed".equals(field.type) && field.length > 1) {
            value = (value << (64 - field.length)) >> (64 - field.length);
        }
        return value;
    }
}
