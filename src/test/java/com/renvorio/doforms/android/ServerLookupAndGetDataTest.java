package com.renvorio.doforms.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.preference.PreferenceManager;
import com.renvorio.doforms.android.activities.GetDataListActivity;
import com.renvorio.doforms.android.tasks.FormSynchronizerTask;
import com.renvorio.doforms.android.tasks.GetDataTask;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import paths.StoragePaths;
import server.DataCenterServer;

/** The app's lookup download and Get Data search, each through the data-center server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.renvorio.doforms.android.app.App.class)
public class ServerLookupAndGetDataTest {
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
        FileDbAdapter.tablesChecked = false;
        FileDbAdapter fda = new FileDbAdapter(context);
        fda.open();
        fda.savePodMobileKey("5551234567", "1234", "me", "K-1");
        fda.close2();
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

    @Test
    public void aLookupPlacedOnTheServerIsDownloadedAndItsRowsRead() throws Exception {
        write(new File(tmp.getRoot(), "forms/Inspections"), "parts_order.xml",
                "<h:html><h:head><h:title>Parts order</h:title></h:head><lookup table=\"parts\"/></h:html>");
        write(new File(tmp.getRoot(), "lookups"), "parts.csv", "P-100,Bolt\nP-200,Nut\n");
        FormSynchronizerTask task = new FormSynchronizerTask();
        task.context = context;

        assertTrue(task.downloadOneLookup("parts"));

        FileDbAdapter fda = new FileDbAdapter(context);
        fda.open();
        Cursor row = fda.getExactLookupCursor("parts", null, "col1", "P-200", null, false, null, false, false);
        assertEquals(1, row.getCount());
        assertEquals("Nut", row.getString(row.getColumnIndexOrThrow("col2")));
        row.close();
        fda.close2();
    }

    @Test
    public void aGetDataSearchReturnsTheRecordWhoseAnswerMatches() throws Exception {
        write(new File(tmp.getRoot(), "forms/Inspections"), "safety.xml",
                "<h:html><h:head><h:title>Safety check</h:title></h:head></h:html>");
        FormSynchronizerTask sync = new FormSynchronizerTask();
        sync.context = context;
        sync.serverUrl = AppUtils.getDataCenterUrl(context) + "/formList2";
        assertEquals("1", sync.syncForms().get(0));
        File getdata = new File(tmp.getRoot(), "getdata");
        String attributes = "\"projectId\":\"Inspections\",\"projectName\":\"Inspections\",\"formId\":\"safety\","
                + "\"formName\":\"Safety check\",\"formKey\":\"Inspections/safety\"";
        write(getdata, "R-1.json", "{" + attributes + ",\"recordName\":\"North site\",\"answers\":{\"site\":\"North\"}}");
        write(getdata, "R-2.json", "{" + attributes + ",\"recordName\":\"South site\",\"answers\":{\"site\":\"South\"}}");
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        GetDataTask task = new GetDataTask();
        task.activity = Robolectric.buildActivity(GetDataListActivity.class).get();

        ArrayList result = task.downloadRecordList(new String[] {"Inspections", "Inspections/safety", "site", "north", "", "", "", ""});

        assertEquals("1", result.get(0));
        assertEquals("1", result.get(1));
        String[] record = (String[]) result.get(3);
        assertEquals("R-1", record[6]);
        assertEquals("North site", record[4]);
    }
}
