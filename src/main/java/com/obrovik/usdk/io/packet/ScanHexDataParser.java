/*
 * Turns a stream of hex text into byte packets framed by 0xFF start and end bytes, with 0xDD
 * escaping the byte after it. Each parse call strips 0D0A pairs, decodes the hex, appends it to
 * buffer, then runs a three-state machine over it. The state and the unfinished packet live in
 * fields, so a packet split across two calls is completed by the later call, and one instance
 * holds the framing of one stream.
 */
package com.obrovik.usdk.io.packet;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ScanHexDataParser {
    private static boolean isLog = true;

    /**
     * SEEK_START skips bytes until 0xFF, IN_PACKET collects bytes, and AFTER_DD adds the next byte
     * as data even when it is 0xFF or 0xDD.
     */
    public enum ParseState {SEEK_START, IN_PACKET, AFTER_DD}

    private List<Byte> currentPacket = new ArrayList<>();
    private List<Byte> buffer = new ArrayList<>();
    private ParseState state = ParseState.SEEK_START;

    public List<byte[]> parse(String hexStr) {

        // Every 0x0D 0x0A byte pair is removed before the hex is decoded; "0D0A" is matched on
        // byte boundaries only, so the digits of two other bytes are not taken for it.
        hexStr = hexStr.replaceAll("\\G((?:..)*?)0D0A","$1");

        // 1. 将缓冲区追加新数据（假设hexStr是连续的，实际可能需处理分片边界）
        for (byte b : hexStringToByteArray(hexStr)) {
            buffer.add(b);
        }

        List<byte[]> completePackets = new ArrayList<>();
        int i = 0;

        // Example: bytes FF 01 DD FF 02 FF give one packet 01 FF 02; the escaped FF is kept as
        // data and the last FF ends the packet, after which the next packet needs its own FF
        // start.
        while (i < buffer.size()) {
            Byte currentByteByte = buffer.get(i);
            byte currentByte = currentByteByte.byteValue();
            switch (state) {
                case SEEK_START:
                    // Bytes before the first FF, or between an end FF and the next start FF, are
                    // dropped.
                    if (currentByte == (byte) 0xFF) {
                        state = ParseState.IN_PACKET;
                        currentPacket.clear();
                    }
                    break;

                case IN_PACKET:
                    if (currentByte == (byte) 0xDD) {
                        state = ParseState.AFTER_DD;
                    } else if (currentByte == (byte) 0xFF) {
                        // 结束位：保存当前包并重新寻找起始位
                        completePackets.add(toByteArray(currentPacket));
                        currentPacket.clear();
                        state = ParseState.SEEK_START;
                    } else {
                        currentPacket.add(currentByteByte);
                    }
                    break;

                case AFTER_DD:
                    currentPacket.add(currentByteByte);
                    state = ParseState.IN_PACKET;
                    break;
            }
            i++;
        }

        // 清理已处理的数据（保留未处理的部分）
        if (i > 0) {
            // The loop always runs i up to buffer.size(), so every buffered byte is removed here;
            // unfinished data survives only in currentPacket and state.
            buffer.subList(0, i).clear();
        }

        return completePackets;
    }

    private byte[] toByteArray(List<Byte> list) {
        byte[] bytes = new byte[list.size()];
        for (int i = 0; i < list.size(); i++) {
            bytes[i] = list.get(i);
        }
        return bytes;
    }

    private byte[] hexStringToByteArray(String s) {
        s = s.replaceAll("\\s", "");
        int len = s.length();
        byte[] data = new byte[len / 2];
        // 奇数长度时忽略最后一个字符
        for (int i = 0; i + 1 < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    private static void log(String TAG, String text) {
        if (isLog) {
            Log.e(TAG, text + "");
        }
    }
}
