package com.renvorio.doforms.android.activities;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.TestSupport;
import com.renvorio.doforms.android.activities.signup.SignupProcessActivity;
import com.renvorio.doforms.android.fragments.LearnMoreFragment;
import com.renvorio.doforms.android.fragments.SampleFormListFragment;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/** Learn more > Sample forms: the data center's sample account signs the device in, and the forms of its main project are listed. */
@RunWith(RobolectricTestRunner.class)
@Config(application = RegisteredDevice.PassedApp.class)
public class SampleFormsTest {
    @Rule
    public TestSupport dataCenter = new TestSupport();

    @Test
    public void theSampleAccountsMainProjectFormsAreListed() throws Exception {
        dataCenter.write("accounts/sample.json", "{\"Account\":\"sample\",\"mobileNumber\":\"5550000009\",\"mobilePin\":\"9999\",\"MobileKey\":\"S-1\"}");
        dataCenter.write("settings/getSampleFormsAccount.json", "{\"Account\":\"sample\",\"MobileNumber\":\"5550000009\",\"Pin\":\"9999\"}");
        dataCenter.write("forms/Main project/site.xml", "<h:html xmlns=\"http://www.w3.org/2002/xforms\" xmlns:h=\"http://www.w3.org/1999/xhtml\"><h:head>"
                + "<h:title>Site visit</h:title><model><instance><data id=\"site\"><site/></data></instance></model></h:head>"
                + "<h:body><input ref=\"/data/site\"><label>Site</label></input></h:body></h:html>");

        SignupProcessActivity setup = Robolectric.buildActivity(SignupProcessActivity.class).setup().get();
        setup.findViewById(R.id.workforce_footer_button_3).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        LearnMoreFragment learnMore = (LearnMoreFragment) setup.getSupportFragmentManager().getFragments().stream()
                .filter(LearnMoreFragment.class::isInstance).findFirst().get();
        learnMore.getView().findViewById(R.id.workforce_footer_button_1).performClick();
        SignInScreenTest.await(() -> Shadows.shadowOf(setup).peekNextStartedActivityForResult() != null);
        Intent signIn = Shadows.shadowOf(setup).getNextStartedActivityForResult().intent;
        TestAccountActivity test = Robolectric.buildActivity(TestAccountActivity.class, signIn).setup().get();
        SignInScreenTest.await(() -> test.results != null);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals("S-1", TestSupport.mobileRows("mobilekey").get(0));

        // the start screen's sync (request 31) downloads the account's forms, then the sample forms are shown
        dataCenter.syncForms();
        learnMore.onActivityResult(31, android.app.Activity.RESULT_OK, new Intent());
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        SampleFormListFragment samples = (SampleFormListFragment) setup.getSupportFragmentManager().getFragments().stream()
                .filter(SampleFormListFragment.class::isInstance).findFirst().get();
        RecyclerView list = samples.recyclerView;
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        assertEquals("Site visit", ((TextView) list.findViewById(R.id.form_name_text)).getText().toString());
    }
}
