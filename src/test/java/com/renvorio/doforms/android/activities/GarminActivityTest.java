package com.renvorio.doforms.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GarminActivityTest {

    @Test
    public void aPointIsHandedToTheNavigatorForNavigation() {
        Intent start = new Intent().putExtra("NAV_OPTIONS", 1).putExtra("LATITUDE", 40.25).putExtra("LONGTITUDE", -75.5)
                .putExtra("ACTION", 1);
        org.robolectric.android.controller.ActivityController<GarminActivity> screen =
                Robolectric.buildActivity(GarminActivity.class, start).setup();
        // the screen closes itself ten seconds later
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();

        List<ShadowLog.LogItem> reported = ShadowLog.getLogsForTag("NavigationProvider");
        assertEquals(1, reported.size());
        String[] point = reported.get(0).msg.substring("startNavigation ".length()).split(",");
        assertTrue(reported.get(0).msg.startsWith("startNavigation "));
        assertEquals(40.25, Double.parseDouble(point[0]), 1e-6);
        assertEquals(-75.5, Double.parseDouble(point[1]), 1e-6);
    }
}
