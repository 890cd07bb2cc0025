package com.renvorio.doforms.android.services;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import com.renvorio.doforms.android.StartApp;
import com.renvorio.doforms.android.TestSupport;
import com.renvorio.doforms.android.app.App;
import com.renvorio.doforms.android.tasks.GeofenceSendTask;
import com.renvorio.doforms.android.utilities.Geofence;
import com.renvorio.doforms.android.utilities.GeofenceEvent;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.KeyStoreCrypto;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.database.FileDbAdapter2;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

/** A dispatched record's geofence is fetched, the app's geofence service sees the device enter it and leave it and uploads the events. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class GeofenceMonitorServiceTest {
    @Rule
    public TestSupport dataCenter = new TestSupport();

    @Test
    public void enteringADispatchedGeofenceIsSentToTheServer() throws Exception {
        dataCenter.write("settings/GeoFencesServlet-GET_GEOFENCES_RECORDS.json", "{\"rowsDataLength\":1,"
                + "\"rowsData\":{\"G_1\":{\"Key\":\"GF-7\",\"Name\":\"Depot\",\"Location\":\"1 Main St\","
                + "\"Description\":\"yard\",\"Radius\":100,\"Latitude\":40.0413,\"Longitude\":-75.3779}}}");
        boolean keyFile = KeyStoreCrypto.keyFileFlag;
        boolean migration = KeyStoreCrypto.migrationEnabled;
        try {
            Application app = RuntimeEnvironment.getApplication();
            StartApp.prepareDevice();
            // the device is on Wi-Fi (the stand-in's default network is a slow mobile one, on which sending waits)
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                    ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                            NetworkInfo.State.CONNECTED));
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("tracking", "5").commit();
            // the app's default: its database is the encrypted one (SQLCipher stand-in)
            KeyStoreCrypto.keyFileFlag = true;
            KeyStoreCrypto.migrationEnabled = true;
            FileDbAdapter.tablesChecked = false;
            FileDbAdapter fda = new FileDbAdapter(app);
            fda.open();
            assertTrue(((FileDbAdapter2) fda.baseAdapter).database2 instanceof net.zetetic.database.sqlcipher.SQLiteDatabase);
            fda.savePodMobileKey("5551234567", "1234", "Field tech", "MK-1");
            fda.close2();

            assertTrue(AppUtils.instance.updateDispatchedGeofences(app, "REC-1"));
            // the app's start: its startup provider (installed with the app, as on a device) follows the
            // process's screens, and the first screen shown starts the geofence service
            Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class, app.getPackageName() + ".androidx-startup");
            Robolectric.buildActivity(android.app.Activity.class).setup();
            Intent started = shadowOf(app).getNextStartedService();
            Robolectric.buildService(GeofenceMonitorService.class, started).create().startCommand(0, 1);

            TestSupport.gpsFix(40.0414, -75.3779);

            // the service's clock runs ten times as fast as real time meanwhile
            File sent = dataCenter.uploadedPart(Duration.ofMillis(200), "uploads/submissionGeofences", "geofence_");
            assertNotNull(sent);
            String xml = new String(Files.readAllBytes(sent.toPath()), StandardCharsets.UTF_8);
            assertTrue(xml, xml.contains("<geofenceKey>GF-7</geofenceKey>") && xml.contains("<type>enter</type>")
                    && xml.contains("<recordKey>REC-1</recordKey>") && xml.contains("<mobileUnitKey>MK-1</mobileUnitKey>"));

            // leaving it sends the exit at once, not at the service's timed run two minutes on; a fix that comes
            // while the enter's send is still running waits for that run, so the device leaves once it has ended
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            TestSupport.waitFor(Duration.ofMillis(200), () -> !GeofenceMonitorService.isSendingGeofenceData);
            TestSupport.gpsFix(40.06, -75.3779);
            File[] exit = {null};
            TestSupport.waitFor(Duration.ofMillis(200), Duration.ofSeconds(10), () -> {
                for (File upload : new File(dataCenter.getRoot(), "uploads/submissionGeofences").listFiles()) {
                    for (File part : upload.listFiles((dir, name) -> name.startsWith("geofence_"))) {
                        if (new String(Files.readAllBytes(part.toPath()), StandardCharsets.UTF_8).contains("<type>exit</type>")) {
                            exit[0] = part;
                        }
                    }
                }
                return exit[0] != null;
            });
            assertNotNull(exit[0]);
        } finally {
            // the flags are static: the next test in this JVM gets them back as it left them
            KeyStoreCrypto.keyFileFlag = keyFile;
            KeyStoreCrypto.migrationEnabled = migration;
        }
    }

    @Test
    public void aGeofenceNamedWithAnAmpersandIsSentAsWellFormedXml() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StartApp.prepareDevice();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED));
        FileDbAdapter.tablesChecked = false;
        FileDbAdapter fda = new FileDbAdapter(app);
        fda.open();
        fda.savePodMobileKey("5551234567", "1234", "Field tech", "MK-1");
        Geofence depot = new Geofence();
        depot.geofenceKey = "GF-8";
        depot.mobileUnitKey = "MK-1";
        depot.name = "Smith & Sons";
        depot.address = "1 Main St";
        depot.description = "yard";
        depot.radius = 100;
        fda.saveGeofence(depot);
        GeofenceEvent event = new GeofenceEvent();
        event.geofenceKey = "GF-8";
        event.mobileUnitKey = "MK-1";
        event.eventDate = "2026-12-16 09:00:00";
        event.type = "enter";
        fda.insertGeofenceEvent(event);
        fda.close2();

        GeofenceSendTask task = new GeofenceSendTask();
        task.context = app;
        task.doInBackground(new Object[0]);

        File sent = dataCenter.uploadedPart(Duration.ZERO, "uploads/submissionGeofences", "geofence_");
        assertNotNull(sent);
        String xml = new String(Files.readAllBytes(sent.toPath()), StandardCharsets.UTF_8);
        assertTrue(xml, xml.contains("<geofenceKey>GF-8</geofenceKey>") && xml.contains("<name>Smith &amp; Sons</name>"));
        javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new java.io.ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    /** Stopping the geofence service ends the location updates it asked for: no fix reaches the destroyed service. */
    @Test
    public void aStoppedServiceTakesNoMoreFixes() throws Exception {
        StartApp.prepareDevice();
        org.robolectric.shadows.ShadowLocationManager gps = shadowOf((android.location.LocationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
        org.robolectric.android.controller.ServiceController<GeofenceMonitorService> service =
                Robolectric.buildService(GeofenceMonitorService.class).create();
        assertTrue(!gps.getLocationUpdateListeners().isEmpty());

        service.destroy();
        assertTrue(gps.getLocationUpdateListeners().isEmpty());
    }

    /** The heartbeat service's run sends two logs; both uploads' ends send a heartbeat, and the next run is timed once. */
    @Test
    public void aHeartbeatRunTimesTheNextRunOnce() throws Exception {
        BayadaHeartBeatService service = Robolectric.buildService(BayadaHeartBeatService.class).create().get();
        java.lang.reflect.Field timerField = BayadaHeartBeatService.class.getDeclaredField("timer");
        timerField.setAccessible(true);
        ((java.util.Timer) timerField.get(null)).cancel();
        int[] timed = {0};
        timerField.set(null, new java.util.Timer() {
            @Override
            public void schedule(java.util.TimerTask task, long delay) {
                timed[0]++;
            }
        });
        service.TIMER_PERIOD = 60 * 60 * 1000;
        service.sendingFlag = true; // as the run sets it before the two uploads
        java.lang.reflect.Method uploadEnded = BayadaHeartBeatService.class.getDeclaredMethod("sendHeartBeat", String.class, String.class, String.class);
        uploadEnded.setAccessible(true);
        uploadEnded.invoke(service, "2026-12-16_09-00-00", "L-1", "support.zip");
        uploadEnded.invoke(service, "2026-12-16_09-00-00", "L-2", "action.zip");
        org.junit.Assert.assertEquals(1, timed[0]);
        service.onDestroy();
    }
}
