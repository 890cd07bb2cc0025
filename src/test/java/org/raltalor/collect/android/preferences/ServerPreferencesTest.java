package org.raltalor.collect.android.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.TestSupport;
import com.renvorio.doforms.android.activities.PinEditActivity;
import com.renvorio.doforms.android.app.App;
import com.renvorio.doforms.android.activities.RegisteredDevice;
import com.renvorio.doforms.android.activities.TestAccountActivity;
import com.renvorio.doforms.android.services.GeofenceMonitorService;
import com.renvorio.doforms.android.tablet.activities.FormEntryTabletActivity;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.Geofence;
import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import javax.imageio.ImageIO;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import paths.StoragePaths;

/**
 * Settings: the tracking switch reaches the geofence service (with tracking off it no longer watches the
 * fences); a PIN changed in the account settings signs the device in again with the data center; opening
 * the settings leaves the app in portrait, as it starts; a photo taken with the image size Full size keeps its
 * width.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = RegisteredDevice.PassedApp.class)
public class ServerPreferencesTest {
    @Rule
    public RegisteredDevice device = new RegisteredDevice();

    @Test
    public void aChangedPinIsCheckedWithTheDataCenterAndKept() throws Exception {
        // the office gave the account a new PIN
        device.write("accounts/acme.json",
                "{\"Account\":\"acme\",\"mobileNumber\":\"5551234567\",\"mobilePin\":\"4321\",\"MobileKey\":\"K-1\"}");
        ServerPreferences prefs = Robolectric.buildActivity(ServerPreferences.class).setup().get();
        Preference pin = prefs.findPreference("pin");
        assertEquals("****", pin.getSummary().toString());
        pin.getOnPreferenceClickListener().onPreferenceClick(pin);
        ShadowActivity.IntentForResult edit = shadowOf(prefs).getNextStartedActivityForResult();
        assertEquals(2, edit.requestCode);
        PinEditActivity pinScreen = Robolectric.buildActivity(PinEditActivity.class, edit.intent).setup().get();
        pinScreen.pinField.setText("4321");
        pinScreen.okButton.performClick();
        shadowOf(prefs).receiveResult(edit.intent, shadowOf(pinScreen).getResultCode(), shadowOf(pinScreen).getResultIntent());

        Preference reconnect = prefs.findPreference("testaccount");
        reconnect.getOnPreferenceClickListener().onPreferenceClick(reconnect);
        ShadowActivity.IntentForResult check = shadowOf(prefs).getNextStartedActivityForResult();
        assertEquals(4, check.requestCode);
        TestAccountActivity test = Robolectric.buildActivity(TestAccountActivity.class, check.intent).setup().get();
        TestSupport.waitFor(Duration.ZERO, () -> test.testTask.getStatus() == AsyncTask.Status.FINISHED && test.results != null);
        assertEquals("4321", TestSupport.mobileRows("pin").get(0));
    }

    @Test
    public void trackingSwitchedOffStopsTheGeofenceWatch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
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
        TestSupport.gpsFix(40.0414, -75.3779);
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

    @Test
    public void openingTheSettingsLeavesTheAppInPortrait() {
        ServerPreferences prefs = Robolectric.buildActivity(ServerPreferences.class).setup().get();
        assertTrue(((CheckBoxPreference) prefs.findPreference("portraitmode")).isChecked());
        assertTrue(AppUtils.isPortraitMode(prefs));
    }

    @Test
    public void aPhotoTakenAtFullSizeKeepsItsWidth() throws Exception {
        // a dispatch account has the Image size row: Image size, Full size
        RuntimeEnvironment.getApplication().getSharedPreferences("AccountFlavorPref", 0).edit()
                .putString("accountFlavors", "dispatch").commit();
        ServerPreferences prefs = Robolectric.buildActivity(ServerPreferences.class).setup().get();
        ListPreference size = (ListPreference) prefs.findPreference("imagescale");
        for (int row = 0; row < prefs.getListView().getCount(); row++) {
            if (prefs.getListView().getItemAtPosition(row) == size) prefs.getListView().performItemClick(null, row, row);
        }
        AlertDialog choice = (AlertDialog) size.getDialog();
        shadowOf(choice).clickOnItem(Arrays.asList(prefs.getResources().getStringArray(R.array.imagescale_names)).indexOf("Full size"));
        choice.dismiss(); // the list closes its dialog posted to the dialog's window, which is not drawn here

        // a 640 pixels wide photo taken for a form's photo question
        FormEntryTabletActivity screen = TestSupport.openForm("shot", "<h:html xmlns='http://www.w3.org/2002/xforms' xmlns:h='http://www.w3.org/1999/xhtml'>"
                + "<h:head><h:title>Shot</h:title><model><instance><data id='shot'><photo/></data></instance><bind nodeset='/data/photo' type='binary'/></model></h:head>"
                + "<h:body><upload ref='/data/photo' mediatype='image/*'><label>Photo</label></upload></h:body></h:html>");
        TestSupport.next(screen);
        TestSupport.current(screen).questionWidget.findViewById(R.id.capture).performClick();
        TestSupport.settle(screen);
        ShadowActivity.IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
        ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", new File(StoragePaths.tmpImagePath));
        shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, null);
        TestSupport.settle(screen);
        String name = FormEntryActivity.mFormEntryController.getModel().getFormDef().getInstance().getRoot()
                .getChild("photo", 0).getValue().getDisplayText();
        assertEquals(640, ImageIO.read(new File(new File(screen.instancePath).getParentFile(), name)).getWidth());
    }
}
