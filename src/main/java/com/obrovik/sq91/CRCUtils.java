/*
 * Computes CRC-32 checksums. getCrc decodes a hex string to bytes and runs java.util.zip.CRC32
 * over them. The private calc methods instead look bytes up in a 256-entry table for the reflected
 * polynomial 0xedb88320. That table is built lazily, so each calc method calls initCrc32 before
 * its loop.
 */
package com.obrovik.sq91;

import com.obrovik.usdk.io.packet.ByteUtils;
import com.obvovan.ptouch.sdk.printdemo.SharedHelpers;

import java.util.zip.CRC32;

public class CRCUtils {
    private static final String TAG = "CRCUtils";
    private static boolean initCrc = false;
    /**
     * Entry i holds the CRC register after shifting byte value i through eight steps; it is filled
     * once by initCrc32.
     */
    private static final int[] tableCrc32 = new int[256];

    public CRCUtils() {
    }

    /**
     * 计算crc32
     */
    private static int calcCrc32(byte[] chars, int length) {
        int crc32 = -1;
        int i = 0;

        initCrc32();

        for (i = 0; i < length; i++) {
            SharedHelpers.logInfoValueFirst(i, "i == ", TAG);
            crc32 = crc32 >>> 8 ^ tableCrc32[(chars[i] ^ crc32) & 0xFF];
        }

        // The register starts at -1 and is complemented at the end; calcCrc32Subsection does
        // neither, so its caller supplies and finishes the running register.
        return ~crc32;
    }

    /**
     * 计算CRC32, 从上一段的结果继续计算
     *
     * @param lastCrc32 上一段的crc32值
     */
    private static int calcCrc32Subsection(int lastCrc32, byte[] chars, int length) {
        initCrc32();

        for (int i = 0; i < length; i++) {
            lastCrc32 = lastCrc32 >>> 8 ^ tableCrc32[(chars[i] ^ lastCrc32) & 0xFF];
        }

        return lastCrc32;
    }

    public static String getCrc(String crc) {
            CRC32 crc32 = new CRC32();
            crc32.update(ByteUtils.hexStr2Bytes(crc));
            // %08x pads to eight lowercase hex digits, so a value of 0x1a2b becomes "00001a2b".
            return String.format("%08x", crc32.getValue());
    }

    /**
     * 初始化CRC32
     * CRC32多项式：0x04c11db7
     * 反向：0xedb88320
     */
    private static void initCrc32() {
        // initCrc keeps the table from being rebuilt on every call.
        if (initCrc == false) {
            int crc = 0;
            for (int i = 0; i < 256; i++) {
                crc = i;
                for (int j = 0; j < 8; j++) {
                    if ((crc & 1) != 0) {
                        crc = crc >>> 1 ^ 0xedb88320;
                    } else {
                        crc = crc >>> 1;
                    }
                }
                tableCrc32[i] = crc;   //先低位，再高位
            }
            initCrc = true;
        }
    }
}
