package com.renvorio.doforms.android.shippo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import com.renvorio.doforms.android.StartApp;
import com.renvorio.doforms.android.TestSupport;
import com.renvorio.doforms.android.activities.ShippoAuthorizingActivity;
import com.renvorio.doforms.android.activities.RegisteredDevice;
import com.renvorio.doforms.android.tablet.activities.FormEntryTabletActivity;
import com.renvorio.doforms.android.utilities.KeyStoreCrypto;
import java.time.Duration;
import org.raltalor.collect.android.widgets.ShippingRateWidget;
import java.io.File;
import java.lang.reflect.Method;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** The shipping account's authorization: the data center's token, else the login page on the data center. */
@RunWith(RobolectricTestRunner.class)
@Config(application = RegisteredDevice.PassedApp.class)
public class ShippoUtilsTest {
    private static final String FORM = "<h:html xmlns='http://www.w3.org/2002/xforms' xmlns:h='http://www.w3.org/1999/xhtml'>"
            + "<h:head><h:title>Parcel</h:title><model><instance><data id='parcel'><ship/></data></instance>"
            + "<bind nodeset='/data/ship' type='23'/></model></h:head>"
            + "<h:body><input ref='/data/ship'><label>Ship it</label></input></h:body></h:html>";

    @Rule
    public TestSupport dataCenter = new TestSupport();

    @Test
    public void theTokenComesFromTheDataCenterElseFromItsLoginPage() throws Exception {
        File token = dataCenter.write("settings/InitializeShippoMobileServlet-get-access-token.json", "{\"shippoAccessToken\":\"oauth.T1\"}");
        Application app = RuntimeEnvironment.getApplication();
        StartApp.prepareDevice();
        FileDbAdapter.tablesChecked = false;
        FileDbAdapter fda = new FileDbAdapter(app);
        fda.open();
        fda.savePodMobileKey("5551234567", "1234", "Field tech", "MK-1");
        fda.close2();

        // the account's token from the data center, kept encrypted for the next time
        assertEquals("oauth.T1", ShippoUtils.getAuthorizationCode(app));
        String kept = app.getSharedPreferences("shippo_ref", Context.MODE_PRIVATE).getString("authorization_code", "");
        assertNotEquals("oauth.T1", kept);
        token.delete();
        assertEquals("oauth.T1", ShippoUtils.getAuthorizationCode(app));

        // no token on the data center: a tap on the form's shipment question opens its authorization page
        ShippoUtils.updateAuthorizationCode(app, "");
        KeyStoreCrypto.keyFileFlag = false;
        FormEntryTabletActivity host = TestSupport.openForm("parcel", FORM, Duration.ZERO);
        TestSupport.waitFor(Duration.ZERO, () -> TestSupport.find(host.getWindow().getDecorView(), ShippingRateWidget.class) != null);
        ShippingRateWidget shipment = TestSupport.find(host.getWindow().getDecorView(), ShippingRateWidget.class);
        // the button takes a touch (debounced: not within a second of being drawn)
        Thread.sleep(1100);
        shipment.actionButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult asked = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(23, asked.requestCode);
        ShippoAuthorizingActivity login = Robolectric.buildActivity(ShippoAuthorizingActivity.class, asked.intent).setup().get();
        assertEquals(dataCenter.server.baseUrl() + "/InitializeShippoMobileServlet?fId=permission_form&mobileKey=MK-1",
                shadowOf(login.webView).getLastLoadedUrl());
        // the page hands the code to the app through its script interface
        Object page = shadowOf(login.webView).getJavascriptInterface("ShippoJSClient");
        Method handOver = page.getClass().getMethod("getAuthCodeFromJS", String.class);
        handOver.invoke(page, "oauth.T2");
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("oauth.T2", shadowOf(login).getResultIntent().getStringExtra("shippoAuthorizationCode"));
        assertEquals("oauth.T2", ShippoUtils.getAuthorizationCode(app));
    }

    @Test
    public void onlyTheLoginPagesOwnSiteHandsOverTheCode() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StartApp.prepareDevice();
        String loginUrl = dataCenter.server.baseUrl() + "/InitializeShippoMobileServlet?fId=permission_form&mobileKey=MK-1";
        ShippoAuthorizingActivity login = Robolectric.buildActivity(ShippoAuthorizingActivity.class,
                new Intent(app, ShippoAuthorizingActivity.class).putExtra("shippoAuthorizationURL", loginUrl)).setup().get();
        Object page = shadowOf(login.webView).getJavascriptInterface("ShippoJSClient");
        Method handOver = page.getClass().getMethod("getAuthCodeFromJS", String.class);
        shadowOf(login.webView).performSuccessfulPageLoadClientCallbacks();

        // the user follows a link from the login page to another site: a code from there is not taken
        login.webView.loadUrl("https://help.example/shipping?code=other");
        shadowOf(Looper.getMainLooper()).idle();
        handOver.invoke(page, "other.T9");
        assertFalse(login.isFinishing());
        assertEquals("", app.getSharedPreferences("shippo_ref", Context.MODE_PRIVATE).getString("authorization_code", ""));

        // back on the data center's page (the login's own site) the code is taken
        login.webView.loadUrl(dataCenter.server.baseUrl() + "/InitializeShippoMobileServlet?fId=callback");
        shadowOf(Looper.getMainLooper()).idle();
        handOver.invoke(page, "oauth.T3");
        assertTrue(login.isFinishing());
        assertEquals("oauth.T3", shadowOf(login).getResultIntent().getStringExtra("shippoAuthorizationCode"));
        assertEquals("oauth.T3", KeyStoreCrypto.instance.decrypt(
                app.getSharedPreferences("shippo_ref", Context.MODE_PRIVATE).getString("authorization_code", "")));
    }
}
