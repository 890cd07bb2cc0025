package com.renvorio.doforms.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.TestSupport;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import paths.StoragePaths;

/** The support-log screen zips the device's logs and sends them to the data center's /submissionlog; a contact email that is not valid is refused. */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.renvorio.doforms.android.app.App.class)
public class SendSupportLogActivityTest {
    @Rule
    public TestSupport dataCenter = new TestSupport();

    @Test
    public void theLogsAreSentAsAZipAndTheServerKeepsThem() throws Exception {
        dataCenter.signIn();
        TestSupport.write(new File(StoragePaths.logcatDir), "error.txt", "crash at 10:00");

        SendSupportLogActivity screen = Robolectric.buildActivity(SendSupportLogActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.contact_email_edit)).setText("me@example.com");
        ((EditText) screen.findViewById(R.id.short_description_edit)).setText("form froze");
        screen.findViewById(R.id.sendsupportlog_button).performClick();
        TestSupport.waitFor(Duration.ZERO, () -> screen.resultCodes != null);

        File[] sent = new File(dataCenter.getRoot(), "uploads/submissionlog").listFiles();
        assertEquals(1, sent.length);
        assertEquals("form froze", new String(Files.readAllBytes(new File(sent[0], "desc").toPath()), StandardCharsets.UTF_8));
        assertEquals("K-1", new String(Files.readAllBytes(new File(sent[0], "id").toPath()), StandardCharsets.UTF_8));
        File[] zips = sent[0].listFiles((d, n) -> n.endsWith(".zip"));
        assertEquals(1, zips.length);
        boolean hasError = false;
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zips[0]))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                hasError |= e.getName().endsWith("error.txt");
            }
        }
        assertTrue(hasError);
        // sent: the screen's result is the success code, then the key the server keeps the log under
        assertEquals("", screen.resultCodes.get(0));
        assertEquals(sent[0].getName(), screen.resultCodes.get(1));
    }

    @Test
    public void withNoLogOnTheDeviceTheUserIsToldSo() throws Exception {
        dataCenter.signIn();
        SendSupportLogActivity screen = Robolectric.buildActivity(SendSupportLogActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.contact_email_edit)).setText("me@example.com");
        screen.findViewById(R.id.sendsupportlog_button).performClick();
        String told = screen.getString(R.string.send_error_log_no_file);
        TestSupport.waitFor(() -> TestSupport.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), told) != null);
        assertNotNull(TestSupport.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), told));
        assertNull(new File(dataCenter.getRoot(), "uploads/submissionlog").listFiles());
    }

    @Test
    public void aContactEmailThatIsNotValidIsRefusedAndTheWaitCloses() throws Exception {
        dataCenter.signIn();
        SendSupportLogActivity screen = Robolectric.buildActivity(SendSupportLogActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.contact_email_edit)).setText("not-an-email");
        screen.findViewById(R.id.sendsupportlog_button).performClick();
        String told = screen.getString(R.string.email_invalid);
        TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(told, ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message)).getText().toString());
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // 'Please wait...'
    }
}
