package com.renvorio.doforms.android.activities;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Spinner;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.KeyStoreCrypto;
import java.io.File;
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
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import paths.StoragePaths;
import server.DataCenterServer;

/** The demo: an industry is chosen, the data center gives its demo account, and the device signs in with it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = RegisteredDevice.PassedApp.class)
public class DemoWelcomeActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private void write(String path, String text) throws Exception {
        File file = new File(tmp.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void theDemoAccountOfTheChosenIndustrySignsTheDeviceIn() throws Exception {
        write("industries.csv", "construction,Construction\nhealth,Home health\n");
        write("accounts/demo-health.json", "{\"Account\":\"demo-health\",\"mobileNumber\":\"5550000002\","
                + "\"mobilePin\":\"2222\",\"MobileKey\":\"DEMO-2\",\"demoIndustry\":\"health\"}");
        DataCenterServer server = new DataCenterServer(tmp.getRoot(), 0);
        server.start();
        try {
            Context context = RuntimeEnvironment.getApplication();
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            StoragePaths.init(context);
            AppUtils.setGlobalContext(context);
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("data_center_url", server.baseUrl()).commit();

            DemoWelcomeActivity demo = Robolectric.buildActivity(DemoWelcomeActivity.class).setup().get();
            SignInScreenTest.await(() -> demo.industries.size() == 3);
            demo.findViewById(R.id.start_demo).performClick();
            Spinner industries = demo.findViewById(R.id.reg_form_primary_use_spinner);
            industries.setSelection(2);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            demo.findViewById(R.id.next).performClick();
            SignInScreenTest.await(() -> Shadows.shadowOf(demo).peekNextStartedActivityForResult() != null);
            Intent signIn = Shadows.shadowOf(demo).getNextStartedActivityForResult().intent;
            assertEquals(TestAccountActivity.class.getName(), signIn.getComponent().getClassName());
            assertEquals("5550000002", signIn.getStringExtra("phonenumber"));

            TestAccountActivity test = Robolectric.buildActivity(TestAccountActivity.class, signIn).setup().get();
            SignInScreenTest.await(() -> test.results != null);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            FileDbAdapter fda = new FileDbAdapter(context);
            fda.openReadOnly();
            Cursor mobile = fda.fetchMobiles();
            assertEquals("DEMO-2", KeyStoreCrypto.instance.decrypt(mobile.getString(mobile.getColumnIndexOrThrow("mobilekey"))));
            mobile.close();
            fda.release();
        } finally {
            server.stop();
        }
    }
}
