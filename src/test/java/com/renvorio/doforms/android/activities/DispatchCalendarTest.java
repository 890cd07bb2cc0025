package com.renvorio.doforms.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import com.renvorio.doforms.android.views.calendar.DayModel;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import paths.StoragePaths;

/** The jobs tab's calendar shows, on the day a scheduled job is due, how many jobs are due. */
@RunWith(RobolectricTestRunner.class)
@Config(application = RegisteredDevice.PassedApp.class)
public class DispatchCalendarTest {
    @Rule
    public RegisteredDevice device = new RegisteredDevice();

    @Test
    public void aScheduledJobIsCountedOnItsDueDay() throws Exception {
        File file = new File(StoragePaths.dispatchDir + "visit_1/visit_1.xml");
        file.getParentFile().mkdirs();
        java.nio.file.Files.write(file.toPath(), "<data id=\"visit\"/>".getBytes("UTF-8"));
        String job = file.getPath();
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        FileDbAdapter fda = new FileDbAdapter(device.context);
        fda.open();
        fda.insertFile(job, "dispatch", "", "Jobs", "Jobs", "visit", "Pump at North", "Jobs/visit", "R-1");
        fda.updateStartEndTime(job, today + "T12:00:00", today + "T13:00:00");
        fda.close2();

        DispatchCalendarActivity calendar = (DispatchCalendarActivity) RegisteredDevice.openTab(
                NavBarStyleMainActivity.TAB_JOB, DispatchTabbedActivity.calendarTabPreferenceKey);

        String day = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault()).format(new Date());
        boolean marked = false;
        for (Object model : calendar.calendarView.dayModels) {
            marked |= ((DayModel) model).dateText.equals(day) && ((DayModel) model).hasEvent;
        }
        assertTrue(marked);
        assertEquals("1", calendar.calendarView.eventStore.preferences.getString(day + " TEXT", ""));
    }

    @Test
    public void theJobsScreenStillFollowsDispatchEventsAfterTwoNewIntents() throws Exception {
        org.robolectric.android.controller.ActivityController<DispatchTabbedActivity> controller =
                org.robolectric.Robolectric.buildActivity(DispatchTabbedActivity.class).setup();
        controller.newIntent(new Intent());
        controller.newIntent(new Intent());
        DispatchTabbedActivity jobs = controller.get();
        jobs.getTabHost().setCurrentTabByTag(DispatchTabbedActivity.calendarTabPreferenceKey);
        // a dispatch event sets the tabs up anew, on the list of all jobs
        device.context.sendBroadcast(new Intent("com.renvorio.doforms.android.services.displayevent"));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DispatchTabbedActivity.allITvPreferenceKey, jobs.getTabHost().getCurrentTabTag());
    }

    @Test
    public void aDeletedJobsCountLeavesItsDay() throws Exception {
        File file = new File(StoragePaths.dispatchDir + "visit_1/visit_1.xml");
        file.getParentFile().mkdirs();
        java.nio.file.Files.write(file.toPath(), "<data id=\"visit\"/>".getBytes("UTF-8"));
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        FileDbAdapter fda = new FileDbAdapter(device.context);
        fda.open();
        fda.insertFile(file.getPath(), "dispatch", "", "Jobs", "Jobs", "visit", "Pump at North", "Jobs/visit", "R-1");
        fda.updateStartEndTime(file.getPath(), today + "T12:00:00", today + "T13:00:00");
        fda.close2();
        DispatchCalendarActivity calendar = (DispatchCalendarActivity) RegisteredDevice.openTab(
                NavBarStyleMainActivity.TAB_JOB, DispatchTabbedActivity.calendarTabPreferenceKey);
        String day = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault()).format(new Date());
        assertEquals("1", calendar.calendarView.eventStore.preferences.getString(day + " TEXT", ""));

        // the job is deleted and the dispatch service tells the screens: the day shows no count any more
        fda.open();
        fda.deleteFileBySmsKey("R-1");
        fda.close2();
        device.context.sendBroadcast(new Intent("com.renvorio.doforms.android.services.displayevent"));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        for (Object model : calendar.calendarView.dayModels) {
            assertFalse(((DayModel) model).dateText.equals(day) && ((DayModel) model).hasEvent);
        }
        assertNull(calendar.calendarView.eventStore.preferences.getString(day + " TEXT", null));
    }
}
