package com.renvorio.doforms.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.TestSupport;
import com.renvorio.doforms.android.utilities.AppUtils;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import paths.StoragePaths;

/** The review tab lists the saved records: one opens in the form screen, another is deleted from the device. */
@RunWith(RobolectricTestRunner.class)
@Config(application = RegisteredDevice.PassedApp.class)
public class ReviewRecordsTest {
    @Rule
    public RegisteredDevice device = new RegisteredDevice();

    private File save(String name) throws Exception {
        File record = new File(StoragePaths.instancesDir + name + "/" + name + ".xml");
        record.getParentFile().mkdirs();
        Files.write(record.toPath(), "<data id=\"safety\"><q>ok</q></data>".getBytes(StandardCharsets.UTF_8));
        FileDbAdapter fda = new FileDbAdapter(device.context);
        fda.open();
        fda.insertFile(record.getPath(), "instance", "incomplete", "Inspections", "Inspections", "safety",
                "Safety check", "Inspections/safety", "");
        fda.close2();
        return record;
    }

    @Test
    public void aSavedRecordOpensInTheFormScreenAndAnotherIsDeleted() throws Exception {
        File first = save("safety_2024-01-01_10-00-00");
        File second = save("safety_2024-01-02_10-00-00");

        AdvancedInstanceChooserList review = (AdvancedInstanceChooserList) RegisteredDevice.openTab(
                NavBarStyleMainActivity.TAB_REVIEW, "saved");
        ListView list = review.getListView();
        assertEquals(2, list.getCount());

        // a tap on the first row opens it in the form screen
        list.getAdapter().getView(0, null, list).performClick();
        Intent open = Shadows.shadowOf(review).getNextStartedActivity();
        assertEquals(AppUtils.getFormEntryAction(review), open.getAction());
        assertEquals(first.getPath(), open.getStringExtra("instancepath"));
        assertEquals("safety", open.getStringExtra("form_id"));

        // the second is checked and deleted from the device
        list.getAdapter().getView(1, null, list).findViewById(R.id.twolinecheckbox).performClick();
        review.findViewById(R.id.delete_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> review.getListView().getCount() == 1);
        assertEquals(1, review.getListView().getCount());
        assertFalse(second.exists());
        FileDbAdapter fda = new FileDbAdapter(device.context);
        fda.openReadOnly();
        assertFalse(fda.hasFileByPath(second.getPath()));
        fda.release();
    }
}
