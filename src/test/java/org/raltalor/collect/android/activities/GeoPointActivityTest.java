package org.raltalor.collect.android.activities;

import static com.renvorio.doforms.android.TestSupport.current;
import static com.renvorio.doforms.android.TestSupport.gpsFix;
import static com.renvorio.doforms.android.TestSupport.next;
import static com.renvorio.doforms.android.TestSupport.openForm;
import static com.renvorio.doforms.android.TestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.elrovex.core.model.data.IAnswerData;
import org.raltalor.collect.android.views.QuestionView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import com.renvorio.doforms.android.activities.RegisteredDevice;
import com.renvorio.doforms.android.tablet.activities.FormEntryTabletActivity;
import com.renvorio.doforms.android.utilities.KeyStoreCrypto;

/**
 * A GPS point on the form screen: a geopoint stamped when another question is answered opens the
 * location screen, which takes the device's fix (the location manager's), and the fix is the
 * point's answer, shown on its question.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = RegisteredDevice.PassedApp.class)
public class GeoPointActivityTest {
    private static final String FORM = "<h:html xmlns='http://www.w3.org/2002/xforms' xmlns:h='http://www.w3.org/1999/xhtml'>"
            + "<h:head><h:title>Visit</h:title><model><instance><data id='spot'><site/><loc/></data></instance>"
            + "<bind nodeset='/data/site' type='string'/>"
            + "<bind nodeset='/data/loc' type='geopoint' autoStamp='true' autoStampTrigger='2' autoStampTriggerPath='/data/site' calculate='autoStamp(/data/site)'/>"
            + "</model></h:head><h:body><input ref='/data/site'><label>Site</label></input>"
            + "<input ref='/data/loc'><label>Where</label></input></h:body></h:html>";

    @Test
    public void answeringTheTriggerQuestionCapturesTheGpsPointIntoItsQuestion() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        KeyStoreCrypto.keyFileFlag = false;
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        FormEntryTabletActivity screen = openForm("spot", FORM);
        next(screen);
        QuestionView site = current(screen);
        assertEquals("/data/site", site.getFormIndex().getReference().toString());
        ((EditText) site.questionWidget).setText("Dock 4");
        next(screen);
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(GeoPointActivity.class.getName(), started.intent.getComponent().getClassName());

        GeoPointActivity gps = Robolectric.buildActivity(GeoPointActivity.class, started.intent).setup().get();
        gpsFix(40.0413, -75.3779);
        settle(screen);
        // no accuracy limit is set: the user takes the fix with Capture
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(screen);
        shadowOf(screen).receiveResult(started.intent, shadowOf(gps).getResultCode(), shadowOf(gps).getResultIntent());
        settle(screen);

        IAnswerData loc = FormEntryActivity.mFormEntryController.getModel().getFormDef().getInstance().getRoot().getChild("loc", 0).getValue();
        assertNotNull("the fix is the answer", loc);
        double[] point = (double[]) loc.getValue();
        assertEquals(40.0413, point[0], 1e-6);
        assertEquals(-75.3779, point[1], 1e-6);
        // and it shows on its question
        android.widget.TextView shown = com.renvorio.doforms.android.TestSupport.find(screen.getWindow().getDecorView(),
                org.raltalor.collect.android.widgets.GeoPointWidget.class).displayText;
        assertTrue("the point shows", shown.isShown() && shown.getText().toString().contains("N 40°2'28"));
    }
    @Test
    public void withGpsOffOkTakesTheLastKnownFixWithinTheLimit() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        android.location.LocationManager lm = (android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, false);
        android.location.Location last = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        last.setLatitude(40.0413);
        last.setLongitude(-75.3779);
        last.setAccuracy(8);
        shadowOf(lm).simulateLocation(last);

        GeoPointActivity gps = Robolectric.buildActivity(GeoPointActivity.class,
                new android.content.Intent(app, GeoPointActivity.class).putExtra("maximum_error", 50.0)).setup().get();
        AlertDialog useLast = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(com.renvorio.doforms.android.R.string.gps_not_available), shadowOf(useLast).getTitle().toString());
        useLast.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();

        assertTrue(gps.isFinishing());
        assertNotNull("the fix within 50 m is returned", shadowOf(gps).getResultIntent());
        assertTrue(shadowOf(gps).getResultIntent().getStringExtra("LOCATION_RESULT").startsWith("40.0413 -75.3779"));
    }
}
