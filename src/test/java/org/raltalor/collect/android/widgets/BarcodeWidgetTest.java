package org.raltalor.collect.android.widgets;

import static com.renvorio.doforms.android.TestSupport.REAL_TIME;
import static com.renvorio.doforms.android.TestSupport.find;
import static com.renvorio.doforms.android.TestSupport.openForm;
import static com.renvorio.doforms.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.common.BitMatrix;
import com.renvorio.doforms.android.activities.RegisteredDevice;
import com.renvorio.doforms.android.tablet.activities.FormEntryTabletActivity;
import com.renvorio.doforms.android.utilities.KeyStoreCrypto;

/**
 * A barcode question in the form screen: the user taps scan, the scanner the app picks (ZXing's
 * capture screen, given a picture of a code) reads it, and the code becomes the saved answer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = RegisteredDevice.PassedApp.class)
public class BarcodeWidgetTest {
    private static final String CODE = "PALLET-0042";
    private static final String FORM = "<h:html xmlns='http://www.w3.org/2002/xforms' xmlns:h='http://www.w3.org/1999/xhtml'>"
            + "<h:head><h:title>Scan</h:title><model><instance><data id='scan'><code/></data></instance>"
            + "<bind nodeset='/data/code' type='barcode'/></model></h:head>"
            + "<h:body><input ref='/data/code'><label>Code</label></input></h:body></h:html>";

    @After
    public void tearDown() {
        System.clearProperty(CaptureActivity.IMAGE_PROPERTY);
    }

    @Test
    public void aScannedCodeBecomesTheAnswer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the picture the camera would see
        BitMatrix matrix = new MultiFormatWriter().encode(CODE, BarcodeFormat.QR_CODE, 200, 200);
        BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xFFFFFF);
            }
        }
        File picture = File.createTempFile("code", ".png");
        ImageIO.write(image, "png", picture);
        System.setProperty(CaptureActivity.IMAGE_PROPERTY, picture.getPath());
        // a device with its camera allowed and a paired Bluetooth scanner
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice("00:11:22:33:44:55")));

        KeyStoreCrypto.keyFileFlag = false;
        final FormEntryTabletActivity screen = openForm("scan", FORM, REAL_TIME);
        waitFor(REAL_TIME, () -> find(screen.getWindow().getDecorView(), BarcodeWidget.class) != null);
        BarcodeWidget widget = find(screen.getWindow().getDecorView(), BarcodeWidget.class);
        assertNotNull("the barcode question is on the page", widget);

        assertTrue("the scan button is shown", widget.captureButton.isShown());
        widget.captureButton.performClick();
        ShadowActivity.IntentForResult scan = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        Activity scanner = Robolectric.buildActivity(CaptureActivity.class, scan.intent).setup().get();
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        shadowOf(screen).receiveResult(scan.intent, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        waitFor(REAL_TIME, () -> CODE.equals(widget.barcodeValue.getText().toString()));
        assertEquals(CODE, widget.barcodeValue.getText().toString());

        screen.saveForm(false);
        waitFor(REAL_TIME, () -> !screen.isSaving);
        String xml = new String(Files.readAllBytes(new File(screen.instancePath).toPath()), "UTF-8");
        assertTrue(xml, xml.contains("<code>" + CODE + "</code>"));
    }

    private static final String TWO_QUESTIONS = "<h:html xmlns='http://www.w3.org/2002/xforms' xmlns:h='http://www.w3.org/1999/xhtml'>"
            + "<h:head><h:title>Scan</h:title><model><instance><data id='scan'><code/><note/></data></instance>"
            + "<bind nodeset='/data/code' type='barcode' allowEditOption='true' allowManualEntry='true'/><bind nodeset='/data/note' type='string'/></model></h:head>"
            + "<h:body><input ref='/data/code'><label>Code</label></input><input ref='/data/note'><label>Note</label></input></h:body></h:html>";

    /** Down and up in the middle of the view, as a finger taps it. */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        }
    }

    @Test
    public void aTypedCodeStaysWhenTheUserMovesOnOrTapsItAgain() throws Exception {
        // a device without a barcode scanner: the field says "no media" until the user taps it and types
        KeyStoreCrypto.keyFileFlag = false;
        final FormEntryTabletActivity screen = openForm("scan", TWO_QUESTIONS, REAL_TIME);
        waitFor(REAL_TIME, () -> find(screen.getWindow().getDecorView(), BarcodeWidget.class) != null);
        BarcodeWidget widget = find(screen.getWindow().getDecorView(), BarcodeWidget.class);
        EditText note = (EditText) find(screen.getWindow().getDecorView(),
                v -> v instanceof EditText && v != widget.barcodeValue && v.isShown());
        assertEquals("no media", widget.barcodeValue.getText().toString());

        tap(widget.barcodeValue);
        assertEquals("the tap clears the no media text", "", widget.barcodeValue.getText().toString());
        widget.barcodeValue.setText(CODE);
        tap(note);
        note.setText("checked");
        assertEquals("the code stays as the user moves to the next field", CODE, widget.barcodeValue.getText().toString());
        tap(widget.barcodeValue);
        assertEquals("the code stays when the user taps it again", CODE, widget.barcodeValue.getText().toString());

        screen.saveForm(false);
        waitFor(REAL_TIME, () -> !screen.isSaving);
        String xml = new String(Files.readAllBytes(new File(screen.instancePath).toPath()), "UTF-8");
        assertTrue(xml, xml.contains("<code>" + CODE + "</code>"));
    }

    @Test
    public void aStoredCodeIsShownAndKeptWithoutAScanner() throws Exception {
        // a form whose code is already answered, opened on a device without a barcode scanner
        KeyStoreCrypto.keyFileFlag = false;
        final FormEntryTabletActivity screen = openForm("scan", TWO_QUESTIONS.replace("<code/>", "<code>" + CODE + "</code>"), REAL_TIME);
        waitFor(REAL_TIME, () -> find(screen.getWindow().getDecorView(), BarcodeWidget.class) != null);
        BarcodeWidget widget = find(screen.getWindow().getDecorView(), BarcodeWidget.class);
        assertEquals(CODE, widget.barcodeValue.getText().toString());
        tap(widget.barcodeValue);
        assertEquals("the code stays when the user taps it", CODE, widget.barcodeValue.getText().toString());

        screen.saveForm(false);
        waitFor(REAL_TIME, () -> !screen.isSaving);
        String xml = new String(Files.readAllBytes(new File(screen.instancePath).toPath()), "UTF-8");
        assertTrue(xml, xml.contains("<code>" + CODE + "</code>"));
    }

    @Test
    public void aPhoneWithACameraScansAndDrawsTheCode() throws Exception {
        // a phone with its camera allowed and no Bluetooth or Zebra scanner; the question draws its code as an image
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        KeyStoreCrypto.keyFileFlag = false;
        final FormEntryTabletActivity screen = openForm("scan",
                FORM.replace("type='barcode'", "type='barcode' displayImageBarcode='true'"), REAL_TIME);
        waitFor(REAL_TIME, () -> find(screen.getWindow().getDecorView(), BarcodeWidget.class) != null);
        BarcodeWidget widget = find(screen.getWindow().getDecorView(), BarcodeWidget.class);

        assertTrue("the scan button is shown", widget.captureButton.isShown());
        widget.captureButton.performClick();
        ShadowActivity.IntentForResult scan = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        shadowOf(screen).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", CODE));
        waitFor(REAL_TIME, () -> widget.barcodeImage.isShown());
        assertEquals(CODE, widget.barcodeValue.getText().toString());
        assertTrue("the scanned code is drawn", widget.barcodeImage.isShown() && widget.barcodeBitmap != null);
    }
}
