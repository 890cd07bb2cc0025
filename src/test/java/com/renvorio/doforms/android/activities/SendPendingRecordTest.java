package com.renvorio.doforms.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.TestSupport;
import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.activities.InstanceUploaderActivity;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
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
        String name = "safety_2024-01-01_10-00-00";
        File record = new File(StoragePaths.instancesDir + name + "/" + name + ".xml");
        record.getParentFile().mkdirs();
        java.nio.file.Files.write(record.toPath(),
                "<data id=\"safety\" encrypt=\"\"><mobilekey>K-1</mobilekey><q>ok</q></data>".getBytes("UTF-8"));
        FileDbAdapter fda = new FileDbAdapter(device.context);
        fda.open();
        fda.insertFile(record.getPath(), "instance", "complete", "Inspections", "Inspections", "safety", "Safety check", "Inspections/safety", ""); // as the form screen saves it
        fda.updateFileType2(record.getPath(), "pending");
        fda.close2();

        Activity send = RegisteredDevice.openTab(NavBarStyleMainActivity.TAB_SEND, "pending");
        assertEquals(PendingInstanceChooserList.class, send.getClass());
        assertEquals(1, ((PendingInstanceChooserList) send).getListView().getCount());
        send.findViewById(R.id.select_all_button).performClick();
        send.findViewById(R.id.send_now_button).performClick();

        Intent upload = Shadows.shadowOf(send).getNextStartedActivity();
        assertEquals(InstanceUploaderActivity.class.getName(), upload.getComponent().getClassName());
        InstanceUploaderActivity uploader = Robolectric.buildActivity(InstanceUploaderActivity.class, upload).setup().get();
        File uploads = new File(device.getRoot(), "uploads/submission");
        TestSupport.waitFor(() -> pendingCount(device) == 0);

        // the record went to /submission (its XML, then its completion) and its folder is gone
        boolean arrived = false;
        for (String part : uploads.list()) arrived |= new File(uploads, part + "/" + record.getName()).exists();
        assertTrue(arrived);
        assertTrue(!record.exists());
        assertEquals(0, pendingCount(device));
        // it is kept with the sent records, which the review tab shows when its setting is on
        android.preference.PreferenceManager.getDefaultSharedPreferences(device.context).edit()
                .putBoolean("backup_show_tab", true).commit();
        AdvancedInstanceChooserList sentRecords = (AdvancedInstanceChooserList) RegisteredDevice.openTab(
                NavBarStyleMainActivity.TAB_REVIEW, "sent");
        assertEquals(1, sentRecords.getListView().getCount());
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
    public void submitAllSendsTheCheckedCompletedRecord() throws Exception {
        String name = "safety_2024-01-03_10-00-00";
        File record = new File(StoragePaths.instancesDir + name + "/" + name + ".xml");
        record.getParentFile().mkdirs();
        java.nio.file.Files.write(record.toPath(),
                "<data id=\"safety\" encrypt=\"\"><mobilekey>K-1</mobilekey><q>done</q></data>".getBytes("UTF-8"));
        FileDbAdapter fda = new FileDbAdapter(device.context);
        fda.open();
        fda.insertFile(record.getPath(), "instance", "complete", "Inspections", "Inspections", "safety", "Safety check", "Inspections/safety", "");
        fda.close2();

        AdvancedInstanceChooserList completed = (AdvancedInstanceChooserList) RegisteredDevice.openTab(
                NavBarStyleMainActivity.TAB_SEND, "completed");
        android.widget.ListView list = completed.getListView();
        assertEquals(1, list.getCount());
        list.getAdapter().getView(0, null, list).findViewById(R.id.twolinecheckbox).performClick();
        completed.findViewById(R.id.submit_all_button).performClick();

        Intent upload = Shadows.shadowOf(completed).getNextStartedActivity();
        assertEquals(InstanceUploaderActivity.class.getName(), upload.getComponent().getClassName());
        Robolectric.buildActivity(InstanceUploaderActivity.class, upload).setup();
        TestSupport.waitFor(() -> !record.exists());
        boolean arrived = false;
        File uploads = new File(device.getRoot(), "uploads/submission");
        for (String part : uploads.list()) arrived |= new File(uploads, part + "/" + record.getName()).exists();
        assertTrue(arrived);
    }
}
