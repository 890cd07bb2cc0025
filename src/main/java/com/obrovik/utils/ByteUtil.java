package com.obrovik.utils;

import com.obrovik.usdk.io.packet.ByteUtils;

/** Hex helpers of the royalRay path. */
public class ByteUtil {

    public static byte[] hexString2Bytes(String hex) {
        return ByteUtils.hexStr2Bytes(hex);
    }

    public static String bytes2HexString(byte[] bytes) {
        return ByteUtils.bytes2HexStr(bytes);
    }
}
