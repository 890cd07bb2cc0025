package com.renvorio.doforms.android.activities;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.TestSupport;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/** The demo: an industry is chosen, the data center gives its demo account, and the device signs in with it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = RegisteredDevice.PassedApp.class)
public class DemoWelcomeActivityTest {
    @Rule
    public TestSupport dataCenter = new TestSupport();

    @Test
    public void theDemoAccountOfTheChosenIndustrySignsTheDeviceIn() throws Exception {
        dataCenter.write("industries.csv", "construction,Construction\nhealth,Home health\n");
        dataCenter.write("accounts/demo-health.json", "{\"Account\":\"demo-health\",\"mobileNumber\":\"5550000002\","
                + "\"mobilePin\":\"2222\",\"MobileKey\":\"DEMO-2\",\"demoIndustry\":\"health\"}");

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
        assertEquals("DEMO-2", TestSupport.mobileRows("mobilekey").get(0));
    }
}
