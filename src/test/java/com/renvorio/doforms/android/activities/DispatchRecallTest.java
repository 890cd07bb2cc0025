package com.renvorio.doforms.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.TestSupport;
import com.renvorio.doforms.android.services.MyFirebaseMessageService;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import paths.StoragePaths;

/**
 * A job the office has recalled: the next status the device sends is answered with the recall, the
 * recall screen asks the user to acknowledge it, and the acknowledged job leaves the device; a
 * recall pushed while another app is in front is told in a notification.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = RegisteredDevice.PassedApp.class)
public class DispatchRecallTest {
    @Rule
    public RegisteredDevice device = new RegisteredDevice();

    /** A job downloaded before the office recalled it. */
    private File downloadedJob() throws Exception {
        File job = new File(StoragePaths.dispatchDir + "visit_1/visit_1.xml");
        job.getParentFile().mkdirs();
        Files.write(job.toPath(), "<data id=\"visit\"><site>North</site></data>".getBytes(StandardCharsets.UTF_8));
        FileDbAdapter fda = new FileDbAdapter(device.context);
        fda.open();
        fda.insertFile(job.getPath(), "dispatch", "", "Jobs", "Jobs", "visit", "Pump at North", "Jobs/visit", "R-1");
        fda.close2();
        return job;
    }

    private void inFront(String packageName) {
        ActivityManager.RunningTaskInfo front = new ActivityManager.RunningTaskInfo();
        front.topActivity = new ComponentName(packageName, "Main");
        Shadows.shadowOf(device.context.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(front));
    }

    @Test
    public void aRecalledJobIsAcknowledgedAndLeavesTheDevice() throws Exception {
        device.write("records/R-1.json", "{\"formKey\":\"Jobs/visit\",\"recordName\":\"Pump at North\","
                + "\"status\":\"recalled\",\"recalledBy\":\"Dana\"}");
        File job = downloadedJob();
        FileDbAdapter fda = new FileDbAdapter(device.context);
        inFront(device.context.getPackageName());

        DispatchListActivity list = Robolectric.buildActivity(DispatchListActivity.class).setup().get();
        ListView view = list.getListView();
        View row = view.getAdapter().getView(0, null, view);
        ((CheckBox) row.findViewById(R.id.twolinecheckbox)).performClick();
        list.findViewById(R.id.reject_sort_button).performClick();
        ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        TestSupport.waitFor(() -> app.peekNextStartedActivity() != null
                && DispatchRecallActivity.class.getName().equals(app.peekNextStartedActivity().getComponent().getClassName()));

        Intent recall = app.getNextStartedActivity();
        DispatchRecallActivity screen = Robolectric.buildActivity(DispatchRecallActivity.class, recall).setup().get();
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.dispatch_recall_message, "Pump at North", "Dana"),
                Shadows.shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(screen::isFinishing);

        assertEquals(Arrays.asList("Rejected", "Acknowledged"),
                Files.readAllLines(new File(device.getRoot(), "records/R-1.status").toPath()));
        assertFalse(job.exists());
        fda.openReadOnly();
        android.database.Cursor rows = fda.queryFilesBySmsKey("R-1");
        assertEquals(0, rows.getCount());
        rows.close();
        fda.release();
    }

    @Test
    public void aRecallPushedWhileTheAppIsAwayIsNotified() throws Exception {
        device.write("records/R-1.json", "{\"projectId\":\"Jobs\",\"formId\":\"visit\",\"formName\":\"Site visit\","
                + "\"recordName\":\"Pump at North\",\"status\":\"recalled\",\"recalledBy\":\"Dana\"}");
        device.write("records/R-1.status", "Received\n"); // recalled after the device received it
        downloadedJob();
        inFront("com.example.other");
        FirebaseApp.initializeApp(device.context, new FirebaseOptions.Builder().setApplicationId("1:12345:android:1")
                .setGcmSenderId("12345").build(), device.server.baseUrl());

        Robolectric.buildService(MyFirebaseMessageService.class, new Intent().putExtra("from", "12345")).create().startCommand(0, 1);
        NotificationManager notices = device.context.getSystemService(NotificationManager.class);
        TestSupport.waitFor(() -> !Shadows.shadowOf(notices).getAllNotifications().isEmpty());

        Notification recalled = Shadows.shadowOf(notices).getAllNotifications().get(0);
        assertEquals(device.context.getString(R.string.dispatch_recall_message, "Pump at North", "Dana"),
                Shadows.shadowOf(recalled).getContentText().toString());
    }
}
