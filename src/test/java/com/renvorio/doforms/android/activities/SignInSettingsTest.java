package com.renvorio.doforms.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import com.renvorio.doforms.android.TestSupport;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The settings the office gives the account arrive with the sign-in and become the device's
 * settings; a setting is taken again only in a newer version.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = RegisteredDevice.PassedApp.class)
public class SignInSettingsTest {
    @Rule
    public RegisteredDevice device = new RegisteredDevice();

    private SharedPreferences signIn(String settings) throws Exception {
        device.write("accounts/acme.json", "{\"Account\":\"acme\",\"mobileNumber\":\"5551234567\",\"mobilePin\":\"1234\","
                + "\"MobileKey\":\"K-1\"," + settings + "}");
        Intent intent = new Intent(device.context, TestAccountActivity.class).putExtra("phonenumber", "5551234567")
                .putExtra("pin", "1234").putExtra("nickname", "").putExtra("mobileupdate", false)
                .putExtra("dataCenterSelection", false).putExtra("dataCenterUrl", device.server.baseUrl());
        TestAccountActivity test = Robolectric.buildActivity(TestAccountActivity.class, intent).setup().get();
        TestSupport.waitFor(() -> test.testTask != null && test.testTask.getStatus() == AsyncTask.Status.FINISHED
                && test.results != null);
        // the settings are applied on a thread of their own
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(device.context);
        TestSupport.waitFor(() -> prefs.contains("assDisplayAllowMobileUserChange"));
        return prefs;
    }

    @Test
    public void theOfficesDisplaySettingsArriveWithTheSignIn() throws Exception {
        SharedPreferences prefs = signIn("\"assDisplayAllowMobileUserChange\":false,"
                + "\"assDisplayPortraitMode\":\"true\",\"assDisplayPortraitModeVer\":2,"
                + "\"assDisplayShowQuestionView\":\"true\"");
        assertTrue(prefs.getBoolean("portraitmode", false));
        // a setting the office gives no newer version of stays the device's own
        assertFalse(prefs.contains("questionview_mode"));

        prefs.edit().putBoolean("portraitmode", false).remove("assDisplayAllowMobileUserChange").commit();
        signIn("\"assDisplayAllowMobileUserChange\":false,\"assDisplayPortraitMode\":\"true\",\"assDisplayPortraitModeVer\":2");
        assertEquals(false, prefs.getBoolean("portraitmode", true));
    }
}
