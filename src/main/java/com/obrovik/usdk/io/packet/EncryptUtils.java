/*
 * Builds outgoing packet hex strings from a ToPacket.
 */
package com.obrovik.usdk.io.packet;

import com.obrovik.sq91.CRCUtils;

public class EncryptUtils {
    private static final String TAG = EncryptUtils.class.getSimpleName();


    /**
     * Data byte count as 8 lowercase hex digits; e.g. "ABCDEF" gives "00000003".
     */
    public static String getLen(String data) {
        Long len = (long) (data.length() / 2);
        return String.format("%08x", len);
    }



    /**
     * Joins mark, uuid, type, operate, flag, CRC, length and data; a null packet gives an empty
     * string.
     */
    private static String sendCMD(ToPacket packet) {
        String callBackStr = "";

        if(packet == null){
            return callBackStr;
        }
        String crc = CRCUtils.getCrc(packet.data);

        String len = getLen(packet.data);

        callBackStr = packet.mark + packet.uuid + packet.type + packet.operate + packet.flag + crc + len + packet.data;

        return callBackStr;
    }

}
