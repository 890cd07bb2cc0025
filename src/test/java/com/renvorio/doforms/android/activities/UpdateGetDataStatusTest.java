package com.renvorio.doforms.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.TestSupport;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import paths.StoragePaths;

/**
 * Deleting records the data center knows (a retrieved Get Data record, a dispatched job) from the
 * send list tells the data center: /UpdateGetDataStatus releases the record, the job is Rejected.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = RegisteredDevice.PassedApp.class)
public class UpdateGetDataStatusTest {
    @Rule
    public RegisteredDevice device = new RegisteredDevice();

    private File record(String dir, String name, String smsKey) throws Exception {
        return device.saveRecord(dir, name, "pending", smsKey, "<data id=\"safety\"><q>ok</q></data>");
    }

    @Test
    public void deletedRecordsTheServerKnowsAreReleasedOnTheServer() throws Exception {
        device.write("getdata/G-1.json", "{\"formKey\":\"Inspections/safety\"}");
        device.write("records/D-1.json", "{\"formKey\":\"Inspections/safety\"}");
        File local = record(StoragePaths.instancesDir, "safety_1", "");
        File retrieved = record(StoragePaths.retrievedFolder, "safety_2", "G-1");
        File job = record(StoragePaths.dispatchDir, "safety_3", "D-1");

        PendingInstanceChooserList send = (PendingInstanceChooserList) RegisteredDevice.openTab(NavBarStyleMainActivity.TAB_SEND, "pending");
        assertEquals(3, send.getListView().getCount());
        // the records with a key go to the status screen, which tells the server and deletes them
        ActivityController<UpdateGetDataStatusActivity> status = deleteAll(send);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(status.get()).getResultCode());
        assertEquals(2, Shadows.shadowOf(status.get()).getResultIntent().getIntExtra("totalcount", 0));
        assertEquals("\n", read(new File(device.getRoot(), "getdata/G-1.status")));
        assertEquals("Rejected\n", read(new File(device.getRoot(), "records/D-1.status")));
        assertFalse(local.exists() || retrieved.exists() || job.exists());
        assertEquals(0, SendPendingRecordTest.pendingCount(device));
    }

    @Test
    public void aRetrievedRecordDeletedAloneIsReleasedToo() throws Exception {
        device.write("getdata/G-1.json", "{\"formKey\":\"Inspections/safety\"}");
        File retrieved = record(StoragePaths.retrievedFolder, "safety_2", "G-1");

        PendingInstanceChooserList send = (PendingInstanceChooserList) RegisteredDevice.openTab(NavBarStyleMainActivity.TAB_SEND, "pending");
        ActivityController<UpdateGetDataStatusActivity> status = deleteAll(send);
        assertEquals(java.util.Collections.singletonList("G-1"), status.getIntent().getStringArrayListExtra("selected_items"));
        assertEquals("\n", read(new File(device.getRoot(), "getdata/G-1.status")));
        assertFalse(retrieved.exists());
    }

    @Test
    public void aRetrievedRecordDeletedFromTheReviewListIsReleasedToo() throws Exception {
        device.write("getdata/G-1.json", "{\"formKey\":\"Inspections/safety\"}");
        File retrieved = device.saveRecord(StoragePaths.retrievedFolder, "safety_2", "complete", "G-1", "<data id=\"safety\"><q>ok</q></data>");

        AdvancedInstanceChooserList review = (AdvancedInstanceChooserList) RegisteredDevice.openTab(NavBarStyleMainActivity.TAB_REVIEW, "completed");
        ActivityController<UpdateGetDataStatusActivity> status = deleteAll(review);
        assertEquals(java.util.Collections.singletonList("G-1"), status.getIntent().getStringArrayListExtra("selected_items"));
        assertEquals("\n", read(new File(device.getRoot(), "getdata/G-1.status")));
        assertFalse(retrieved.exists());
    }

    /** The list's Select all, Delete and its confirmation: the status screen the list starts, run to its end. */
    private static ActivityController<UpdateGetDataStatusActivity> deleteAll(Activity list) throws Exception {
        list.findViewById(R.id.select_all_button).performClick();
        list.findViewById(R.id.delete_button).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> Shadows.shadowOf(list).peekNextStartedActivityForResult() != null);
        ActivityController<UpdateGetDataStatusActivity> status = Robolectric.buildActivity(UpdateGetDataStatusActivity.class,
                Shadows.shadowOf(list).getNextStartedActivityForResult().intent).setup();
        TestSupport.waitFor(() -> status.get().isFinishing());
        return status;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
