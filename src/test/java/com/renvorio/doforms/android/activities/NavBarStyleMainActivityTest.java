package com.renvorio.doforms.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.os.Looper;
import com.renvorio.doforms.android.app.App;
import com.renvorio.doforms.android.services.DispatchDataService;
import com.renvorio.doforms.android.services.SendPendingDataService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

/** The main screen starts and stops the background services as the settings switch them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class NavBarStyleMainActivityTest {
    @Test
    public void settingsSwitchingAServiceRestartOrStopIt() {
        NavBarStyleMainActivity main = Robolectric.buildActivity(NavBarStyleMainActivity.class).setup().get();
        ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        while (app.getNextStartedService() != null) { } // what the start itself started
        while (app.getNextStoppedService() != null) { }

        String pending = "com.renvorio.doforms.android.services.pendingvalueevent";
        main.sendBroadcast(new Intent(pending).setPackage(main.getPackageName()).putExtra(pending, true));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SendPendingDataService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
        assertEquals(SendPendingDataService.class.getName(), app.getNextStartedService().getComponent().getClassName());

        String dispatch = "com.renvorio.doforms.android.services.valueevent";
        main.sendBroadcast(new Intent(dispatch).setPackage(main.getPackageName()).putExtra(dispatch, false));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DispatchDataService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
        assertNull(app.getNextStartedService());
    }
}
