/*
 * Extracts a MAC address either from an NFC NDEF message or from a scanned QR string, returning ""
 * when no address can be found. The NFC path reads six bytes at fixed offsets of the first
 * record's payload and formats them with ByteUtils.toHexStringGetMac. The QR path strips every
 * non-hex character, upper-cases the rest and regroups exactly twelve hex digits into
 * colon-separated pairs. The two methods share no state.
 */
package com.obrovik.usdk.util;

import android.device.StringHelpers;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.util.Log;

import com.obrovik.usdk.io.packet.ByteUtils;

public class MacAddressFormatter {

    private static String TAG = "MacAddressFormatter";

    public static String formatMacAddressByNFC(NdefMessage ndefMessage) {
        String str="";
        if (ndefMessage == null) {
            Log.e(TAG, "onNewIntent:  ndefMessage == null ");
            return str;
        }
        // Only the first record is inspected; any further records are ignored.
        NdefRecord[] ndefRecords = ndefMessage.getRecords();
        if (ndefRecords == null || ndefRecords.length == 0) {
            Log.e(TAG, "onNewIntent:  ndefRecords == null || ndefRecords.length == 0 ");
            return str;
        }
        // 通过 records数组 解析 Mac, payload
        //解析 mac
        byte[] payload = ndefRecords[0].getPayload();
        String payloadHex = ByteUtils.toHexStringGetMac(payload);
        StringHelpers.logDebug("onNewIntent: payloadHex : " , payloadHex , TAG);
        // The payload must hold at least 66 bytes, though only offsets 59 to 64 are read. Those
        // six bytes are taken in reverse order, so payload[59..64] = 11 22 33 44 55 66 yields the
        // MAC bytes 66 55 44 33 22 11. A shorter payload returns "".
        if (payload != null && payload.length > 65) {
            byte bLBT = payload[64];//低字节 Little  byte  e8
            byte bLBH = payload[63];//low byte  High ca
            byte bHBT = payload[62];//High byte  Little 00
            byte bHBH = payload[61];//High byte High  01
            byte b1 = payload[60];
            byte b2 = payload[59];

            byte[] macAddressResult = new byte[6];
            macAddressResult[0] = bLBT;
            macAddressResult[1] = bLBH;
            macAddressResult[2] = bHBT;
            macAddressResult[3] = bHBH;
            macAddressResult[4] = b1;
            macAddressResult[5] = b2;

            str = ByteUtils.toHexStringGetMac(macAddressResult);
        }

        return  str ;
    }

    public static String formatMacAddressByQRcode(String rawMac) {
        // 检查输入是否为空
        if (rawMac == null || rawMac.isEmpty()) {
            Log.e("MacFormat", "MAC isEmpty.");
            return "";
        }

        // 去除所有分隔符（冒号、短横线、点等）并去除空白字符
        String cleanedMac = rawMac.replaceAll("[^A-Fa-f0-9]", "").toUpperCase();  // 去除非十六进制字符并转大写

        // MAC 地址长度应为 12 个字符（6 字节）
        if (cleanedMac.length() != 12) {
            // Reached after cleaning, so "12:34:56:78:9A:BC:DE" (14 hex digits) or a string whose
            // only hex characters number 11 is rejected, while stray letters like G are dropped
            // silently before counting.
            Log.e("MacFormat", "MAC length error: " + cleanedMac);
            return "";
        }

        // 格式化为每两字符一个字节，并用冒号分隔
        StringBuilder formattedMac = new StringBuilder();
        // "aa-bb-cc-dd-ee-ff" cleans to "AABBCCDDEEFF". i then runs 0, 2, …, 10 and appends a
        // colon while i < 10, giving "AA:BB:CC:DD:EE:FF" with no trailing colon.
        for (int i = 0; i < cleanedMac.length(); i += 2) {
            formattedMac.append(cleanedMac.substring(i, i + 2));
            if (i < 10) {  // 每两个字符后面加一个冒号，除了最后一对
                formattedMac.append(":");
            }
        }

        return formattedMac.toString();
    }

}
