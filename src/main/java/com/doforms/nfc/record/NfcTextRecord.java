package com.doforms.nfc.record;

import android.nfc.NdefRecord;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * An NDEF Text record (NFC Forum RTD "T"): a status byte (bit 7 set for UTF-16, bits 0-5 the
 * length of the IANA language code), the language code, then the text.
 */
public class NfcTextRecord {
    private final String languageCode;
    private final String text;

    public NfcTextRecord(String languageCode, String text) {
        this.languageCode = languageCode;
        this.text = text;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public String getText() {
        return text;
    }

    public static boolean isText(NdefRecord record) {
        return record.getTnf() == NdefRecord.TNF_WELL_KNOWN
                && Arrays.equals(record.getType(), NdefRecord.RTD_TEXT);
    }

    /** Parses a Text record's payload; throws IllegalArgumentException when it is not one. */
    public static NfcTextRecord parse(NdefRecord record) {
        if (!isText(record)) {
            throw new IllegalArgumentException("Not an NDEF text record");
        }
        byte[] payload = record.getPayload();
        if (payload == null || payload.length == 0) {
            throw new IllegalArgumentException("Empty text record");
        }
        int status = payload[0] & 0xff;
        Charset encoding = (status & 0x80) == 0 ? StandardCharsets.UTF_8 : StandardCharsets.UTF_16;
        int languageLength = status & 0x3f;
        if (1 + languageLength > payload.length) {
            throw new IllegalArgumentException("Language code runs past the payload");
        }
        String language = new String(payload, 1, languageLength, StandardCharsets.US_ASCII);
        String text = new String(payload, 1 + languageLength, payload.length - 1 - languageLength, encoding);
        return new NfcTextRecord(language, text);
    }
}
