package com.renvorio.doforms.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import com.renvorio.doforms.android.services.TrackingService;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import server.DataCenterServer;

/** A fix taken by the tracking service is sent to the data-center server stand-in's GPS endpoint. */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.renvorio.doforms.android.app.App.class)
public class GpsUploadTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aTrackedFixArrivesOnTheServer() throws Exception {
        DataCenterServer server = new DataCenterServer(tmp.getRoot(), 0);
        server.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            StartApp.prepareDevice();
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString("data_center_url", server.baseUrl()).putString("tracking", "60").commit();
            app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
            Robolectric.buildService(TrackingService.class).create();

            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(40.0413);
            fix.setLongitude(-75.3779);
            fix.setAccuracy(5f);
            fix.setTime(System.currentTimeMillis());
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
            ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);

            File sent = null;
            for (int i = 0; i < 300 && sent == null; i++) {
                File[] uploads = new File(tmp.getRoot(), "uploads/submissionGPS").listFiles();
                File[] parts = uploads != null && uploads.length > 0
                        ? uploads[0].listFiles((dir, name) -> name.startsWith("tracking_")) : null;
                sent = parts != null && parts.length > 0 ? parts[0] : null;
                Thread.sleep(100);
            }
            assertNotNull(sent);
            String rows = new String(Files.readAllBytes(sent.toPath()), StandardCharsets.UTF_8);
            assertTrue(rows, rows.contains("40.0413") && rows.contains("-75.3779"));
        } finally {
            server.stop();
        }
    }
}
