package com.renvorio.doforms.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.preference.Preference;
import android.widget.EditText;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.StartApp;
import com.renvorio.doforms.android.TestSupport;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.doforms.android.utilities.StringUtils;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.preferences.ServerPreferences;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/**
 * Geotab sign-in from the settings screen: the credentials go to the data center's /geotab/auth and the user shows in
 * settings; the row then logs out, and in again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = RegisteredDevice.PassedApp.class)
public class GeotabAuthActivityTest {
    @Rule
    public TestSupport dataCenter = new TestSupport();

    @Test
    public void signingInFromSettingsSendsTheCredentialsAndShowsTheGeotabUser() throws Exception {
        ServerPreferences prefs = geotabSettings();
        Preference logIn = prefs.findPreference("geotab_log_in_out");
        assertEquals(prefs.getString(R.string.geotab_pref_log_in), logIn.getTitle().toString());
        GeotabAuthActivity auth = signIn(prefs, logIn);
        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
        assertFalse("the progress dialog closes once the sign-in is done", auth.processingDialog.isShowing());
        File[] posted = new File(dataCenter.getRoot(), "uploads/geotab/auth").listFiles();
        assertNotNull(posted);
        String body = new String(Files.readAllBytes(new File(posted[0], "body").toPath()), StandardCharsets.UTF_8);
        assertTrue(body, body.contains("\"userName\":\"fleet.user\"") && body.contains("\"database\":\"acme\"")
                && body.contains("\"code\":\"MK-1\""));

        assertEquals("fleet.user", prefs.findPreference("geotab_user").getSummary().toString());
        assertEquals(prefs.getString(R.string.geotab_pref_log_out), logIn.getTitle().toString());
    }

    @Test
    public void onOneSettingsScreenTheGeotabRowLogsOutAndInAgainAsItReads() throws Exception {
        ServerPreferences prefs = geotabSettings();
        Preference row = prefs.findPreference("geotab_log_in_out");
        signIn(prefs, row);
        row.getOnPreferenceClickListener().onPreferenceClick(row);
        assertNull("log out opens no log-in screen", shadowOf(prefs).getNextStartedActivityForResult());
        assertEquals("", StringUtils.getGeotabSession(prefs));
        assertEquals("", prefs.findPreference("geotab_user").getSummary().toString());
        assertEquals(prefs.getString(R.string.geotab_pref_log_in), row.getTitle().toString());

        signIn(prefs, row);
        assertEquals("fleet.user", prefs.findPreference("geotab_user").getSummary().toString());
        assertEquals(prefs.getString(R.string.geotab_pref_log_out), row.getTitle().toString());
    }

    /** Settings of a device signed in to acme, whose server settings turn the Geotab add-ins on. */
    private ServerPreferences geotabSettings() throws Exception {
        dataCenter.write("settings/auth.json", "{\"userName\":\"fleet.user\",\"sessionId\":\"S-1\",\"database\":\"acme\"}");
        Application app = RuntimeEnvironment.getApplication();
        StartApp.prepareDevice();
        // the account's server settings turn the Geotab add-ins on
        CustomLayoutUtils.setCustomBoolean(app, "geotabAddIns", "true");
        FileDbAdapter.tablesChecked = false;
        FileDbAdapter fda = new FileDbAdapter(app);
        fda.open();
        fda.savePodMobileKey("5551234567", "1234", "Field tech", "MK-1");
        fda.close2();
        return Robolectric.buildActivity(ServerPreferences.class).setup().get();
    }

    /** A tap on the row opens the Geotab log-in (request 32); fleet.user signs in and the answer goes back to settings. */
    private static GeotabAuthActivity signIn(ServerPreferences prefs, Preference row) throws Exception {
        row.getOnPreferenceClickListener().onPreferenceClick(row);
        ShadowActivity.IntentForResult asked = shadowOf(prefs).getNextStartedActivityForResult();
        assertEquals(32, asked.requestCode);
        GeotabAuthActivity auth = Robolectric.buildActivity(GeotabAuthActivity.class, asked.intent).setup().get();
        ((EditText) auth.findViewById(R.id.geotab_user_name)).setText("fleet.user");
        ((EditText) auth.findViewById(R.id.geotab_password)).setText("secret");
        ((EditText) auth.findViewById(R.id.geotab_database)).setText("acme");
        auth.loginButton.performClick();
        TestSupport.waitFor(Duration.ZERO, auth::isFinishing);
        shadowOf(prefs).receiveResult(asked.intent, shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());
        return auth;
    }
}
