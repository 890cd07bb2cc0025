/*
 * Decodes hex-string packets from a device. Each packet is a 17-byte (34 hex char) header, made of
 * the 0x11 mark, version, uuid, type, operation code, flag, CRC and a length field, followed by
 * that many data bytes. parseProtocolData and toRecvPacket are two separate reassemblers for
 * chunked input. Each keeps its own static state (buffer and partialData, or stringBuilder,
 * toPacket and lenReadContinu), so chunks of one stream must be passed in arrival order. Both
 * dispatch on the operation code into a ResultBean, sending barcode data to ScanHexDataParser and
 * tag data to parseHexData, which keeps a half-built tag in the static readTagCache between
 * records.
 */
package com.obrovik.usdk.io.packet;

import android.text.TextUtils;
import android.util.Log;

import com.obrovik.sq91.CRCUtils;
import com.obrovik.sq91.ProtocolData;
import com.obrovik.usdk.io.bean.ReadTagCache;
import com.obrovik.usdk.io.bean.ResultBean;

import java.util.ArrayList;
import java.util.List;

public class DecryUtils {

    private static final String TAG = "DecryUtils";
    /**
     * Tag being built by parseHexData; static so the first record of a multi-packet tag survives
     * until its second record, even across calls.
     */
    private static ReadTagCache readTagCache;

    /**
     * Hex characters still expected for the packet toRecvPacket is assembling; zero or below means
     * nothing is pending.
     */
    private static long lenReadContinu;//长度
    /**
     * Collects the data part of a packet split across toRecvPacket calls.
     */
    private static StringBuilder stringBuilder = new StringBuilder();//解析结果
    private static ToPacket toPacket = new ToPacket();
    /**
     * Unparsed hex text for parseProtocolData; cleared after every parse attempt, with an
     * incomplete packet moved to partialData.
     */
    private static StringBuilder buffer = new StringBuilder();

    /**
     * Incomplete packet text kept from the previous parseProtocolData call and placed before the
     * next segment.
     */
    private static String partialData = "";
    static ScanHexDataParser scanHexDataParser = new ScanHexDataParser();

    /**
     * Sequence number from the last multi-packet start record; the continuation record must carry
     * this value plus one.
     */
    private static int packnum = 0;

    private static boolean isLog =false;
    /**
     * Writes only while isLog is true; it starts false.
     */
    private static void log(String tag,String log){
        if(isLog){
            Log.e(tag,""+log);
        }
    }
     private static List<byte[]> parseBarcodePacket(String hexData){
        return scanHexDataParser.parse(hexData);
     }
    /**
     * Scans two hex chars at a time for the 0x11 mark and returns the first packet whose data is
     * fully present, or null. Example: a length field decoding to 5 needs 34 + 10 = 44 chars from
     * the mark. A full header with too little data after it ends the scan instead of searching
     * further. Non-hex length text throws NumberFormatException to the caller.
     */
    private static ProtocolData parseDataPacket(String hexData) {
        // 当前索引位置
        int index = 0;
        while (index + 34 <= hexData.length()) {
            // 每个数据包至少需要17字节（34个十六进制字符）
            String mark = hexData.substring(index, index + 2);
            if (!"11".equals(mark)) {
                index += 2;
                continue; // 如果不是 "0x11" 则跳过
            }

            String version = hexData.substring(index + 2, index + 4);
            String uuid = hexData.substring(index + 4, index + 12);
            String type = hexData.substring(index + 12, index + 14);
            String operationCode = hexData.substring(index + 14, index + 16);
            String flag = hexData.substring(index + 16, index + 18);
            String crc = hexData.substring(index + 18, index + 26);
            String dataLengthHex = hexData.substring(index + 26, index + 34);

            // The four length bytes go through littleEnd4 before being read as a hex count of data
            // bytes, which is why the char count below doubles it.
            String lenStrReal = ByteUtils.littleEnd4(dataLengthHex);
            int dataLength = Integer.parseInt(lenStrReal, 16);

            log(TAG, "parseProtocolData()  lenStrReal : " + lenStrReal + "    dataLengthHex : " + dataLengthHex + "  dataLength ==  " + (dataLength * 2) + "   index : " + (index + 34));

            // 检查是否有足够的数据进行处理
            boolean isFullPacket = index + 34 + dataLength * 2 <= hexData.length();
            if (!isFullPacket) {
                break; // 如果没有完整的数据包，退出循环
            }

            String dataSub = hexData.substring(index + 34, index + 34 + dataLength * 2);

            // 创建 ProtocolData 对象并返回
            return new ProtocolData(mark, version, uuid, type, operationCode, flag, crc, dataLength, dataSub);
        }
        return null;
    }


