package com.renvorio.doforms.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;
import android.preference.PreferenceManager;
import com.renvorio.doforms.android.utilities.AppUtils;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.tasks.InstanceUploaderTask;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import paths.StoragePaths;
import server.DataCenterServer;

/** The app's sign-in, form download and sending, each through the data-center server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.renvorio.doforms.android.app.App.class)
public class ServerJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private DataCenterServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        write(tmp.newFolder("accounts"), "acme.json",
                "{\"mobileNumber\":\"5551234567\",\"mobilePin\":\"1234\",\"MobileKey\":\"K-1\"}");
        server = new DataCenterServer(tmp.getRoot(), 0);
        server.start();
        context = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StoragePaths.init(context);
        AppUtils.setGlobalContext(context);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("data_center_url", server.baseUrl()).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static File write(File dir, String name, String text) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private void signIn(String pin) {
        FileDbAdapter.tablesChecked = false;
        FileDbAdapter fda = new FileDbAdapter(context);
        fda.open();
        fda.savePodMobileKey("5551234567", pin, "me", "K-1");
        fda.close2();
    }

    @Test
    public void signInIsAcceptedForAnAccountTheServerHoldsOnly() {
        signIn("1234");
        assertEquals(200, AppUtils.instance.checkAccount(context, null));
        signIn("9999");
        assertEquals(900, AppUtils.instance.checkAccount(context, null));
    }

    @Test
    public void aFormPlacedOnTheServerIsDownloaded() throws Exception {
        signIn("1234");
        String form = "<h:html><h:head><h:title>Safety check</h:title></h:head></h:html>";
        write(new File(tmp.getRoot(), "forms/Inspections"), "safety.xml", form);

        assertEquals(200, AppUtils.instance.downloadFormList(context, AppUtils.getDataCenterUrl(context) + "/formList2"));
        assertTrue(AppUtils.instance.fetchForm("Inspections", "safety", ""));
        assertEquals(form, new String(Files.readAllBytes(new File(StoragePaths.formsDir + "safety.xml").toPath()),
                StandardCharsets.UTF_8));
    }

    @Test
    public void aSavedRecordSentByTheUploaderArrivesOnTheServer() throws Exception {
        File instance = write(new File(StoragePaths.instancesDir + "safety_2024-01-01_10-00-00"),
                "safety_2024-01-01_10-00-00.xml", "<data id=\"safety\" encrypt=\"\"><mobilekey>K-1</mobilekey><q>ok</q></data>");
        InstanceUploaderTask uploader = new InstanceUploaderTask();
        uploader.context = context;
        uploader.sUrl = AppUtils.getDataCenterUrl(context) + "/submission";

        ArrayList results = uploader.uploadInstances(instance.getAbsolutePath());

        // sent and completed: the row carries the key the server gave the record, whose upload holds the file
        String key = ((String[]) results.get(0))[2];
        assertEquals(201, uploader.mResponseCode);
        assertEquals("<data id=\"safety\" encrypt=\"\"><mobilekey>K-1</mobilekey><q>ok</q></data>", new String(Files.readAllBytes(
                new File(tmp.getRoot(), "uploads/submission/" + key + "/" + instance.getName()).toPath()), StandardCharsets.UTF_8));
    }
}
