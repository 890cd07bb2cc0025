package com.renvorio.doforms.android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import com.renvorio.doforms.android.utilities.AppUtils;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import paths.StoragePaths;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TrackingServiceTest {

    @Test
    public void aFixFromTheLocationProviderReachesTrackingService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppUtils.setGlobalContext(app);
        StoragePaths.init(app);
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("tracking", "60").commit();
        // the device's battery state, a sticky broadcast on a phone
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        Robolectric.buildService(TrackingService.class).create();

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.0413);
        fix.setLongitude(-75.3779);
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // the service takes its best fix once its prepare time (10 s, twice over) has passed and
        // reports it to the GPS monitor
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        Location reported = null;
        for (int i = 0; i < 300 && reported == null; i++) {
            for (Intent sent : shadowOf(app).getBroadcastIntents()) {
                if ("GPSMonitor".equals(sent.getAction())) {
                    reported = sent.getParcelableExtra("GPSMonitor");
                }
            }
            Thread.sleep(100);
        }
        assertNotNull(reported);
        assertEquals(40.0413, reported.getLatitude(), 1e-9);
        assertEquals(-75.3779, reported.getLongitude(), 1e-9);
    }
}
