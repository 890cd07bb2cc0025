package com.doforms.nfc;

import static org.junit.Assert.assertEquals;

import android.nfc.NdefRecord;
import com.doforms.nfc.record.NfcTextRecord;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NfcRecordParserTest {

    @Test
    public void textRecordsAreReadInOrderAndOthersSkipped() {
        byte[] utf16 = "Grüße".getBytes(StandardCharsets.UTF_16);
        byte[] payload = new byte[3 + utf16.length];
        payload[0] = (byte) (0x80 | 2);
        payload[1] = 'd';
        payload[2] = 'e';
        System.arraycopy(utf16, 0, payload, 3, utf16.length);
        NdefRecord[] records = {
                NdefRecord.createTextRecord("en", "Pallet 42"),
                NdefRecord.createUri("https://example.org/x"),
                new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], payload),
                new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], new byte[] {5, 'e'}),
        };
        ArrayList<NfcTextRecord> texts = NfcRecordParser.parseRecords(records);
        assertEquals(2, texts.size());
        assertEquals("Pallet 42", texts.get(0).getText());
        assertEquals("en", texts.get(0).getLanguageCode());
        assertEquals("Grüße", texts.get(1).getText());
        assertEquals("de", texts.get(1).getLanguageCode());
    }
}
