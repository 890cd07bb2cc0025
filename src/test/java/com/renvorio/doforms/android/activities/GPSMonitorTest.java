package com.renvorio.doforms.android.activities;

import static org.junit.Assert.assertFalse;

import com.renvorio.doforms.android.StartApp;
import com.renvorio.doforms.android.app.App;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The GPS monitor of the settings opens before the tracking service has sent anything. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class GPSMonitorTest {

    @Test
    public void opensBeforeTrackingHasRun() throws Exception {
        StartApp.prepareDevice();
        GPSMonitor monitor = Robolectric.buildActivity(GPSMonitor.class).setup().get();
        assertFalse(monitor.isFinishing());
    }
}
