package org.raltalor.collect.android.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import com.renvorio.doforms.android.TestSupport;
import com.renvorio.doforms.android.activities.MapInWebActivity;
import com.renvorio.doforms.android.activities.RegisteredDevice;
import com.renvorio.doforms.android.tablet.activities.FormEntryTabletActivity;
import com.renvorio.doforms.android.utilities.KeyStoreCrypto;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A captured GPS point on the form screen opens the map screen, which loads the map page of that point. */
@RunWith(RobolectricTestRunner.class)
@Config(application = RegisteredDevice.PassedApp.class)
public class GeoPointWidgetTest {
    private static final String FORM = "<h:html xmlns='http://www.w3.org/2002/xforms' xmlns:h='http://www.w3.org/1999/xhtml'>"
            + "<h:head><h:title>Site</h:title><model><instance><data id='site'><loc>40.0413 -75.3779 0.0 5.0</loc></data></instance>"
            + "<bind nodeset='/data/loc' type='geopoint' dispMapInMobile='true'/></model></h:head>"
            + "<h:body><input ref='/data/loc'><label>Where</label></input></h:body></h:html>";

    @Test
    public void theMapButtonOpensTheMapPageOfTheCapturedPoint() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        KeyStoreCrypto.keyFileFlag = false;
        FormEntryTabletActivity screen = TestSupport.openForm("site", FORM);
        TestSupport.waitFor(() -> TestSupport.find(screen.getWindow().getDecorView(), GeoPointWidget.class) != null);
        GeoPointWidget widget = TestSupport.find(screen.getWindow().getDecorView(), GeoPointWidget.class);
        assertNotNull("the GPS question is on the page", widget);

        widget.actionButton.performClick();
        Intent map = shadowOf(app).getNextStartedActivity();
        assertEquals(MapInWebActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("40.0413,-75.3779", map.getStringExtra("address"));

        MapInWebActivity mapScreen = Robolectric.buildActivity(MapInWebActivity.class, map).setup().get();
        assertEquals("https://www.google.com/maps/search/?api=1&query=40.0413%2C-75.3779",
                shadowOf(mapScreen.webView).getLastLoadedUrl());
    }
}
