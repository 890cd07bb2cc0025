/*
 * Builds outgoing command frames as uppercase hex strings, plus length-prefixed argument blocks.
 * Each public to* method picks a builder: packet and packetFlag put a fixed 20-digit prefix before
 * the command text and argument, while packet02 starts from the argument alone. All three compute
 * length and CRC over that data, pass both through ByteUtils.littleEnd4, fill a ToPacket and join
 * its fields in getPacketsCMD.
 */
package com.obrovik.usdk.io.packet;

import android.text.TextUtils;
import android.util.Log;

import com.obrovik.sq91.CRCUtils;
import com.obrovik.usdk.util.LogUtils;
import com.obrovik.usdk.util.UBXLog;

public class SendToPacket {
    private static final String TAG = SendToPacket.class.getSimpleName();

    /**
     * Writes two uppercase hex digits per byte; formatting a Byte with %02X uses its unsigned
     * value, so -1 prints as FF.
     */
    private static String bytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    private static String getPacketsCMD(ToPacket packet) {

        // Fields are joined with no separators, so each one must already be hex of its fixed width
        // for the receiver to split the frame.
        String buffer = packet.mark + packet.version + packet.uuid + packet.type + packet.operate + packet.flag + packet.crc + packet.length + packet.data;
        return buffer;
    }

    /**
     * Encodes each part as one length byte followed by its bytes: a part that
     * ByteUtils.hexStr2Bytes turns into the 2 bytes A1 B2 becomes 02A1B2, and an empty or null
     * part becomes a lone 00. A part over 255 bytes throws, since its length would not fit in the
     * two-digit prefix.
     */
    public static String pack(String[] parts) {

        StringBuilder result = new StringBuilder();
        for (String part : parts) {

            if (TextUtils.isEmpty(part)) {
                result.append("00"); // 空字符串固定00
                continue;
            }

            byte[] bytes = ByteUtils.hexStr2Bytes(part);
            int length = bytes.length;
            if (length > 255) {
                throw new IllegalArgumentException("Part exceeds maximum length of 255 bytes: " + part);
            }

            // 长度占一个字节，数据字节保持原始顺序
            String lengthHex = String.format("%02X", length);
            String dataHex = bytesToHex(bytes);

            result.append(lengthHex).append(dataHex);
        }

        Log.e("TAG", "parts : " + result.toString());
        return result.toString();
    }

    private static String packet(String operate, String cmd, String arg) {

        String data = "";
        if (TextUtils.isEmpty(cmd)) {
            // The command text is hex-encoded from cmd.getBytes(), which uses the platform default
            // charset, and placed between the fixed prefix and arg; arg is appended as given.
            data = "00000000000000000101" + arg;
        } else {
            String cmdParameter = ByteUtils.bytes2HexStr(cmd.getBytes());
            data = "00000000000000000101" + cmdParameter + arg;
        }

        // Length and CRC cover data only, not the header fields set below.
        String len = EncryptUtils.getLen(data);
        String length = ByteUtils.littleEnd4(len);
        String crc = CRCUtils.getCrc(data);
        String crc32 = ByteUtils.littleEnd4(crc);
        ToPacket packet = new ToPacket();

        packet.mark = "11";
        packet.version = "01";
        packet.uuid = "00000000";
        packet.type = "01";
        packet.operate = operate;
        packet.flag = EnumType.ToFlag.TO_FLAG_ACK;
        packet.crc = crc32;
        packet.length = length;
        packet.data = data;

        String cmdPacket = getPacketsCMD(packet);
        LogUtils.v(TAG, "packet()  cmd : " + cmd + "   arg : " + arg + "   cmd : " + cmdPacket);
        UBXLog.print("packet()  cmd : " + cmd + "   arg : " + arg + "   cmd : " + cmdPacket);
        return cmdPacket;
    }

    /**
     * Unlike packet, no fixed prefix is added and type is 00; when cmd is empty or null the data
     * is arg alone, and nothing is logged.
     */
    private static String packet02(String operate, String cmd, String arg) {
        String data = "";
        if (!TextUtils.isEmpty(cmd)) {
            String cmdParameter = ByteUtils.bytes2HexStr(cmd.getBytes());
            data = cmdParameter + arg;
        } else {
            data = arg;
        }

        String len = EncryptUtils.getLen(data);
        String length = ByteUtils.littleEnd4(len);
        String crc = CRCUtils.getCrc(data);
        String crc32 = ByteUtils.littleEnd4(crc);

        ToPacket packet = new ToPacket();
        packet.mark = "11";
        packet.version = "01";
        packet.uuid = "00000000";
        packet.type = "00";
        packet.operate = operate;
        packet.flag = EnumType.ToFlag.TO_FLAG_ACK;
        packet.crc = crc32;
        packet.length = length;
        packet.data = data;

        String cmdPacket = getPacketsCMD(packet);

        return cmdPacket;
    }

    /**
     * Same frame as packet except that the flag field is the caller's flag instead of TO_FLAG_ACK.
     */
    private static String packetFlag(String operate, String cmd, String arg, String flag) {

        String data = "";
        if (TextUtils.isEmpty(cmd)) {
            data = "00000000000000000101" + arg;
        } else {
            String cmdParameter = ByteUtils.bytes2HexStr(cmd.getBytes());
            data = "00000000000000000101" + cmdParameter + arg;
        }

        String len = EncryptUtils.getLen(data);
        String length = ByteUtils.littleEnd4(len);
        String crc = CRCUtils.getCrc(data);
        String crc32 = ByteUtils.littleEnd4(crc);
        ToPacket packet = new ToPacket();
        packet.mark = "11";
        packet.version = "01";
        packet.uuid = "00000000";
        packet.type = "01";
        packet.operate = operate;
        packet.flag = flag;
        packet.crc = crc32;
        packet.length = length;
        packet.data = data;

        String cmdPacket = getPacketsCMD(packet);
        LogUtils.v(TAG, "packet()  cmd : " + cmd + "   arg : " + arg + "   cmd : " + cmdPacket);
        UBXLog.print("packet()  cmd : " + cmd + "   arg : " + arg + "   cmd : " + cmdPacket);
        return cmdPacket;
    }


    public static String toCMD(String cmd) {
        return packet(EnumType.ToOperate.TO_OP_CMD, cmd, "");
    }

    public static String toCMDAndArg(String cmd, String arg) {
        return packet(EnumType.ToOperate.TO_OP_CMD, cmd, arg);
    }

    /**
     * Here cmd becomes the operate field rather than data, and the data is arg alone, built by
     * packet02.
     */
    public static String toCMDUpgrades(String cmd, String arg) {
        return packet02(cmd, "", arg);
    }

    public static String toCMDFlag(String cmd, String flag) {
        return packetFlag(EnumType.ToOperate.TO_OP_CMD, cmd, "", flag);
    }


}
