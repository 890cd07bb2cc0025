package com.renvorio.doforms.android.activities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
        StartUpActivityTest.leaveAndReturn(notices);
    }
}
