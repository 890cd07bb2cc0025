package org.raltalor.collect.android.widgets;

import static com.renvorio.doforms.android.TestSupport.REAL_TIME;
import static com.renvorio.doforms.android.TestSupport.find;
import static com.renvorio.doforms.android.TestSupport.openForm;
import static com.renvorio.doforms.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.obrovik.usdk.RFIDSDKManager;
import com.obrovik.usdk.rfid.RfidManager;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.RegisteredDevice;
import com.renvorio.doforms.android.tablet.activities.FormEntryTabletActivity;
import com.renvorio.doforms.android.utilities.KeyStoreCrypto;

/**
 * A form with an RFID question opens in the form screen, which brings up the reader; the user taps
 * the question's read button, the tag the reader finds becomes the answer and is saved.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = RegisteredDevice.PassedApp.class)
public class RfidWidgetTest {
    private static final String EPC = "E28011700000020A1B2C3D4E";
    private static final String FORM = "<h:html xmlns='http://www.w3.org/2002/xforms' xmlns:h='http://www.w3.org/1999/xhtml'>"
            + "<h:head><h:title>Tags</h:title><model><instance><data id='tags'><tag/></data></instance>"
            + "<bind nodeset='/data/tag' type='barcode' useRFID='true' rfidSingleScan='SINGLE'/></model></h:head>"
            + "<h:body><input ref='/data/tag'><label>Tag</label></input></h:body></h:html>";

    private FormEntryTabletActivity screen;

    @After
    public void tearDown() {
        System.clearProperty("rfid.tags");
        RFIDSDKManager.getInstance().release();
    }

    /** Opens the form (single or continuous reads) in the form screen; its RFID widget. */
    private RfidWidget open(boolean single) throws Exception {
        System.setProperty("rfid.tags", EPC + ",200");
        KeyStoreCrypto.keyFileFlag = false;
        screen = openForm("tags", FORM.replace("SINGLE", String.valueOf(single)), REAL_TIME);
        waitFor(REAL_TIME, () -> find(screen.getWindow().getDecorView(), RfidWidget.class) != null);
        RfidWidget widget = find(screen.getWindow().getDecorView(), RfidWidget.class);
        assertNotNull("the RFID question is on the page", widget);
        // the reader comes up with the form: RfidInitTask registers the screen's callback with it
        java.lang.reflect.Field registered = RfidManager.class.getDeclaredField("mIRfidCallback");
        registered.setAccessible(true);
        waitFor(REAL_TIME, () -> {
            try {
                return registered.get(null) == screen.rfidCallback
                        && RFIDSDKManager.getInstance().getRfidManager().isConnected();
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        assertTrue("the reader is connected", RFIDSDKManager.getInstance().getRfidManager().isConnected());
        return widget;
    }

    @Test
    public void tappingReadPutsTheTagIntoTheAnswer() throws Exception {
        RfidWidget widget = open(true);
        assertTrue("the read button is shown", widget.actionButton.isShown());
        widget.actionButton.performClick();
        waitFor(REAL_TIME, () -> EPC.equals(widget.barcodeValue.getText().toString()));

        screen.saveForm(false);
        waitFor(REAL_TIME, () -> !screen.isSaving);
        String xml = new String(Files.readAllBytes(new File(screen.instancePath).toPath()), "UTF-8");
        assertTrue(xml, xml.contains("<tag>" + EPC + "</tag>"));
    }

    @Test
    public void aContinuousReadRunsUntilTheButtonIsTappedAgain() throws Exception {
        RfidWidget widget = open(false);
        widget.actionButton.performClick();
        assertEquals(screen.getString(R.string.rfid_stop), widget.actionButton.getText().toString());
        waitFor(REAL_TIME, () -> EPC.equals(widget.barcodeValue.getText().toString()));
        assertEquals(EPC, widget.barcodeValue.getText().toString());
        assertTrue("still reading", screen.isRfidRunning);
        assertTrue("the button to stop the read is shown", widget.actionButton.isShown());

        widget.actionButton.performClick();
        assertFalse("the read stopped", screen.isRfidRunning);
        assertEquals(screen.getString(R.string.rfid_scan), widget.actionButton.getText().toString());
    }
}
