package com.renvorio.doforms.android.shippo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;
import com.renvorio.doforms.android.StartApp;
import com.renvorio.doforms.android.activities.ShippoAuthorizingActivity;
import com.renvorio.doforms.android.app.App;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import server.DataCenterServer;

/** The shipping account's authorization: the data center's token, else the login page on the data center. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class ShippoUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void theTokenComesFromTheDataCenterElseFromItsLoginPage() throws Exception {
        File settings = tmp.newFolder("settings");
        File token = new File(settings, "InitializeShippoMobileServlet-get-access-token.json");
        Files.write(token.toPath(), "{\"shippoAccessToken\":\"oauth.T1\"}".getBytes(StandardCharsets.UTF_8));
        DataCenterServer server = new DataCenterServer(tmp.getRoot(), 0);
        server.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            StartApp.prepareDevice();
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("data_center_url", server.baseUrl()).commit();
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

            // no token on the data center: the user signs in on its authorization page
            ShippoUtils.updateAuthorizationCode(app, "");
            assertEquals("", ShippoUtils.getAuthorizationCode(app));
            Activity host = Robolectric.buildActivity(Activity.class).setup().get();
            ShippoUtils.requestAuthCode(host);
            ShadowActivity.IntentForResult asked = shadowOf(host).getNextStartedActivityForResult();
            assertEquals(23, asked.requestCode);
            ShippoAuthorizingActivity login = Robolectric.buildActivity(ShippoAuthorizingActivity.class, asked.intent).setup().get();
            assertEquals(server.baseUrl() + "/InitializeShippoMobileServlet?fId=permission_form&mobileKey=MK-1",
                    shadowOf(login.webView).getLastLoadedUrl());
            // the page hands the code to the app through its script interface
            Object page = shadowOf(login.webView).getJavascriptInterface("ShippoJSClient");
            Method handOver = page.getClass().getMethod("getAuthCodeFromJS", String.class);
            handOver.invoke(page, "oauth.T2");
            assertTrue(login.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
            assertEquals("oauth.T2", shadowOf(login).getResultIntent().getStringExtra("shippoAuthorizationCode"));
            assertEquals("oauth.T2", ShippoUtils.getAuthorizationCode(app));
        } finally {
            server.stop();
        }
    }
}
