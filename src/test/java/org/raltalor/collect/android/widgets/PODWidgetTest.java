package org.raltalor.collect.android.widgets;

import static com.renvorio.doforms.android.TestSupport.REAL_TIME;
import static com.renvorio.doforms.android.TestSupport.find;
import static com.renvorio.doforms.android.TestSupport.openForm;
import static com.renvorio.doforms.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.os.Parcelable;
import android.widget.Button;

import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.NFCActivity;
import com.renvorio.doforms.android.activities.RegisteredDevice;
import com.renvorio.doforms.android.tablet.activities.FormEntryTabletActivity;
import com.renvorio.doforms.android.utilities.KeyStoreCrypto;

/**
 * A delivery (proof-of-delivery table) in the form screen read by NFC: the user taps its read
 * button, holds a package's tag to the device, and the delivery looks the package up in its
 * manifest and delivers it; one not on the manifest is, once the user confirms, delivered as not
 * in it, and the next read starts. Both are saved with the record.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = RegisteredDevice.PassedApp.class)
public class PODWidgetTest {
    private static final String TEXT = "PKG-9";
    private static final String FORM = "<h:html xmlns='http://www.w3.org/2002/xforms' xmlns:h='http://www.w3.org/1999/xhtml'>"
            + "<h:head><h:title>Stop</h:title><model><instance><data id='stop'>"
            + "<item><pkg__ID>PKG-1</pkg__ID><qty>2</qty><row__Status>1</row__Status></item></data></instance>"
            + "<bind nodeset='/data/item' type='18' pOD='true' method='read' kind='delivery' pODDataSource='manifest'"
            + " allowDelivery='true' stopType='single' showOSDReport='true' stopFilterColumn='/data/item/pkg__ID'/>"
            + "<bind nodeset='/data/item/pkg__ID' type='string'/><bind nodeset='/data/item/qty' type='int'/>"
            + "<bind nodeset='/data/item/row__Status' type='int' hideInMobile='true'/></model></h:head>"
            + "<h:body><group ref='/data/item'><label>Manifest</label><repeat nodeset='/data/item'>"
            + "<input ref='/data/item/pkg__ID'><label>Package</label></input><input ref='/data/item/qty'><label>Qty</label></input>"
            + "<input ref='/data/item/row__Status'><label>Status</label></input></repeat></group></h:body></h:html>";

    private FormEntryTabletActivity screen;
    private PODWidget widget;

    /** Opens the delivery form, taps the delivery's read button and holds the package's tag. */
    private void read(String pkg) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // a device with NFC
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        KeyStoreCrypto.keyFileFlag = false;
        screen = openForm("stop", FORM, REAL_TIME);
        waitFor(REAL_TIME, () -> find(screen.getWindow().getDecorView(), PODWidget.class) != null);
        widget = find(screen.getWindow().getDecorView(), PODWidget.class);
        assertNotNull("the delivery is on the page", widget);

        Button read = widget.findViewById(R.id.nfc_button);
        assertTrue("the read button is shown", read.isShown());
        read.performClick();
        ShadowActivity.IntentForResult reading = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(NFCActivity.class.getName(), reading.intent.getComponent().getClassName());
        NFCActivity reader = Robolectric.buildActivity(NFCActivity.class, reading.intent).setup().get();
        NdefMessage tag = new NdefMessage(NdefRecord.createTextRecord("en", pkg));
        reader.onNewIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[] {tag}));
        shadowOf(screen).receiveResult(reading.intent, Activity.RESULT_OK, shadowOf(reader).getResultIntent());
    }

    private String saved() throws Exception {
        screen.saveForm(false);
        waitFor(REAL_TIME, () -> !screen.isSaving);
        return new String(Files.readAllBytes(new File(screen.instancePath).toPath()), "UTF-8");
    }

    @Test
    public void aPackageOnTheManifestReadByNfcIsDelivered() throws Exception {
        read("PKG-1");
        assertNull(widget.notFoundId);
        String xml = saved();
        // no Actual column, so the whole quantity is delivered: the manifest row is done
        // (completed 64), the delivered row is delivered (2)
        assertTrue(xml, xml.contains("<pkg__ID>PKG-1</pkg__ID><qty>2</qty><row__Status>64</row__Status>"));
        assertTrue(xml, xml.contains("<pkg__ID>PKG-1</pkg__ID><qty>2</qty><row__Status>2</row__Status>"));
    }

    @Test
    public void aDeliveryWithItsReportHiddenIsShown() throws Exception {
        KeyStoreCrypto.keyFileFlag = false;
        screen = openForm("stop", FORM.replace(" showOSDReport='true'", ""), REAL_TIME);
        waitFor(REAL_TIME, () -> find(screen.getWindow().getDecorView(), PODWidget.class) != null);
        assertNotNull("the delivery is on the page", find(screen.getWindow().getDecorView(), PODWidget.class));
    }

    @Test
    public void aPackageReadThatIsNotOnTheManifestIsDeliveredAsNotInIt() throws Exception {
        read(TEXT);
        assertEquals(TEXT, widget.notFoundId);
        // the user confirms the package that is not on the manifest; the next read starts
        AlertDialog notFound = (AlertDialog) ShadowDialog.getLatestDialog();
        notFound.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(NFCActivity.class.getName(),
                shadowOf(screen).getNextStartedActivityForResult().intent.getComponent().getClassName());

        String xml = saved();
        assertTrue(xml, xml.contains("<pkg__ID>" + TEXT + "</pkg__ID>"));
        // delivered (2), over (8), not in the manifest (128)
        assertTrue(xml, xml.contains("<row__Status>138</row__Status>"));
    }
}
