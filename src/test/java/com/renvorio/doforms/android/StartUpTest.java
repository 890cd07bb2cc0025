package com.renvorio.doforms.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Intent;
import android.os.Looper;

import com.renvorio.doforms.android.activities.SetupOptionsActivity;
import com.renvorio.doforms.android.activities.StartUpSignUpActivity;
import com.renvorio.doforms.android.app.App;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The start, as the launcher runs it on a fresh install: the first start moves the storage inside
 * the app and restarts the app through an alarm; the restarted start screen finds no registered
 * account and opens setup. The integrity check stays in force: on this device (no Play services)
 * its answer closes the app a second after it started.
 */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    @Test
    public void freshInstallReachesSetupAndTheIntegrityAnswerClosesTheApp() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        assertNotNull(App.instance);
        StartApp.prepareDevice();
        // each start is a new process: the screen tracker belongs to this test's application, not to
        // one an earlier test in this JVM made
        com.renvorio.doforms.android.utilities.ActivityTracker.instance = null;
        com.renvorio.doforms.android.utilities.ActivityTracker.register(RuntimeEnvironment.getApplication());
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        Robolectric.buildActivity(StartUpSignUpActivity.class, launch).setup();

        // the storage migration runs on a thread of its own, then schedules the restart
        ShadowAlarmManager alarms = Shadows.shadowOf(
                RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
        TestSupport.waitFor(Duration.ZERO, () -> alarms.peekNextScheduledAlarm() != null);
        Intent restart = Shadows.shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(StartUpSignUpActivity.class.getName(), restart.getComponent().getClassName());

        Activity restarted = Robolectric.buildActivity(StartUpSignUpActivity.class, restart).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Intent next = Shadows.shadowOf(restarted).getNextStartedActivity();
        assertEquals(SetupOptionsActivity.class.getName(), next.getComponent().getClassName());

        // a second later the integrity answer (-6, no Play services) closes every screen
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(restarted.isFinishing());
    }
}
