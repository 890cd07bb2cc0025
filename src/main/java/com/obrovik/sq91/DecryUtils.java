/*
 * Decodes a hex-string framed protocol that may arrive split across calls. A frame is "11" plus a
 * 34-character header (version, 4-byte id, type, operation code, flag, 4-byte CRC, 4-byte data
 * length) followed by the data. parseProtocolData stores fragments in buffer and partialData and
 * cuts one frame per call through parseDataPacket. toRecvPacket follows a frame across chunks with
 * toPacket, stringBuilder and lenReadContinu. Both paths map operation codes 00 to 03 into a
 * ResultBean, and code 02 payloads go through parseHexData. All state is static and shared by
 * every caller.
 */
package com.obrovik.sq91;

import com.obrovik.usdk.io.packet.ByteUtils;
import com.obrovik.usdk.io.packet.ToPacket;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class DecryUtils {
    private static final String TAG = "DecryUtils";
    /**
     * Hex characters still expected for the frame toRecvPacket is assembling; 0 means none is
     * pending.
     */
    private static long lenReadContinu; //还要读几个长度
    /**
     * Kept between elements and between calls, so a head sub-packet can be completed by a later
     * tail sub-packet.
     */
    private static ReadTag readTag;
    /**
     * Data hex gathered so far for a frame spread over several toRecvPacket chunks.
     */
    private static StringBuilder stringBuilder = new StringBuilder();
    private static ToPacket toPacket = new ToPacket();
    private static StringBuilder buffer = new StringBuilder(); // 缓冲区-用于存储未完成的协议数据
    /**
     * Characters after the last frame cut by parseProtocolData; they are placed in front of the
     * next call's input.
     */
    private static String partialData = ""; // 未处理的残余数据
    /**
     * Sequence number of the most recent head sub-packet; a tail is accepted only if it follows it
     * by exactly one.
     */
    private static int packnum = 0;  //顺序 分包

    /*
    解析一个数据包 返回ProtocolData对象
     */
    private static ProtocolData parseDataPacket(String data) {
        // Scans two characters at a time for "11" while a full 34-character header still fits. It
        // returns the first frame found, or null as soon as that frame's data is incomplete.
        int startIndex = 0;
        while (startIndex + 34 <= data.length()) {
            // 检查开头两个字符
            String identifier = data.substring(startIndex, startIndex + 2);
            if ("11".equals(identifier)) {
                // 解析每个字段
                String protocolVersion = data.substring(startIndex + 2, startIndex + 4);
                String uniqueId = data.substring(startIndex + 4, startIndex + 12);
                String protocolType = data.substring(startIndex + 12, startIndex + 14);
                String operationCode = data.substring(startIndex + 14, startIndex + 16);
                String protocolFlag = data.substring(startIndex + 16, startIndex + 18);
                String crc = data.substring(startIndex + 18, startIndex + 26);
                String dataLengthHex = data.substring(startIndex + 26, startIndex + 34);
                // The length counts bytes of Data, so Data covers twice as many hex characters.
                long declaredLength = Long.parseLong(ByteUtils.littleEnd4(dataLengthHex), 16); // 数据Data的长度

                // 计算数据Data的起始和结束位置
                int dataStartIndex = startIndex + 34;
                // The check is done on the long value before the int cast; with dataStartIndex 34,
                // a length of 5 needs at least 44 characters.
                if (declaredLength > (data.length() - dataStartIndex) / 2) {
                    // 数据不完整，无法解析，返回null
                    return null;
                }
                int dataLength = (int) declaredLength;
                int dataEndIndex = dataStartIndex + dataLength * 2;
                // 确保有足够的字符来构成完整的Data
                if (dataEndIndex <= data.length()) {
                    String dataValue = data.substring(dataStartIndex, dataEndIndex);
                    return new ProtocolData(identifier, protocolVersion, uniqueId, protocolType, operationCode, protocolFlag, crc, dataLength, dataValue);
                } else {
                    // 数据不完整，无法解析，返回null
                    return null;
                }
            }

            // 更新起始索引以检查下一个可能的协议数据段
            startIndex += 2; // 注意：这里假设"11"是标识符的一部分，且每个协议数据段都是独立的

        }
        // 未找到有效的协议数据，返回null
        return null;
    }

    /*
    扫分离的包对象
     */
    public static List<ReadTag> parseHexData(boolean isSingle, String hexData) {
        // Each element is a one-byte length followed by RSSI, Flag, sub-packet marker, sub-packet
        // number and then data. With isSingle only the first element is returned. Otherwise,
        // elements with Flag 01 pair a head ("00", carrying the EPC) with a tail ("01", carrying
        // data). Other elements become a tag at once.
        List<ReadTag> tagtList = new ArrayList<>();

        int index = 0;

        while (index < hexData.length()) {
            // 读取长度字段 (2个字符)
            int length = Integer.parseInt(hexData.substring(index, index + 2), 16);
            // A length byte of "0A" means 10 bytes, so index moves 2 + 20 = 22 characters.
            index = index + 2 + length * 2; // 移动到下一个元素的开始
            // On overrun the tags parsed so far are still returned.
            if (index > hexData.length()) {
                Log.e(TAG, "The data length does not match  ");
                return tagtList;
            }
            // 读取下一个元素 (根据长度字段的值)
            String content1 = hexData.substring(index - length * 2, index); // [RSSI|Flag|DATA]
            // A zero length gives empty content and ends parsing here.
            if (TextUtils.isEmpty(content1)) {
                return tagtList;
            }
            // Content shorter than 8 characters throws inside this block; the exception is logged,
            // and the loop goes on because index has already advanced.
            try {
                int rssi = Integer.parseInt(content1.substring(0, 2), 16); // RSSI
                boolean flag = content1.substring(2, 4).equals("01"); // Flag
                String up_low_packet = content1.substring(4, 6);  //上下包标识
                String up_low_packet_num = content1.substring(6, 8);  //上下包顺序
                if (isSingle) {
                    readTag = new ReadTag();
                    readTag.rssi = rssi;
                    String epc = content1.substring(8); // DATA
                    readTag.epc = epc;
                    tagtList.add(readTag); // 只返回一个标签
                    return tagtList;
                } else {
                    if (flag) { //手持机会判断给出的Flag
                        if (up_low_packet.equals("00")) {
                            readTag = new ReadTag();
                            readTag.rssi = rssi;
                            String epc = content1.substring(8); // DATA
                            readTag.epc = epc;
                            packnum = Integer.parseInt(up_low_packet_num, 16);
                        } else if (up_low_packet.equals("01")) {
                            // A head numbered 03 accepts only tail 04; any other number drops the
                            // pending head.
                            if (Integer.parseInt(up_low_packet_num, 16) - packnum == 1) {
                                if (readTag != null) {
                                    readTag.data = content1.substring(8);
                                    tagtList.add(readTag);
                                }
                            } else {
                                readTag = null;
                            }
                        }
                    } else {
                        readTag = new ReadTag();
                        readTag.rssi = rssi;
                        String epc = content1.substring(8); // DATA
                        readTag.epc = epc;
                        tagtList.add(readTag);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "Exception ： " + e.getMessage());
            }
        }
        return tagtList;
    }

    /**
     * Uses the same length-prefixed framing as parseHexData but returns the raw element contents.
     * A truncated or non-hex length throws IllegalArgumentException instead of returning a partial
     * list.
     */
    public static List<String> parseHexString(String encodedString) {
        List<String> tagList = new ArrayList<>();
        int index = 0;
        int totalLength = encodedString.length();
        while (index < totalLength) {
            // 读取长度字段 (2个字符)
            if (index + 2 > totalLength) {
                throw new IllegalArgumentException("Incomplete length field at index " + index);
            }
            String lengthHex = encodedString.substring(index, index + 2);

            int length;
            try {
                length = Integer.parseInt(lengthHex, 16); // 解析十六进制长度值
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Invalid hex length: " + lengthHex, e);
            }

            // 检查读取数据的长度是否足够
            if (index + 2 + length * 2 > totalLength) {
                throw new IllegalArgumentException("Incomplete data for length " + length + " at index " + (index + 2));
            }
            index = index + 2 + length * 2; // 移动到下一个元素的开始
            String content1 = encodedString.substring(index - length * 2, index); // [RSSI|Flag|DATA]
            tagList.add(content1);
        }
        return tagList;
    }

    /**
     * 协议数据,按协议类型,调用对应的解析方法
     *
     * @param pakets 传过来解析的数据
     */
    public static ResultBean parseProtocolData(boolean isSingle, String pakets) {

        // Leftover from the previous frame must come first so that stream order is kept.
        if (!TextUtils.isEmpty(partialData)) {
            buffer.append(partialData);
            partialData = "";
        }
        buffer.append(pakets);

        // Resynchronises by dropping every byte before the first 0x11. If no such byte exists,
        // index stays 0 and the buffer is kept whole.
        if (!buffer.toString().startsWith("11")) {
            byte[] bytes = ByteUtils.hexStr2Bytes(buffer.toString());
            int index = 0;
            for (int i = 0; i < bytes.length; i++) {
                if (bytes[i] == 0x11) {
                    index = i;
                    break;
                }
            }
            String remaining = buffer.substring(index * 2);
            buffer.setLength(0);
            buffer.append(remaining);
        }

        // If this is null the buffer is left as is, so the next call appends to it and tries
        // again.
        ProtocolData data = parseDataPacket(buffer.toString());
        if (data != null) {
            if (buffer.length() > 0) {
                // With dataLength 5 the frame ends at 44, and anything after character 44 is saved
                // as partialData.
                int nextDataStartIndex = 34 + data.dataLength * 2;  //残余数据的起始位置
                if (nextDataStartIndex > 0) {
                    partialData = buffer.substring(nextDataStartIndex, buffer.length());
                } else {
                    partialData = "";
                }
            }
            // The buffer is emptied here, so the only carry-over is partialData.
            buffer.setLength(0);
            ResultBean bean = new ResultBean();
            bean.type = data.operationCode; // 操作码作为消息类型
            if (data.operationCode.equals("00")) { // 心跳包
                bean.askNone = data.data;
            } else if (data.operationCode.equals("01")) { // 轮询询问
                // 数据根据编码方式进行解码.先转成byte[]类型,再根据byte[]类型转成字符串
                bean.barcode = new String(ByteUtils.hexStr2Bytes(data.data));
            } else if (data.operationCode.equals("02")) { // 轮询EPC
                if (!TextUtils.isEmpty(data.data)) {
                    List<ReadTag> tagList = parseHexData(isSingle, data.data);
                    bean.tagList = tagList;
                    return bean;
                }
                // An EPC frame with empty data yields null rather than an empty bean.
                return null;

            } else if (data.operationCode.equals("03")) { //回复
                String res = data.data;
                if (!TextUtils.isEmpty(res)) {
                    bean.res03 = new String(ByteUtils.hexStr2Bytes(res));
                    bean.res03Hex = res;
                    bean.pakets = pakets;
                    return bean;
                }
                return null;
            }
            return bean;
        } else {
            return null;
        }
    }

    public static synchronized ResultBean toRecvPacket(String pakets) {
        // Uppercasing makes the "11" test and the header substrings independent of the input's
        // case.
        pakets = pakets.toUpperCase(); // 变大写
        // A chunk that is empty or lacks the "11" marker is treated as a continuation of the
        // pending frame.
        if (TextUtils.isEmpty(pakets) || !pakets.startsWith("11")) {
            int packetsLength = pakets.length();
            // If what is still owed fits in this chunk, the whole chunk is appended and the frame
            // is completed.
            if (lenReadContinu > 0 && lenReadContinu <= packetsLength) {
                stringBuilder.append(pakets);
                lenReadContinu = 0;
                // 根据CPS，获取指令对应的长度，crc，比对。
                toPacket.data = stringBuilder.toString();
                String crc = CRCUtils.getCrc(toPacket.data);
                if (!crc.equals(toPacket.crc)) {
                    Log.d(TAG, " crc   calculations are not equal ");
                }
                ResultBean bean = new ResultBean();
                bean.type = toPacket.operate; // 操作码作为消息类型
                if (toPacket.operate.equals("00")) { // 心跳包
                    bean.askNone = toPacket.data;
                } else if (toPacket.operate.equals("01")) { // 轮询询问
                    // 数据根据编码方式进行解码.先转成byte[]类型,再根据byte[]类型转成字符串
                    bean.barcode = new String(ByteUtils.hexStr2Bytes(toPacket.data));
                } else if (toPacket.operate.equals("02")) { // 轮询EPC
                    if (!TextUtils.isEmpty(toPacket.data)) {
                        List<ReadTag> tagList = parseHexData(false, toPacket.data);
                        bean.tagList = tagList;
                        return bean;
                    }
                    return null;

                } else if (toPacket.operate.equals("03")) { //回复
                    String res = toPacket.data;
                    if (!TextUtils.isEmpty(res)) {
                        // For replies, the first 20 hex characters (10 bytes) are skipped before
                        // the rest is decoded as text.
                        if (res.length() > 20) {
                            String dataHex = res.substring(20);
                            bean.res03 = new String(ByteUtils.hexStr2Bytes(dataHex));
                        }
                        return bean;
                    }
                    return null;
                }
                return bean;
            } else {
                // If the chunk is too short to finish the frame, it is appended and the
                // outstanding count reduced by its length.
                if (lenReadContinu > 0) {
                    stringBuilder.append(pakets);
                    lenReadContinu = lenReadContinu - packetsLength;
                }
            }
        } else {
            // A chunk starting with "11" always begins a new frame and discards any pending one.
            lenReadContinu = 0;
            toPacket = new ToPacket();
            stringBuilder.delete(0, stringBuilder.length());
            int packetsLength = pakets.length();
            if (packetsLength >= 34) {
                toPacket.mark = pakets.substring(0, 2);
                toPacket.version = pakets.substring(2, 4);
                toPacket.uuid = pakets.substring(4, 12);
                toPacket.type = pakets.substring(12, 14);
                toPacket.operate = pakets.substring(14, 16);
                toPacket.flag = pakets.substring(16, 18);
                toPacket.crc = pakets.substring(18, 26);
                toPacket.length = pakets.substring(26, 34);
            }
            long len = Long.parseLong(ByteUtils.littleEnd4(toPacket.length), 16);
            // Total frame size minus what has arrived: a declared length of 5 with a 40-character
            // chunk leaves 4 characters to read, while a 50-character chunk gives -6.
            lenReadContinu = (len * 2 + 34) - packetsLength; //要读取的总长度减去已读取的

            if (lenReadContinu <= 0) {
                // A negative lenReadContinu cuts off trailing characters; in the -6 example the
                // data is substring(34, 44).
                toPacket.data = pakets.substring(34, (int) (packetsLength + lenReadContinu)); // 数据
                String crc = CRCUtils.getCrc(toPacket.data);
                crc = ByteUtils.littleEnd4(crc);
                if (!crc.equals(toPacket.crc)) {
                    Log.d(TAG, " crc   calculations are not equal  : " + toPacket.crc + "   crc : " + crc);
                }
                ResultBean bean = new ResultBean();
                bean.type = toPacket.operate; // 操作码作为消息类型
                if (toPacket.operate.equals("00")) { // 心跳包
                    bean.askNone = toPacket.data;
                } else if (toPacket.operate.equals("01")) { // 轮询询问
                    // 数据根据编码方式进行解码.先转成byte[]类型,再根据byte[]类型转成字符串
                    bean.barcode = new String(ByteUtils.hexStr2Bytes(toPacket.data));
                } else if (toPacket.operate.equals("02")) { // 轮询EPC
                    if (!TextUtils.isEmpty(toPacket.data)) {
                        List<ReadTag> tagList = parseHexData(false, toPacket.data);
                        bean.tagList = tagList;
                        return bean;
                    }
                    return null;

                } else if (toPacket.operate.equals("03")) { //回复
                    String res = toPacket.data;
                    if (!TextUtils.isEmpty(res)) {
                        if (res.length() > 20) {
                            String dataHex = res.substring(20);
                            String data = new String(ByteUtils.hexStr2Bytes(dataHex));
                            bean.res03 = data;
                        }
                        return bean;
                    }
                    return null;
                }
                return bean;
            } else if (lenReadContinu > 0) {
                // Only the data after the header is gathered, so stringBuilder holds just Data.
                stringBuilder.append(pakets.substring(34));
            }
        }
        return null;
    }
}