    /**
     * Splits tag data into records. Each record is a one-byte length in bytes followed by that
     * many bytes: RSSI, a multi-packet flag, two sequencing bytes, then the EPC or extra data.
     * Example: length "06" takes the next 12 chars. A record running past the end stops parsing
     * and returns what was collected. With isSingle only the first record is used.
     */
    public static List<ReadTagCache> parseHexData(boolean isSingle, String hexData) {


        List<ReadTagCache> epcBeans = new ArrayList<>();
        boolean isMute = false;
        int index = 0;

        while (index < hexData.length()) {
            // 解析每种数据的长度
            int len = Integer.parseInt(hexData.substring(index, index + 2), 16) * 2;
            index += 2;

            // 确保长度安全
            if (index + len > hexData.length()) {
                Log.e(TAG, "The data length does not match  ");
                return epcBeans;
            }

            // 解析数据域
            String data = hexData.substring(index, index + len);
            if (TextUtils.isEmpty(data)) {
                return epcBeans;
            }

            // A failure inside one record is logged and parsing goes on with the next record,
            // because index still advances by len.
            try {
                int rssi = Integer.parseInt(data.substring(0, 2), 16);

                isMute = data.substring(2, 4).equals("01");//是否为多包
                String first = data.substring(4, 6);
                String second = data.substring(6, 8);

                if (isSingle) {//单包
                    readTagCache = new ReadTagCache();
                    readTagCache.rssi = rssi;
                    readTagCache.epc = data.substring(8);
                    epcBeans.add(readTagCache);
                    return epcBeans;
                } else {
                    // Multi-packet tags arrive as two records. First byte 00 carries the EPC and a
                    // sequence number; first byte 01 with the next number adds data and emits the
                    // tag. Example: 00/05 then 01/06 joins; 01/07 drops the pending tag.
                    if (isMute) {
                        if (first.equals("00")) {
                            readTagCache = new ReadTagCache();
                            readTagCache.rssi = rssi;
                            readTagCache.epc = data.substring(8);
                            packnum = Integer.parseInt(second, 16);
                        } else if (first.equals("01")) {
                            int second_int = Integer.parseInt(second, 16);
                            if (second_int - packnum == 1) {
                                // A continuation with no pending tag is ignored.
                                if (readTagCache != null) {
                                    readTagCache.data = data.substring(8);
                                    epcBeans.add(readTagCache);
                                }
                            } else {
                                readTagCache = null;
                            }
                        }
                    } else {
                        readTagCache = new ReadTagCache();
                        readTagCache.rssi = rssi;
                        readTagCache.epc = data.substring(8);
                        epcBeans.add(readTagCache);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "Exception ： " + e.getMessage());
            }
            index += len;
        }

        return epcBeans;
    }

    /**
     * Splits a run of length-prefixed fields, each a one-byte hex length followed by that many
     * bytes. Example: "02ABCD01EF" gives "ABCD" and "EF". Truncated or non-hex input throws
     * IllegalArgumentException rather than returning a partial list.
     */
    public static List<String> parseHexString(String hexString) {
        List<String> resultList = new ArrayList<>();
        int currentIndex = 0;
        int length = hexString.length();

        while (currentIndex < length) {
            // 读取长度字段
            if (currentIndex + 2 > length) {
                throw new IllegalArgumentException("Incomplete length field at index " + currentIndex);
            }

            String hexLengthStr = hexString.substring(currentIndex, currentIndex + 2);
            int lengthInBytes;
            try {
                lengthInBytes = Integer.parseInt(hexLengthStr, 16); // 十六进制转换为字节长度
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Invalid hex length: " + hexLengthStr, e);
            }

            // 计算数据字段的结束索引（每个字节用2个十六进制字符表示）
            int dataEndIndex = currentIndex + 2 + (lengthInBytes * 2);
            if (dataEndIndex > length) {
                throw new IllegalArgumentException("Incomplete data for length " + lengthInBytes + " at index " + (currentIndex + 2));
            }

            // 提取数据字段
            String dataField = hexString.substring(currentIndex + 2, dataEndIndex);
            resultList.add(dataField);

            // 移动到下一个单元的开始
            currentIndex = dataEndIndex;
        }

        return resultList;
    }


    /**
     * Adds segment to any held-over text and tries to decode one packet. Returns a ResultBean for
     * a complete packet. Returns null when more data is needed (text kept in partialData), when
     * parsing throws (all state dropped), or when an 02 or 03 packet has no data.
     */
    public static ResultBean parseProtocolData(boolean isSingle, String segment) {

        log(TAG, "parseProtocolData()   segment : " + segment);

        if (!TextUtils.isEmpty(partialData)) {
            log(TAG, "parseProtocolData()  旧数据  append()    : " + buffer.toString());
            log(TAG, "parseProtocolData()  合并  append()   partialData : " + partialData);
            buffer.append(partialData);
            partialData = "";
        }
        buffer.append(segment);
        // Drops bytes before the first 0x11 byte, matched on byte boundaries; if none is found the
        // buffer is kept whole. Example: "AB0011…" gives byte index 2, so the first 4 chars "AB00"
        // are dropped.
        if (!buffer.toString().startsWith("11")) {
            byte[] bytes = ByteUtils.hexStr2Bytes(buffer.toString());
            int discardLength = 0;
            for (int i = 0; i < bytes.length; i++) {
                if (bytes[i] == 0x11) {
                    discardLength = i * 2;
                    break;
                }
            }


            String str = buffer.substring(discardLength);
            String discardedData = buffer.substring(0, discardLength);
            log(TAG, "parseProtocolData()  丢弃     " + discardedData);
            log(TAG, "parseProtocolData()       " + buffer.toString() + "  " + discardLength);
            buffer.setLength(0);
            buffer.append(str);

        }
        log(TAG, "parseProtocolData()      buffer : " + buffer.toString());

        ProtocolData protocolData = null;
        try {
            protocolData = parseDataPacket(buffer.toString());
        } catch (NumberFormatException exceptionNumberFormat) {
            android.util.Log.d(TAG, "exceptionNumberFormat");
            buffer.setLength(0);
            partialData = "";
            return null;
        }catch (Exception e){
            // Other exceptions also clear both buffer and partialData.
            e.getMessage();
            buffer.setLength(0);
            partialData = "";
            return null;
        }


        if (protocolData != null) {
            ResultBean volleyBean = new ResultBean();
            int allLen = buffer.length();
            log(TAG, "parseProtocolData()     len : " + allLen + "     " + buffer.toString());
            if (allLen > 0) {

                // Text after this packet (34 header chars plus twice the data length) is returned
                // in remainingContent only when it starts with another 11 mark; the buffer is
                // cleared next either way. Example: a 60-char buffer with data length 8 leaves 60
                // - 50 = 10 chars.
                int remainLen = allLen - (34 + protocolData.dataLength * 2);
                if (remainLen > 0) {
                    String remainstringBuilder = buffer.substring(34 + protocolData.dataLength * 2, buffer.length());
                    if (remainstringBuilder.startsWith("11")) {
                        volleyBean.remainingContent = remainstringBuilder;
                    }
                } else {
                    volleyBean.remainingContent = "";
                }
            }

            buffer.setLength(0);
            volleyBean.type = protocolData.operationCode;
            if (protocolData.operationCode.equals("00")) {
                volleyBean.askNone = protocolData.data;
            } else if (protocolData.operationCode.equals("01")) {
                volleyBean.barcodeBytes = parseBarcodePacket(protocolData.data);
            } else if (protocolData.operationCode.equals("02")) {
                String dataString = protocolData.data;
                if (TextUtils.isEmpty(dataString)) {
                    return null;
                } else {
                    volleyBean.tagList = parseHexData(isSingle, dataString);
                }
            } else if (protocolData.operationCode.equals("03")) {
                String dataString = protocolData.data;
                if (TextUtils.isEmpty(dataString)) {
                    return null;
                } else {
                    // Decodes the data bytes as text with the platform default charset; pakets
                    // holds only this call's segment, not the held-over text.
                    volleyBean.res03 = new String(ByteUtils.hexStr2Bytes(dataString));
                    volleyBean.res03Hex = dataString;
                    volleyBean.pakets = segment;
                }
            }
            return volleyBean;
        } else {
            log(TAG, "parseProtocolData()    ProtocolData == null ");
            // No complete packet yet: the whole buffer moves to partialData so the next call
            // prepends it.
            partialData = buffer.toString();
            buffer.setLength(0);
        }

        return null;
    }


    /**
     * Removes control and whitespace characters.
     */
    private static String removeInvisibleChars(String input) {
        return input.replaceAll("[\\p{Cntrl}\\s]", "");
    }

    /**
     * Clears only the parseProtocolData state; the toRecvPacket fields are left as they are.
     */
    public static void setClearFiled() {
        partialData = "";
        buffer.setLength(0);
    }

    /**
     * Reassembles packets whose first chunk starts with 11 and whose later chunks do not. It is
     * synchronized because all calls share the static toPacket, stringBuilder and lenReadContinu.
     * Returns a ResultBean once enough chars have arrived, and null while waiting or for chunks
     * outside any packet.
     */
    public synchronized static ResultBean toRecvPacket(String data) {

        // Upper-casing makes the mark check and the hex CRC comparisons independent of input case.
        data = data.toUpperCase();
        if (!TextUtils.isEmpty(data) && data.startsWith("11")) {
            lenReadContinu = 0;
            toPacket = new ToPacket();
            stringBuilder.delete(0, stringBuilder.length());
        } else {
            int lenRec = data.length();
            // This chunk finishes the packet. It is appended whole, so any chars past the expected
            // end become part of the data.
            if (lenReadContinu > 0 && lenReadContinu <= lenRec) {
                stringBuilder.append(data);
                lenReadContinu = 0;
                toPacket.data = stringBuilder.toString();
                String crcNew = CRCUtils.getCrc(toPacket.data);
                // A CRC mismatch is only logged; the packet is still returned.
                if (!crcNew.equals(toPacket.crc)) {
                    Log.d(TAG, " crc   calculations are not equal ");
                }
                ResultBean volleyBean = new ResultBean();
                volleyBean.type = toPacket.operate;
                if (toPacket.operate.equals("01")) {
                    volleyBean.barcodeBytes = parseBarcodePacket(toPacket.data);
                    return volleyBean;
                } else if (toPacket.operate.equals("02")) {
                    String dataString = toPacket.data;
                    if (TextUtils.isEmpty(dataString)) {
                        return null;
                    } else {
                        volleyBean.tagList = parseHexData(false, dataString);
                        return volleyBean;
                    }
                } else if (toPacket.operate.equals("00")) {
                    volleyBean.askNone = toPacket.data;
                    return volleyBean;
                } else if (toPacket.operate.equals("03")) {
                    String dataString = toPacket.data;
                    if (TextUtils.isEmpty(dataString)) {
                        return null;
                    } else if (dataString.length() > 20) {
                        volleyBean.res03 = new String(ByteUtils.hexStr2Bytes(dataString.substring(20)));
                    }
                }
                return volleyBean;

            } else if (lenReadContinu > 0) {//data 含有不完整的信息
                stringBuilder.append(data);
                // Counts down by chars received; e.g. 30 pending minus a 12-char chunk leaves 18.
                lenReadContinu -= lenRec;
                return null;
            } else {
                // A chunk without the 11 mark is dropped when no packet is pending.
                return null;
            }
        }

        //解析包头
        if (!TextUtils.isEmpty(data)) {
            int dataLen = data.length();
            // Header fields are read only from chunks of at least 34 chars. A shorter first chunk
            // keeps the fresh ToPacket's fields. Example: a length decoding to 16 bytes with a
            // 50-char first chunk leaves 34 + 32 - 50 = 16 chars still to come.
            if (dataLen >= 34) {
                toPacket.mark = data.substring(0, 2);
                toPacket.version = data.substring(2, 4);
                toPacket.uuid = data.substring(4, 12);
                toPacket.type = data.substring(12, 14);
                toPacket.operate = data.substring(14, 16);
                toPacket.flag = data.substring(16, 18);
                toPacket.crc = data.substring(18, 26);
                toPacket.length = data.substring(26, 34);
            }

            //包含packet头部重新计算剩余未读取的长度
            lenReadContinu = 34 + Long.parseLong(ByteUtils.littleEnd4(toPacket.length), 16) * 2 - dataLen;


            //数据读取完整
            if (lenReadContinu <= 0) {
                // Data ends at 34 plus twice the length, so extra chars are dropped. Example:
                // length 8 with a 60-char chunk gives lenReadContinu -10 and data chars 34 to 50.
                toPacket.data = data.substring(34, (int) (dataLen + lenReadContinu));

                // In this path the computed CRC goes through littleEnd4 before it is compared with
                // the header field.
                String crcNew = ByteUtils.littleEnd4(CRCUtils.getCrc(toPacket.data));
                if (!crcNew.equals(toPacket.crc)) {
                    Log.d(TAG, " crc   calculations are not equal  : " + toPacket.crc + "   crc : " + crcNew);
                }
                ResultBean volleyBean = new ResultBean();
                volleyBean.type = toPacket.operate;
                if (toPacket.operate.equals(EnumType.ToOperate.TO_OP_NONE)) {
                    volleyBean.askNone = toPacket.data;
                    return volleyBean;
                } else if (toPacket.operate.equals(EnumType.ToOperate.TO_OP_SCAN)) {
                    volleyBean.barcodeBytes = parseBarcodePacket(toPacket.data);
                    return volleyBean;
                } else if (toPacket.operate.equals(EnumType.ToOperate.TO_OP_RFID)) {
                    String dataString = toPacket.data;
                    if (TextUtils.isEmpty(dataString)) {
                        return null;
                    } else {
                        volleyBean.tagList = parseHexData(false, dataString);
                        return volleyBean;
                    }
                } else if (toPacket.operate.equals(EnumType.ToOperate.TO_OP_CMD)) {
                    String dataString = toPacket.data;
                    if (TextUtils.isEmpty(dataString)) {
                        return null;
                    } else {
                        if (dataString.length() > 20) {
                            dataString = dataString.substring(20);
                            volleyBean.res03 = new String(ByteUtils.hexStr2Bytes(dataString));
                        }

                    }
                }
                return volleyBean;
            } else if (lenReadContinu > 0) {//data 含有不完整的信息
                // Keeps only the data after the header; continuation chunks are appended until
                // lenReadContinu is covered.
                stringBuilder.append(data.substring(34));
                return null;
            } else {
                return null;
            }
        }

        return null;
    }


}
