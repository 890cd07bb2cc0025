package com.renvorio.doforms.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.TestSupport;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start-up screen of a device whose setup is done: its sync's result and the server notices. */
@RunWith(RobolectricTestRunner.class)
@Config(application = RegisteredDevice.PassedApp.class)
public class StartUpActivityTest {
    @Rule
    public RegisteredDevice device = new RegisteredDevice();

    /** The screen again after its sync finished (3 forms, 2 of them new) and while it shows the result. */
    private static ActivityController<StartUpActivity> afterTheSync() {
        Bundle state = new Bundle();
        state.putStringArrayList("key result", new ArrayList<>(Arrays.asList("1", "3", "2", "0", "0", "0")));
        state.putInt("key current dialog", 3);
        return Robolectric.buildActivity(StartUpActivity.class).setup(state);
    }

    /**
     * The user leaves the screen (another screen opens over it) and comes back to it. A device then
     * requeries the cursors the screen manages and throws on one it cannot (Robolectric keeps them
     * aside, so this does it here).
     */
    static void leaveAndReturn(ActivityController<?> start) {
        start.pause().stop();
        start.restart().start().resume();
        for (Cursor managed : Shadows.shadowOf(start.get()).getManagedCursors()) {
            assertTrue("a managed cursor is closed: " + managed, managed.requery());
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theScreenComesBackAfterTheUserLeftIt() throws Exception {
        leaveAndReturn(afterTheSync());
    }

    @Test
    public void theScreenComesBackAfterTheUserLeftItWhileTheNoticesCame() throws Exception {
        device.write("notices/a-holiday.txt", "Office closed\nFriday is a holiday");
        ActivityController<StartUpActivity> start = afterTheSync();
        // Done on the sync's result fetches the server notices
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        leaveAndReturn(start);
    }

    /** The notices could not be fetched (no connection); the user taps Retry and this time they come. */
    @Test
    public void theNoticesAreShownWhenTheRetryOfTheirFetchSucceeds() throws Exception {
        device.write("notices/a-holiday.txt", "Office closed\nFriday is a holiday");
        StartUpActivity start = afterTheSync().get();
        start.updateComplete(new ArrayList<>(Arrays.asList("3", "")));
        AlertDialog failed = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        failed.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // the result's dialog (4) again, after the fetch's progress dialog
        TestSupport.waitFor(() -> Integer.valueOf(4).equals(Shadows.shadowOf(start).getLastShownDialogId()));
        assertEquals(start.getString(R.string.server_notice), String.valueOf(Shadows.shadowOf(ShadowAlertDialog.getLatestDialog()).getTitle()));
    }
}
