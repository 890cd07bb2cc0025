package com.renvorio.doforms.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.TestSupport;
import com.renvorio.doforms.android.activities.signup.SignupEmailActivity;
import com.renvorio.doforms.android.activities.signup.SignupProcessActivity;
import com.renvorio.doforms.android.activities.signup.SignupReviewSubmitActivity;
import com.renvorio.doforms.android.data.SignupProcessModel;
import com.renvorio.doforms.android.fragments.SignupFreeTrialFragment;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/** A new trial account: the sign-up page, its review, the account made on the data center, then signed in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = RegisteredDevice.PassedApp.class)
public class SignupTrialTest {
    @Rule
    public TestSupport dataCenter = new TestSupport();

    @Test
    public void aTrialAccountIsMadeOnTheServerAndTheDeviceSignsInToIt() throws Exception {
        SignupProcessActivity setup = Robolectric.buildActivity(SignupProcessActivity.class).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        setup.findViewById(R.id.workforce_footer_button_1).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        View page = SignInScreenTest.page(setup, SignupFreeTrialFragment.class);
        ((EditText) page.findViewById(R.id.first_name)).setText("Ann");
        ((EditText) page.findViewById(R.id.last_name)).setText("Lee");
        ((EditText) page.findViewById(R.id.company)).setText("Lee Plumbing");
        ((EditText) page.findViewById(R.id.email)).setText("ann@leeplumbing.example");
        ((EditText) page.findViewById(R.id.phone)).setText("5557654321");
        // left at its prompt, the country is not taken; the first country listed is
        page.findViewById(R.id.workforce_footer_button_1).performClick();
        assertNull(Shadows.shadowOf(setup).getNextStartedActivityForResult());
        ((Spinner) page.findViewById(R.id.country)).setSelection(1);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        page.findViewById(R.id.workforce_footer_button_1).performClick();
        Intent review = Shadows.shadowOf(setup).getNextStartedActivityForResult().intent;
        assertEquals(SignupReviewSubmitActivity.class.getName(), review.getComponent().getClassName());
        assertEquals("US", ((SignupProcessModel) review.getSerializableExtra(SignupProcessModel.CLASSNAME)).getBillingCountry());

        SignupReviewSubmitActivity submit = Robolectric.buildActivity(SignupReviewSubmitActivity.class, review).setup().get();
        submit.findViewById(R.id.submit_button).performClick();
        SignInScreenTest.await(() -> Shadows.shadowOf(submit).peekNextStartedActivityForResult() != null);
        JSONObject account = new JSONObject(new String(Files.readAllBytes(
                new File(dataCenter.getRoot(), "accounts/leeplumbing.json").toPath()), StandardCharsets.UTF_8));
        assertEquals("ann@leeplumbing.example", account.getString("emailAddress"));
        assertEquals("5557654321", account.getString("mobileNumber"));

        Intent signIn = Shadows.shadowOf(submit).getNextStartedActivityForResult().intent;
        TestAccountActivity test = Robolectric.buildActivity(TestAccountActivity.class, signIn).setup().get();
        SignInScreenTest.await(() -> test.results != null);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(account.getString("MobileKey"), TestSupport.mobileRows("mobilekey").get(0));

        // the same address cannot sign up twice
        submit.submitTask = null;
        submit.submit();
        SignInScreenTest.await(() -> submit.submitTask == null);
        assertTrue(new File(dataCenter.getRoot(), "accounts").list().length == 1);
    }

    @Test
    public void theEmailStepOpensEmptyWithoutAnAddressAndClosesOnCancel() throws Exception {
        org.robolectric.android.controller.ActivityController<SignupEmailActivity> screen =
                Robolectric.buildActivity(SignupEmailActivity.class, new Intent()).setup();
        SignupEmailActivity email = screen.get();
        assertEquals("", ((EditText) email.findViewById(R.id.reg_form_email)).getText().toString());
        email.findViewById(R.id.cancel_button).performClick();
        screen.pause();
        assertTrue(email.isFinishing());
    }
}
