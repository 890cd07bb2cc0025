package com.renvorio.doforms.android.tablet.activities;

import static com.renvorio.doforms.android.TestSupport.REAL_TIME;
import static com.renvorio.doforms.android.TestSupport.findAll;
import static com.renvorio.doforms.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.preferences.ServerPreferences;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.obvovan.ptouch.sdk.printdemo.Activity_Settings;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.TestSupport;
import com.renvorio.doforms.android.activities.RegisteredDevice;
import com.renvorio.doforms.android.utilities.KeyStoreCrypto;
import com.renvorio.doforms.android.zebra.settings.ZebraConnectivity;
import com.sr.SrPrinter;

import printing.PrinterPreferences;
import recieptservice.com.recieptservice.service.PrinterService;

/**
 * Printing a form from the form screen: the form's print button (action 31) exports the page and
 * hands it to the printer chosen in the settings (printer brand, then the brand's settings screen
 * opened from the settings). Zebra: a ZPL label through the SDK's TcpConnection to a printer
 * listening on this machine; label printer: the image bytes to the output its settings name;
 * built-in printer (a device whose brand is the question's print type): the receipt printer service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = RegisteredDevice.PassedApp.class)
public class FormPrintTest {
    @Rule
    public TestSupport dataCenter = new TestSupport();

    private static final String FORM = "<h:html xmlns='http://www.w3.org/2002/xforms' xmlns:h='http://www.w3.org/1999/xhtml'>"
            + "<h:head><h:title>Label</h:title><model><instance><data id='label'><note>Box 12</note><print/></data></instance>"
            + "<bind nodeset='/data/note' type='string'/>"
            + "<bind nodeset='/data/print' type='19' action='31' printType='TYPE' paperLength='' printMediaType='journal'"
            + " printPaperStyle='gap' invertedPrint='true'/></model></h:head>"
            + "<h:body><input ref='/data/note'><label>Note</label></input>"
            + "<input ref='/data/print' actionParamText='Label|/data/note' printerSettingFile='BIN'><label>Print</label></input></h:body></h:html>";

    /** A Zebra printer on 127.0.0.1: answers SGD getvar with the value last set, keeps all it is sent. */
    static class ZebraPrinter extends Thread {
        final ServerSocket server;
        final ByteArrayOutputStream received = new ByteArrayOutputStream();

        ZebraPrinter() throws Exception {
            server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
            setDaemon(true);
            start();
        }

        @Override
        public void run() {
            Map<String, String> vars = new HashMap<>();
            vars.put("device.languages", "zpl");
            try (Socket s = server.accept()) {
                InputStream in = s.getInputStream();
                OutputStream out = s.getOutputStream();
                StringBuilder line = new StringBuilder();
                for (int b; (b = in.read()) >= 0; ) {
                    synchronized (received) {
                        received.write(b);
                    }
                    if (b != '\n') {
                        line.append((char) b);
                        continue;
                    }
                    String[] parts = line.toString().trim().split("\"");
                    if (line.toString().startsWith("! U1 getvar") && parts.length > 1) {
                        out.write(('"' + vars.getOrDefault(parts[1], "") + '"').getBytes(StandardCharsets.UTF_8));
                        out.flush();
                    } else if (line.toString().startsWith("! U1 setvar") && parts.length > 3) {
                        vars.put(parts[1], parts[3]);
                    }
                    line.setLength(0);
                }
            } catch (Exception e) {
                // the job closed the connection
            }
        }

        String text() {
            synchronized (received) {
                return new String(received.toByteArray(), StandardCharsets.ISO_8859_1);
            }
        }
    }

    /** What a run of the app leaves in the JVM goes with it: the integrity answer, the receipt printer binding. */
    @After
    public void appEnds() {
        IntegrityManagerFactory.setAnswerForTest(null, IntegrityManagerFactory.PLAY_SERVICES_NOT_FOUND);
        ReflectionHelpers.setStaticField(SrPrinter.class, "srPrinter", null);
        ReflectionHelpers.setStaticField(SrPrinter.class, "printerInterface", null);
    }

    /** What the printer's output file holds so far. */
    private static String read(File file) {
        try {
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1) : "";
        } catch (java.io.IOException e) {
            return "";
        }
    }

    private static String lastMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null || shadowOf(d).getMessage() == null ? "" : shadowOf(d).getMessage().toString();
    }

    /** Chooses the printer brand in the settings and opens the brand's printer settings from there. */
    private static Intent openPrinterSettings(Application app, String brand) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("printer_brand", brand).commit();
        ServerPreferences prefs = Robolectric.buildActivity(ServerPreferences.class).setup().get();
        assertEquals(brand, ((ListPreference) prefs.findPreference("printer_brand")).getEntry());
        Preference printerSettings = prefs.findPreference("printer_settings");
        printerSettings.getOnPreferenceClickListener().onPreferenceClick(printerSettings);
        return shadowOf(prefs).getNextStartedActivity();
    }

    /** The label printer's settings screen, opened from the settings: its model, output to a file. */
    private static File setLabelPrinter(Application app, String model) {
        File output = new File(app.getFilesDir(), "label_printer.bin");
        Intent opened = openPrinterSettings(app, "Brother");
        assertEquals(Activity_Settings.class.getName(), opened.getComponent().getClassName());
        Activity_Settings settings = Robolectric.buildActivity(Activity_Settings.class, opened).setup().get();
        ((EditTextPreference) settings.findPreference(Activity_Settings.KEY_MODEL)).setText(model);
        ((ListPreference) settings.findPreference(Activity_Settings.KEY_PORT)).setValue("FILE");
        ((EditTextPreference) settings.findPreference(Activity_Settings.KEY_MAC)).setText(output.getAbsolutePath());
        return output;
    }

    /** Opens the form (print type as given) on the form screen and taps its print button. */
    private static FormEntryTabletActivity printForm(String printType, String printerSettingFile) throws Exception {
        KeyStoreCrypto.keyFileFlag = false;
        FormEntryTabletActivity screen = TestSupport.openForm("label", FORM.replace("TYPE", printType).replace("BIN", printerSettingFile), REAL_TIME);
        tapPrint(screen);
        return screen;
    }

    private static void tapPrint(FormEntryTabletActivity screen) throws Exception {
        waitFor(REAL_TIME, () -> screen.findViewById(R.id.action_button) != null);
        View print = screen.findViewById(R.id.action_button);
        assertNotNull("the print button is on the page", print);
        // the button takes touches a second after it is made; the page settles meanwhile
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        print.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    @Test
    public void zebraPrinterSetInSettingsGetsTheFormAsZplLabel() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ZebraPrinter printer = new ZebraPrinter();
        Intent opened = openPrinterSettings(app, "Zebra");
        assertEquals(ZebraConnectivity.class.getName(), opened.getComponent().getClassName());
        ZebraConnectivity settings = Robolectric.buildActivity(ZebraConnectivity.class, opened).setup().get();
        List<View> views = findAll(settings.getWindow().getDecorView(), View.class);
        List<EditText> edits = new ArrayList<>();
        for (View v : views) {
            if (v instanceof RadioButton && "Network (IP/DNS)".contentEquals(((TextView) v).getText())) {
                v.performClick();
            } else if (v instanceof EditText) {
                edits.add((EditText) v);
            }
        }
        edits.get(1).setText("127.0.0.1");
        edits.get(2).setText(String.valueOf(printer.server.getLocalPort()));
        for (View v : views) {
            if (v instanceof Button && !(v instanceof CompoundButton)) {
                v.performClick();
            }
        }
        assertTrue("settings saved", settings.isFinishing());

        printForm("QLN320", "");
        waitFor(REAL_TIME, () -> !printer.isAlive());

        String sent = printer.text();
        assertTrue(sent, sent.contains("! U1 getvar \"device.product_name\""));
        assertTrue(sent, sent.contains("! U1 setvar \"media.type\" \"journal\""));
        assertTrue("the page goes out as a ZPL graphic: " + sent, sent.contains("^XA") && sent.contains("^GFA"));
    }

    @Test
    public void labelPrinterSetInSettingsGetsThePrintedPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File output = setLabelPrinter(app, "RJ_2150");

        // the question names the label's paper settings file, downloaded from the data center
        dataCenter.write("media/rj2150.bin", "\u0001\u0002\u0003");
        FormEntryTabletActivity screen = printForm("RJ2150", dataCenter.server.baseUrl() + "/media/rj2150.bin");
        // the label printer is a Bluetooth device: the print waits until the user allows Bluetooth
        String[] bluetooth = {"android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT"};
        waitFor(REAL_TIME, () -> shadowOf(screen).getLastRequestedPermission() != null);
        assertEquals(32, shadowOf(screen).getLastRequestedPermission().requestCode);
        assertTrue("nothing printed before", output.length() == 0);
        shadowOf(app).grantPermissions(bluetooth);
        screen.onRequestPermissionsResult(32, bluetooth, new int[] {0, 0});
        waitFor(REAL_TIME, () -> output.length() > 2);

        byte[] sent = Files.readAllBytes(output.toPath());
        assertTrue("the exported page image reaches the printer", sent.length > 2 && (sent[0] & 0xff) == 0xFF && (sent[1] & 0xff) == 0xD8);
        // the printer reports no error: the job ends by itself, offering no Retry
        waitFor(REAL_TIME, () -> !screen.printJobRunning);
        assertFalse("the print job is over", screen.printJobRunning);
    }

    @Test
    public void builtInPrinterOfTheDevicePrintsTheForm() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // a device with a built-in receipt printer: its brand is the question's print type
        ShadowBuild.setBrand("Senraise");
        PrinterService service = Robolectric.setupService(PrinterService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("recieptservice.com.recieptservice", "recieptservice.com.recieptservice.service.PrinterService"),
                service.onBind(null));
        File output = new File(service.getFilesDir(), PrinterService.OUTPUT);

        FormEntryTabletActivity screen = printForm("Senraise", "");
        // the service writes the image line, then the feed: read it once the feed is there and the job is over
        waitFor(REAL_TIME, () -> read(output).contains("]\n\n\n\n") && !screen.printJobRunning);

        String printed = new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8);
        assertTrue(printed, printed.startsWith("[IMAGE ") && printed.contains("]\n\n\n\n"));
        assertEquals("the one page's print view, once: " + printed, 1, printed.split("\\[IMAGE ", -1).length - 1);
    }

    @Test
    public void zebraPrintWithoutPrinterAddressOrWithPrinterAwayShowsTheError() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("printer_brand", "Zebra").commit();
        // nothing set on the Zebra settings screen yet (Bluetooth, no address): nothing is sent
        FormEntryTabletActivity screen = printForm("QLN320", "");
        waitFor(REAL_TIME, () -> "There is no bluetooth address".equals(lastMessage()));
        assertEquals("There is no bluetooth address", lastMessage());

        // a network printer that does not answer: the job offers Retry and Cancel
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        PrinterPreferences.save(app, false, "", "127.0.0.1", String.valueOf(closed.getLocalPort()));
        tapPrint(screen);
        waitFor(REAL_TIME, () -> lastMessage().startsWith("Could not connect"));
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(lastMessage(), lastMessage().startsWith("Could not connect"));
        assertEquals(app.getString(R.string.printer_error_title), shadowOf(error).getTitle().toString());
        assertEquals(app.getString(R.string.retry), error.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void otherLabelPrinterModelGetsThePageAsPdf() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // neither an RJ nor a TD model: the page goes out as a PDF
        File output = setLabelPrinter(app, "QL_820NWB");

        printForm("QL820", "");
        waitFor(REAL_TIME, () -> read(output).contains("%%EOF"));

        try (PDDocument pdf = PDDocument.load(output)) {
            assertEquals(1, pdf.getNumberOfPages());
        }
    }
}
