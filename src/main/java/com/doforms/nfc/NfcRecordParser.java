package com.doforms.nfc;

import android.nfc.NdefRecord;

import com.doforms.nfc.record.NfcTextRecord;

import java.util.ArrayList;

/**
 * Reads the text records of an NDEF message, in their order; records of other types and text
 * records that do not parse are skipped.
 */
public final class NfcRecordParser {
    private NfcRecordParser() {
    }

    public static ArrayList<NfcTextRecord> parseRecords(NdefRecord[] records) {
        ArrayList<NfcTextRecord> texts = new ArrayList<>();
        if (records == null) {
            return texts;
        }
        for (NdefRecord record : records) {
            if (NfcTextRecord.isText(record)) {
                try {
                    texts.add(NfcTextRecord.parse(record));
                } catch (IllegalArgumentException e) {
                    // a malformed text record is skipped
                }
            }
        }
        return texts;
    }
}
