package org.raltalor.collect.android.widgets;

import static com.renvorio.doforms.android.TestSupport.REAL_TIME;
import static com.renvorio.doforms.android.TestSupport.find;
import static com.renvorio.doforms.android.TestSupport.openForm;
import static com.renvorio.doforms.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;

import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import com.renvorio.doforms.android.activities.NFCActivity;
import com.renvorio.doforms.android.activities.RegisteredDevice;
import com.renvorio.doforms.android.tablet.activities.FormEntryTabletActivity;
import com.renvorio.doforms.android.utilities.KeyStoreCrypto;

/**
 * An NFC question in the form screen: the user taps its read button, holds a tag to the device
 * (NFCActivity reads its text records), and the text becomes the saved answer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = RegisteredDevice.PassedApp.class)
public class NfcWidgetTest {
    private static final String TEXT = "Bay 4";
    private static final String FORM = "<h:html xmlns='http://www.w3.org/2002/xforms' xmlns:h='http://www.w3.org/1999/xhtml'>"
            + "<h:head><h:title>Bays</h:title><model><instance><data id='bays'><bay/></data></instance>"
            + "<bind nodeset='/data/bay' type='20'/></model></h:head>"
            + "<h:body><input ref='/data/bay'><label>Bay</label></input></h:body></h:html>";

    @Test
    public void aTagsTextBecomesTheAnswer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // a device with NFC
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        KeyStoreCrypto.keyFileFlag = false;
        final FormEntryTabletActivity screen = openForm("bays", FORM, REAL_TIME);
        waitFor(REAL_TIME, () -> find(screen.getWindow().getDecorView(), NfcWidget.class) != null);
        NfcWidget widget = find(screen.getWindow().getDecorView(), NfcWidget.class);
        assertNotNull("the NFC question is on the page", widget);

        assertTrue("the read button is shown", widget.captureButton.isShown());
        widget.captureButton.performClick();
        ShadowActivity.IntentForResult read = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(NFCActivity.class.getName(), read.intent.getComponent().getClassName());
        NFCActivity reader = Robolectric.buildActivity(NFCActivity.class, read.intent).setup().get();
        NdefMessage tag = new NdefMessage(NdefRecord.createTextRecord("en", TEXT));
        reader.onNewIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[] {tag}));
        assertEquals(Activity.RESULT_OK, shadowOf(reader).getResultCode());
        shadowOf(screen).receiveResult(read.intent, Activity.RESULT_OK, shadowOf(reader).getResultIntent());
        assertEquals(TEXT, widget.editText.getText().toString());

        screen.saveForm(false);
        waitFor(REAL_TIME, () -> !screen.isSaving);
        String xml = new String(Files.readAllBytes(new File(screen.instancePath).toPath()), "UTF-8");
        assertTrue(xml, xml.contains("<bay>" + TEXT + "</bay>"));
    }
}
