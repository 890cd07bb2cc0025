package com.renvorio.doforms.android.activities;

import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.os.Looper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The server notice screen of a signed-in device: it fetches the notices and lists them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = RegisteredDevice.PassedApp.class)
public class ServiceNoticeUpdateActivityTest {
    @Rule
    public RegisteredDevice device = new RegisteredDevice();

    @Test
    public void theScreenComesBackAfterTheUserLeftIt() throws Exception {
        device.write("notices/a-holiday.txt", "Office closed\nFriday is a holiday");
        ActivityController<ServiceNoticeUpdateActivity> notices = Robolectric.buildActivity(ServiceNoticeUpdateActivity.class).setup();
        notices.pause().stop();
        notices.restart().start().resume();
        // a device requeries the cursors the screen manages as it comes back and throws on one it
        // cannot (Robolectric keeps them aside, so this does it here)
        for (Cursor managed : Shadows.shadowOf(notices.get()).getManagedCursors()) {
            assertTrue("a managed cursor is closed: " + managed, managed.requery());
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }
}
