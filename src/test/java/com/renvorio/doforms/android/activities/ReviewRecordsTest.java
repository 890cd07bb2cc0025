package com.renvorio.doforms.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.ListPreference;
import android.widget.ListView;
import android.widget.TextView;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.TestSupport;
import com.renvorio.doforms.android.utilities.AppUtils;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.preferences.ServerPreferences;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import paths.StoragePaths;

/**
 * The review tab lists the saved records: one opens in the form screen, another is deleted from the device;
 * a bulk signature is taken for the selected ones; a sent record kept on the device is in the Sent tab; the settings' sort choice orders them by form name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = RegisteredDevice.PassedApp.class)
public class ReviewRecordsTest {
    @Rule
    public RegisteredDevice device = new RegisteredDevice();

    private File save(String name) throws Exception {
        return save(name, "Safety check");
    }

    private File save(String name, String form) throws Exception {
        File record = new File(StoragePaths.instancesDir + name + "/" + name + ".xml");
        record.getParentFile().mkdirs();
        Files.write(record.toPath(), "<data id=\"safety\"><q>ok</q></data>".getBytes(StandardCharsets.UTF_8));
        FileDbAdapter fda = new FileDbAdapter(device.context);
        fda.open();
        fda.insertFile(record.getPath(), "instance", "incomplete", "Inspections", "Inspections", "safety",
                form, "Inspections/safety", "");
        fda.close2();
        return record;
    }

    /** A saved record that waits for the bulk signature. */
    private void saveAwaitingBulkSignature() throws Exception {
        File record = save("safety_2024-01-01_10-00-00");
        FileDbAdapter fda = new FileDbAdapter(device.context);
        fda.open();
        fda.updateBulkSignatureStatus(record.getPath(), "true");
        fda.close2();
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

    @Test
    public void theDeleteQuestionCountsTheRecordsCheckedWhenItIsAsked() throws Exception {
        save("safety_2024-01-01_10-00-00");
        save("safety_2024-01-02_10-00-00");
        AdvancedInstanceChooserList review = (AdvancedInstanceChooserList) RegisteredDevice.openTab(
                NavBarStyleMainActivity.TAB_REVIEW, "saved");
        ListView list = review.getListView();
        // one checked, Delete from device, No; then the other checked too, Delete from device again
        list.getAdapter().getView(0, null, list).findViewById(R.id.twolinecheckbox).performClick();
        review.findViewById(R.id.delete_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        list.getAdapter().getView(1, null, list).findViewById(R.id.twolinecheckbox).performClick();
        review.findViewById(R.id.delete_button).performClick();
        assertEquals(review.getString(R.string.delete_confirm_many, 2),
                Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void bulkSignatureIsTakenOnTheSketchScreenAndItsResultReachesTheList() throws Exception {
        saveAwaitingBulkSignature();
        AdvancedInstanceChooserList review = (AdvancedInstanceChooserList) RegisteredDevice.openTab(
                NavBarStyleMainActivity.TAB_REVIEW, "saved");
        android.app.Activity main = review.getParent().getParent();
        // the tab screens shown, as the platform's tab host knows them
        Shadows.shadowOf((android.app.ActivityGroup) main).setCurrentActivity(review.getParent());
        Shadows.shadowOf((android.app.ActivityGroup) review.getParent()).setCurrentActivity(review);

        ListView list = review.getListView();
        list.getAdapter().getView(0, null, list).findViewById(R.id.twolinecheckbox).performClick();
        review.findViewById(R.id.bulk_signature_button).performClick();
        // no app takes the external signature message here: the app's own sketch screen opens, from the main screen
        Intent sketch = Shadows.shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(SketchActivity.class.getName(), sketch.getComponent().getClassName());
        SketchActivity pad = Robolectric.buildActivity(SketchActivity.class, sketch).setup().visible().get();
        // the device creates the shown pad's surface and tells its holder (Robolectric calls no holder callback)
        android.view.SurfaceHolder holder = pad.drawView.getHolder();
        pad.drawView.surfaceCreated(holder);
        long t = android.os.SystemClock.uptimeMillis();
        pad.drawView.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.drawView.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 10, android.view.MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.findViewById(R.id.doneButton).performClick();
        Intent signed = Shadows.shadowOf(pad).getResultIntent();
        // the pad fills the screen above its buttons, so the signature holds the stroke (it was one pixel high)
        android.graphics.Bitmap image = android.graphics.BitmapFactory.decodeFile(signed.getStringExtra("sketching_result"));
        assertTrue("signature height " + image.getHeight(), image.getHeight() > 40);
        Shadows.shadowOf(main).receiveResult(sketch, Shadows.shadowOf(pad).getResultCode(), signed);
        assertEquals(signed.getStringExtra("sketching_result"), review.bulkSignatureFile);
    }

    @Test
    public void bulkSignatureFromAListOpenedAloneOpensTheSketchScreen() throws Exception {
        saveAwaitingBulkSignature();
        // the list as the search screen opens it: on its own, with no tab screen around it
        AdvancedInstanceChooserList found = Robolectric.buildActivity(AdvancedInstanceChooserList.class,
                new Intent().putExtra("type", "instance").putExtra("status", "incomplete")).setup().get();
        TestSupport.waitFor(() -> found.getListAdapter() != null && found.getListView().getCount() == 1);
        ListView list = found.getListView();
        list.getAdapter().getView(0, null, list).findViewById(R.id.twolinecheckbox).performClick();
        found.findViewById(R.id.bulk_signature_button).performClick();
        Intent sketch = Shadows.shadowOf(found).getNextStartedActivityForResult().intent;
        assertEquals(SketchActivity.class.getName(), sketch.getComponent().getClassName());
    }

    @Test
    public void theSettingsSortChoiceListsTheRecordsByFormName() throws Exception {
        save("zinc_2024-01-01_10-00-00", "Zinc audit");
        save("area_2024-01-02_10-00-00", "Area check");
        // the settings screen shows the sort choice (its default is kept); the user picks "Form name"
        ListPreference sort = (ListPreference) Robolectric.buildActivity(ServerPreferences.class).setup().get()
                .findPreference("sort_review_by");
        sort.setValueIndex(Arrays.asList(sort.getEntries()).indexOf("Form name"));

        AdvancedInstanceChooserList review = (AdvancedInstanceChooserList) RegisteredDevice.openTab(
                NavBarStyleMainActivity.TAB_REVIEW, "saved");
        ListView list = review.getListView();
        assertEquals(2, list.getCount());
        List<String> first = new ArrayList<>();
        for (TextView text : TestSupport.findAll(list.getAdapter().getView(0, null, list), TextView.class)) {
            first.add(text.getText().toString());
        }
        assertTrue(first + " comes first", first.contains("Area check"));
    }

    @Test
    public void aSentRecordKeptOnTheDeviceShowsInTheReviewTabsSentTab() throws Exception {
        // a sent record is kept as a backup (type "backup", no status), as the send screen keeps it
        File sent = device.saveRecord(StoragePaths.instancesDir, "safety_sent", "", "", "<data id=\"safety\"><q>ok</q></data>");
        FileDbAdapter fda = new FileDbAdapter(device.context);
        fda.open();
        fda.updateFileType2(sent.getPath(), "backup");
        fda.close2();

        AdvancedInstanceChooserList review = (AdvancedInstanceChooserList) RegisteredDevice.openTab(
                NavBarStyleMainActivity.TAB_REVIEW, "sent");
        android.widget.TabHost host = ((android.app.TabActivity) review.getParent()).getTabHost();
        assertEquals("sent", host.getCurrentTabTag());
        assertEquals("Sent (1)", ((TextView) host.getTabWidget().getChildTabViewAt(2)
                .findViewById(android.R.id.title)).getText().toString());
        assertEquals(1, review.getListView().getCount());
    }
}
