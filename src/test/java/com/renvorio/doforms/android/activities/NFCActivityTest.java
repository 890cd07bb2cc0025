package com.renvorio.doforms.android.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NFCActivityTest {

    @Test
    public void theTextOfATagsRecordsIsReturned() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(android.content.pm.PackageManager.FEATURE_NFC, true);
        NFCActivity activity = Robolectric.buildActivity(NFCActivity.class).setup().get();
        NdefMessage tag = new NdefMessage(NdefRecord.createTextRecord("en", "Bay 4"),
                NdefRecord.createUri("https://example.org"), NdefRecord.createTextRecord("en", "Shelf 2"));
        activity.onNewIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[] {tag}));

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("Bay 4\nShelf 2", shadowOf(activity).getResultIntent().getStringExtra("SCAN_NFC_RESULT"));
    }
}
