package org.raltalor.collect.android.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import com.renvorio.doforms.android.StartApp;
import com.renvorio.doforms.android.app.App;
import com.renvorio.doforms.android.services.GeofenceMonitorService;
import com.renvorio.doforms.android.utilities.Geofence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The tracking switch in settings reaches the geofence service: with tracking off it no longer watches the fences. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class ServerPreferencesTest {

    @Test
    public void trackingSwitchedOffStopsTheGeofenceWatch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StartApp.prepareDevice();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("tracking", "300").commit();
        FileDbAdapter.tablesChecked = false;
        FileDbAdapter fda = new FileDbAdapter(app);
        fda.open();
        Geofence depot = new Geofence();
        depot.geofenceKey = "GF-7";
        depot.name = "Depot";
        depot.geofenceType = "customer";
        depot.latitude = 40.0413;
        depot.longitude = -75.3779;
        depot.radius = 100;
        fda.saveGeofence(depot);
        fda.close2();
        ((App) app).startGeofenceServiceRunnable.run();
        Robolectric.buildService(GeofenceMonitorService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);

        ServerPreferences prefs = Robolectric.buildActivity(ServerPreferences.class).setup().get();
        Preference tracking = prefs.findPreference("tracking");
        assertEquals("Every 5 minutes", tracking.getSummary().toString());
        tracking.getOnPreferenceClickListener().onPreferenceClick(tracking);
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(choice).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0", PreferenceManager.getDefaultSharedPreferences(app).getString("tracking", null));
        assertEquals("Off", tracking.getSummary().toString());
        Intent told = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.renvorio.doforms.android.services.trackingevent".equals(i.getAction())).findFirst().get();
        assertFalse(told.getBooleanExtra("com.renvorio.doforms.android.services.trackingevent", true));

        // the device then stands inside the fence: nothing is recorded
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.0414);
        fix.setLongitude(-75.3779);
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        fda = new FileDbAdapter(app);
        fda.open();
        Cursor events = fda.getGeofenceEventList(null);
        assertEquals(0, events.getCount());
        events.close();
        fda.close2();
    }
}
