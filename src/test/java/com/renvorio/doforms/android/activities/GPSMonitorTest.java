package com.renvorio.doforms.android.activities;

import static org.junit.Assert.assertEquals;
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

    @Test
    public void aFrozenScreenKeepsItsSentFixesWhenItComesBack() throws Exception {
        StartApp.prepareDevice();
        org.robolectric.android.controller.ActivityController<GPSMonitor> controller =
                Robolectric.buildActivity(GPSMonitor.class).setup().visible();
        GPSMonitor monitor = controller.get();
        android.location.Location fix = new android.location.Location("gps");
        fix.setLatitude(40.7);
        fix.setLongitude(-74.0);
        fix.setTime(System.currentTimeMillis());
        monitor.addLocation(fix, true);
        // the user freezes the screen, leaves it and comes back to it
        monitor.onFreeze(new android.widget.Button(monitor));
        controller.pause().resume();
        monitor.sentList.measure(0, 0);
        monitor.sentList.layout(0, 0, 480, 800);
        assertEquals(1, monitor.sentList.getAdapter().getCount());
    }
}
