package com.renvorio.doforms.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.TestSupport;
import com.renvorio.doforms.android.app.App;
import com.renvorio.doforms.android.services.DispatchDataService;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.database.FileDbAdapter;
import com.renvorio.doforms.android.data.FormInstance2;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;
import paths.StoragePaths;

/**
 * Dispatch as the app runs it: the dispatch service the app starts polls the data center's record
 * list, the job shows in the dispatch list, opening it downloads its record, and rejecting it tells
 * the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = RegisteredDevice.PassedApp.class)
public class DispatchJobTest {
    @Rule
    public TestSupport dataCenter = new TestSupport();
    private Context context;

    @Before
    public void setUp() throws Exception {
        dataCenter.write("forms/Jobs/visit.xml", "<h:html><h:head><h:title>Site visit</h:title></h:head></h:html>");
        context = dataCenter.context;
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        // the account's settings: no push (the app polls, every second), records are listed and opened from the list
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("use_gcm", false).putString("dispatch", "1")
                .putBoolean("immediately_download_dispatch", false).commit();
        dataCenter.signIn();
        assertEquals("1", dataCenter.syncForms().get(0));
    }

    /**
     * A wait's bound where the app itself pauses up to 10 s (real time): after each page of jobs it
     * takes in, and for a GPS fix with each status it sends (captureLocation; no fix comes here).
     */
    private static final Duration WAIT_WITH_PAUSE = TestSupport.WAIT_LIMIT.plusSeconds(10);

    private List<String> statuses() throws Exception {
        File status = new File(dataCenter.getRoot(), "records/R-1.status");
        return status.exists() ? Files.readAllLines(status.toPath()) : Collections.<String>emptyList();
    }

    private String lastStatus() throws Exception {
        List<String> lines = statuses();
        return lines.isEmpty() ? "" : lines.get(lines.size() - 1);
    }

    @Test
    public void aJobSentFromTheOfficeArrivesDownloadsWhenOpenedAndIsRejected() throws Exception {
        dataCenter.write("records/R-1.json", "{\"projectId\":\"Jobs\",\"projectName\":\"Jobs\",\"formId\":\"visit\","
                + "\"formName\":\"Site visit\",\"formKey\":\"Jobs/visit\",\"recordName\":\"Pump at North\"}");
        dataCenter.write("records/R-1.xml", "<data id=\"visit\"><site>North</site><mobilekey>K-1</mobilekey></data>");
        // the app is the one in front
        ActivityManager.RunningTaskInfo front = new ActivityManager.RunningTaskInfo();
        front.topActivity = new ComponentName(context, DispatchListActivity.class);
        Shadows.shadowOf(context.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(front));

        App.instance.startBackgroundServices();
        Intent started;
        do {
            started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (started != null && !DispatchDataService.class.getName().equals(started.getComponent().getClassName()));
        assertNotNull(started);
        List<Intent> told = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        int before = told.size();
        ServiceController<DispatchDataService> service =
                Robolectric.buildService(DispatchDataService.class, started).create().startCommand(0, 1);
        try {
            // the service tells the screens how many jobs came once the page is taken in
            TestSupport.waitFor(Duration.ZERO, WAIT_WITH_PAUSE, () -> told.stream().skip(before).anyMatch(i -> DispatchDataService.BROADCAST_ACTION.equals(i.getAction())
                    && i.getIntExtra(DispatchDataService.KEY_COUNT, 0) == 1));
        } finally {
            service.destroy();
        }
        assertEquals("Received", lastStatus());

        DispatchListActivity list = Robolectric.buildActivity(DispatchListActivity.class).setup().get();
        ListView view = list.getListView();
        assertEquals(1, view.getAdapter().getCount());
        FormInstance2 job = (FormInstance2) view.getAdapter().getItem(0);
        assertEquals("Pump at North", job.formName);
        // opening the job downloads its record and tells the server it was received
        view.getAdapter().getView(0, null, view).performClick();
        TestSupport.waitFor(Duration.ZERO, WAIT_WITH_PAUSE, () -> statuses().size() == 2);
        // the download's Received placeholder row is deleted only after the download returns
        TestSupport.waitFor(Duration.ZERO, () -> {
            FileDbAdapter db = new FileDbAdapter(context);
            db.openReadOnly();
            Cursor rows = db.queryFilesBySmsKey("R-1");
            int count = rows.getCount();
            rows.close();
            db.release();
            return count == 1;
        });
        assertEquals(Arrays.asList("Received", "Received"), statuses());
        // opened again, now on the device: one form screen shows it
        list = Robolectric.buildActivity(DispatchListActivity.class).setup().get();
        list.getListView().getAdapter().getView(0, null, list.getListView()).performClick();
        assertNotNull(Shadows.shadowOf(list).getNextStartedActivity());
        assertNull("one form screen for the job", Shadows.shadowOf(list).getNextStartedActivity());
        FileDbAdapter fda = new FileDbAdapter(context);
        fda.openReadOnly();
        Cursor row0 = fda.queryFilesBySmsKey("R-1");
        assertEquals(1, row0.getCount());
        String path = row0.getString(row0.getColumnIndexOrThrow("path"));
        row0.close();
        fda.release();
        assertEquals("<data id=\"visit\"><site>North</site><mobilekey>K-1</mobilekey></data>", new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
        assertTrue("kept in the dispatch folder, by which the uploader knows a job", path.startsWith(StoragePaths.dispatchDir));

        list = Robolectric.buildActivity(DispatchListActivity.class).setup().get();
        view = list.getListView();
        View row = view.getAdapter().getView(0, null, view);
        CheckBox box = row.findViewById(R.id.twolinecheckbox);
        box.performClick();
        list.findViewById(R.id.reject_sort_button).performClick();
        TestSupport.waitFor(Duration.ZERO, () -> "Rejected".equals(lastStatus()));
        assertEquals("Rejected", lastStatus());
    }

    /**
     * One batch of statuses: a job's action (four parts: action, record, field, device), then
     * another job's status (five parts: record file, record, status, name, device). Each goes to
     * the server as what it is: the second is the job's status, not the first's action again.
     */
    @Test
    public void aBatchOfAnActionThenAStatusSendsEachAsWhatItIs() throws Exception {
        dataCenter.write("records/R-1.json", "{\"projectId\":\"Jobs\",\"projectName\":\"Jobs\",\"formId\":\"visit\","
                + "\"formName\":\"Site visit\",\"formKey\":\"Jobs/visit\",\"recordName\":\"Pump at North\"}");
        dataCenter.write("records/R-2.json", "{\"projectId\":\"Jobs\",\"projectName\":\"Jobs\",\"formId\":\"visit\","
                + "\"formName\":\"Site visit\",\"formKey\":\"Jobs/visit\",\"recordName\":\"Pump at South\"}");
        com.renvorio.doforms.android.tasks.UpdateDispatchStatusTask task = new com.renvorio.doforms.android.tasks.UpdateDispatchStatusTask();
        task.context = context;

        task.doInBackground(new String[] {"Start::R-2::Arrival::K-1",
                StoragePaths.instancesDir + "R-1/R-1.xml::R-1::Completed::Pump at North::K-1"});

        assertEquals(Arrays.asList("Completed"), statuses());
    }
}
