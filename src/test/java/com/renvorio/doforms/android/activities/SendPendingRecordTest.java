package com.renvorio.doforms.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.TestSupport;
import com.renvorio.doforms.android.services.SendPendingDataService;
import com.renvorio.doforms.android.tablet.activities.FormEntryTabletActivity;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.activities.InstanceUploaderActivity;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.widgets.SaveAndSendWidget;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import paths.StoragePaths;

/** The send tab: Send Now on a pending record and Submit all on a completed one send it to the data-center stand-in through the send screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = RegisteredDevice.PassedApp.class)
public class SendPendingRecordTest {
    @Rule
    public RegisteredDevice device = new RegisteredDevice();

    @Test
    public void sendNowSendsThePendingRecordAndItLeavesTheSendList() throws Exception {
        // a completed record whose earlier send did not go through (no network then): it waits in the send list
        File record = device.saveRecord(StoragePaths.instancesDir, "safety_2024-01-01_10-00-00", "pending", "",
                "<data id=\"safety\" encrypt=\"\"><mobilekey>K-1</mobilekey><q>ok</q></data>");

        Activity send = RegisteredDevice.openTab(NavBarStyleMainActivity.TAB_SEND, "pending");
        assertEquals(PendingInstanceChooserList.class, send.getClass());
        assertEquals(1, ((PendingInstanceChooserList) send).getListView().getCount());
        send.findViewById(R.id.select_all_button).performClick();
        send.findViewById(R.id.send_now_button).performClick();

        Intent upload = Shadows.shadowOf(send).getNextStartedActivity();
        assertEquals(InstanceUploaderActivity.class.getName(), upload.getComponent().getClassName());
        InstanceUploaderActivity uploader = Robolectric.buildActivity(InstanceUploaderActivity.class, upload).setup().get();
        TestSupport.waitFor(() -> pendingCount(device) == 0);

        // the record went to /submission (its XML, then its completion) and its folder is gone
        assertTrue(arrived(record));
        assertTrue(!record.exists());
        assertEquals(0, pendingCount(device));
        // it is kept with the sent records, which the review tab shows when its setting is on
        android.preference.PreferenceManager.getDefaultSharedPreferences(device.context).edit()
                .putBoolean("backup_show_tab", true).commit();
        AdvancedInstanceChooserList sentRecords = (AdvancedInstanceChooserList) RegisteredDevice.openTab(
                NavBarStyleMainActivity.TAB_REVIEW, "sent");
        assertEquals(1, sentRecords.getListView().getCount());
    }

    @Test
    public void saveAndSendOnTheFormSendsTheRecordThroughTheSendService() throws Exception {
        FormEntryTabletActivity form = TestSupport.openForm("quick", "<h:html xmlns='http://www.w3.org/2002/xforms' "
                + "xmlns:h='http://www.w3.org/1999/xhtml'><h:head><h:title>Quick</h:title><model><instance><data id='quick' encrypt=''>"
                + "<send/><mobilekey/></data></instance><bind nodeset='/data/send' type='16'/></model></h:head><h:body>"
                + "<input ref='/data/send'><label>Send it</label></input></h:body></h:html>");
        // the page drawn again (as a question's button does) keeps the one button
        form.refreshView();
        TestSupport.settle(form);
        assertEquals(1, TestSupport.findAll(form.getWindow().getDecorView(), SaveAndSendWidget.class).size());
        TestSupport.find(form.getWindow().getDecorView(), v -> v.getId() == R.id.save_and_send_button).performClick();
        TestSupport.waitFor(form::isFinishing);
        // the service the button started sends the record saved for it
        Intent service = Shadows.shadowOf(form.getApplication()).getNextStartedService();
        Robolectric.buildService(SendPendingDataService.class, service).create();
        TestSupport.waitFor(() -> !SendPendingDataService.isSendingPendingRecords);
        assertEquals(0, pendingCount(device));
        assertTrue(device.uploadedPart(Duration.ZERO, "uploads/submission", "quick_") != null);
    }

    /** Whether the record's XML is among the parts sent to the stand-in's /submission. */
    private boolean arrived(File record) {
        File uploads = new File(device.getRoot(), "uploads/submission");
        boolean arrived = false;
        for (String part : uploads.list()) arrived |= new File(uploads, part + "/" + record.getName()).exists();
        return arrived;
    }

    static int pendingCount(RegisteredDevice device) {
        FileDbAdapter fda = new FileDbAdapter(device.context);
        fda.openReadOnly();
        Cursor pending = fda.fetchPendingFilesByStatus(null);
        try {
            return pending.getCount();
        } finally {
            pending.close();
            fda.release();
        }
    }

    @Test
    public void aJobLeftWithSaveAndExitIsOfferedSentAndCompletedAtTheOffice() throws Exception {
        device.write("records/R-1.json", "{\"projectId\":\"Jobs\",\"formId\":\"visit\",\"formKey\":\"Jobs/visit\",\"recordName\":\"Pump at North\"}");
        // the job as its download leaves it: its record and its form's copy in a folder of the dispatch folder
        File job = TestSupport.write(new File(StoragePaths.dispatchDir), "visit_1/visit_1.xml",
                "<data id=\"visit\"><site>North</site><mobilekey>K-1</mobilekey></data>");
        TestSupport.write(new File(StoragePaths.dispatchDir), "visit_1/visit_1.xmlorg", "<h:html xmlns='http://www.w3.org/2002/xforms' "
                + "xmlns:h='http://www.w3.org/1999/xhtml'><h:head><h:title>Site visit</h:title><model><instance><data id='visit'><site/>"
                + "<mobilekey/></data></instance></model></h:head><h:body><input ref='/data/site'><label>Site</label></input></h:body></h:html>");
        FileDbAdapter fda = new FileDbAdapter(device.context);
        fda.open();
        fda.insertFile(job.getPath(), "dispatch", "", "Jobs", "Jobs", "visit", "Pump at North", "Jobs/visit", "R-1");
        fda.close2();
        // opened as the jobs list opens it, then back: Save and exit
        FormEntryTabletActivity form = Robolectric.buildActivity(FormEntryTabletActivity.class, new Intent(device.context, FormEntryTabletActivity.class)
                .putExtra("formpath", DispatchListActivity.toFormPath(job.getPath())).putExtra("instancepath", job.getPath())
                .putExtra("form_name", "Pump at North").putExtra("form_key", "Jobs/visit")).setup().get();
        TestSupport.waitFor(() -> FormEntryActivity.mFormEntryController != null);
        form.onBackPressed();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(form::isFinishing);

        AdvancedInstanceChooserList completed = (AdvancedInstanceChooserList) RegisteredDevice.openTab(
                NavBarStyleMainActivity.TAB_SEND, "completed");
        assertEquals(1, completed.getListView().getCount());
        completed.findViewById(R.id.select_all_button).performClick();
        completed.findViewById(R.id.submit_all_button).performClick();
        Robolectric.buildActivity(InstanceUploaderActivity.class, Shadows.shadowOf(completed).getNextStartedActivity()).setup();
        File status = new File(device.getRoot(), "records/R-1.status");
        // the status waits up to 10 s for a GPS fix (none comes here)
        TestSupport.waitFor(Duration.ofMillis(100), TestSupport.WAIT_LIMIT.plusSeconds(10), status::exists);
        assertEquals(java.util.Collections.singletonList("Completed"), Files.readAllLines(status.toPath()));
    }

    @Test
    public void selectAllThenSubmitAllSendsTheCompletedRecord() throws Exception {
        File record = device.saveRecord(StoragePaths.instancesDir, "safety_2024-01-03_10-00-00", "complete", "",
                "<data id=\"safety\" encrypt=\"\"><mobilekey>K-1</mobilekey><q>done</q></data>");

        AdvancedInstanceChooserList completed = (AdvancedInstanceChooserList) RegisteredDevice.openTab(
                NavBarStyleMainActivity.TAB_SEND, "completed");
        android.widget.ListView list = completed.getListView();
        assertEquals(1, list.getCount());
        completed.findViewById(R.id.select_all_button).performClick();
        completed.findViewById(R.id.submit_all_button).performClick();

        Intent upload = Shadows.shadowOf(completed).getNextStartedActivity();
        assertEquals(InstanceUploaderActivity.class.getName(), upload.getComponent().getClassName());
        Robolectric.buildActivity(InstanceUploaderActivity.class, upload).setup();
        TestSupport.waitFor(() -> !record.exists());
        assertTrue(arrived(record));
        // back in front, the send tab counts what is left to send
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(completed);
        android.widget.TabWidget tabs = ((android.app.TabActivity) completed.getParent()).getTabHost().getTabWidget();
        assertEquals("Completed (0)", ((android.widget.TextView) tabs.getChildTabViewAt(0).findViewById(android.R.id.title)).getText().toString());
    }
}
