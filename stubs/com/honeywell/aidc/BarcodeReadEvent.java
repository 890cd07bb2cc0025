/* Stand-in for Honeywell's AIDC SDK BarcodeReadEvent (vendor, not served): one decoded read. */
package com.honeywell.aidc;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.Locale;

public class BarcodeReadEvent extends EventObject {
    private final String data;
    private final String timestamp;

    BarcodeReadEvent(Object source, String data) {
        super(source);
        this.data = data;
        this.timestamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US).format(new Date());
    }

    public String getBarcodeData() {
        return data;
    }

    public Charset getCharset() {
        return StandardCharsets.UTF_8;
    }

    /** Honeywell code id of the symbology; the input gives none, so "" (unknown). */
    public String getCodeId() {
        return "";
    }

    /** AIM id: "]X0" (other/unknown symbology), the input gives none. */
    public String getAimId() {
        return "]X0";
    }

    public String getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        return "BarcodeReadEvent[" + data + "]";
    }
}
