package com.renvorio.doforms.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import com.renvorio.doforms.android.services.TrackingService;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** A fix taken by the tracking service reaches the GPS monitor and is sent to the data-center server stand-in's GPS endpoint. */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.renvorio.doforms.android.app.App.class)
public class GpsUploadTest {
    @Rule
    public TestSupport dataCenter = new TestSupport();

    @Test
    public void aTrackedFixArrivesOnTheServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StartApp.prepareDevice();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("tracking", "60").commit();
        // the device's battery state, a sticky broadcast on a phone
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        Robolectric.buildService(TrackingService.class).create();

        TestSupport.gpsFix(40.0413, -75.3779);
        // the service takes its best fix once its prepare time (10 s, twice over) has passed and
        // reports it to the GPS monitor
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        AtomicReference<Location> reported = new AtomicReference<>();
        TestSupport.waitFor(Duration.ZERO, () -> {
            for (Intent sent : shadowOf(app).getBroadcastIntents()) {
                if ("GPSMonitor".equals(sent.getAction())) {
                    reported.set(sent.getParcelableExtra("GPSMonitor"));
                }
            }
            return reported.get() != null;
        });
        assertNotNull(reported.get());
        assertEquals(40.0413, reported.get().getLatitude(), 1e-9);
        assertEquals(-75.3779, reported.get().getLongitude(), 1e-9);

        File sent = dataCenter.uploadedPart(Duration.ZERO, "uploads/submissionGPS", "tracking_");
        assertNotNull(sent);
        String rows = new String(Files.readAllBytes(sent.toPath()), StandardCharsets.UTF_8);
        assertTrue(rows, rows.contains("40.0413") && rows.contains("-75.3779"));
    }
}
