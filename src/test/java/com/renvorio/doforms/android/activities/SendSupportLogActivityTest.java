package com.renvorio.doforms.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.AppUtils;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import paths.StoragePaths;
import server.DataCenterServer;

/** The support-log screen zips the device's logs and sends them to the data center's /submissionlog. */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.renvorio.doforms.android.app.App.class)
public class SendSupportLogActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void theLogsAreSentAsAZipAndTheServerKeepsThem() throws Exception {
        DataCenterServer server = new DataCenterServer(tmp.getRoot(), 0);
        server.start();
        try {
            Context context = RuntimeEnvironment.getApplication();
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            StoragePaths.init(context);
            AppUtils.setGlobalContext(context);
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString("data_center_url", server.baseUrl()).commit();
            FileDbAdapter.tablesChecked = false;
            FileDbAdapter fda = new FileDbAdapter(context);
            fda.open();
            fda.savePodMobileKey("5551234567", "1234", "me", "K-1");
            fda.close2();
            File error = new File(StoragePaths.logcatDir + "error.txt");
            error.getParentFile().mkdirs();
            Files.write(error.toPath(), "crash at 10:00".getBytes(StandardCharsets.UTF_8));

            SendSupportLogActivity screen = Robolectric.buildActivity(SendSupportLogActivity.class).setup().get();
            ((EditText) screen.findViewById(R.id.contact_email_edit)).setText("me@example.com");
            ((EditText) screen.findViewById(R.id.short_description_edit)).setText("form froze");
            screen.findViewById(R.id.sendsupportlog_button).performClick();
            for (long end = System.currentTimeMillis() + 15000; screen.resultCodes == null && System.currentTimeMillis() < end; ) {
                Thread.sleep(20);
                Shadows.shadowOf(Looper.getMainLooper()).idle();
            }

            File[] sent = new File(tmp.getRoot(), "uploads/submissionlog").listFiles();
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
        } finally {
            server.stop();
        }
    }
}
