package com.renvorio.doforms.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.StartApp;
import com.renvorio.doforms.android.TestSupport;
import com.renvorio.doforms.android.activities.signup.SignupProcessActivity;
import com.renvorio.doforms.android.adapters.FragmentListPagerAdapter;
import com.renvorio.doforms.android.fragments.SignInAction;
import com.renvorio.doforms.android.fragments.SignupAbstractSubmitFragment;
import com.renvorio.doforms.android.popup.ErrorDialog;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.StringUtils;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/** Sign in on the set-up pages with a mobile number and PIN the data center knows; the account's settings reach the app. */
@RunWith(RobolectricTestRunner.class)
@Config(application = RegisteredDevice.PassedApp.class)
public class SignInScreenTest {
    @Rule
    public TestSupport dataCenter = new TestSupport();

    @After
    public void tearDown() {
        IntegrityManagerFactory.setAnswerForTest(null, IntegrityManagerFactory.PLAY_SERVICES_NOT_FOUND);
    }

    /** Waits for the app's background work; the sign-in also asks the other data centers, which do not resolve here. */
    static void await(Callable<Boolean> done) throws Exception {
        TestSupport.waitFor(Duration.ZERO, Duration.ofSeconds(120), done);
    }

    /** The view of the set-up screen's page of this type. */
    static View page(SignupProcessActivity setup, Class<? extends SignupAbstractSubmitFragment> type) {
        View page = null;
        for (Object f : ((FragmentListPagerAdapter) setup.pager.getAdapter()).fragments) {
            page = type.isInstance(f) ? type.cast(f).getView() : page;
        }
        return page;
    }

    /** The set-up screen's sign-in page, opened with its Sign in button. */
    static View signInPage(SignupProcessActivity setup) {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        setup.findViewById(R.id.workforce_footer_button_2).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return page(setup, SignInAction.class);
    }

    /** Two accounts, acme and beta, share the mobile number 5551234567 and PIN 1234. */
    private void twoAccountsOfOneNumber() throws Exception {
        dataCenter.write("accounts/acme.json", TestSupport.ACME_ACCOUNT);
        dataCenter.write("accounts/beta.json", "{\"mobileNumber\":\"5551234567\",\"mobilePin\":\"1234\",\"MobileKey\":\"K-2\"}");
    }

    /** The account check of 5551234567 with this PIN on the stand-in, once its answer is in. */
    private org.robolectric.android.controller.ActivityController<TestAccountActivity> checkAccount(String pin) throws Exception {
        Intent intent = new Intent(dataCenter.context, TestAccountActivity.class).putExtra("phonenumber", "5551234567")
                .putExtra("pin", pin).putExtra("dataCenterSelection", false).putExtra("dataCenterUrl", dataCenter.server.baseUrl());
        org.robolectric.android.controller.ActivityController<TestAccountActivity> screen =
                Robolectric.buildActivity(TestAccountActivity.class, intent).setup();
        TestAccountActivity test = screen.get();
        await(() -> test.testTask.getStatus() == android.os.AsyncTask.Status.FINISHED && test.results != null);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /**
     * Signs in on the set-up's sign-in page with pat@beta.example and this password; the account check it started
     * (still the next screen started for a result), once its answer is in.
     */
    static TestAccountActivity signInByEmail(SignupProcessActivity setup, String password) throws Exception {
        View page = signInPage(setup);
        page.findViewById(R.id.switch_credential).performClick();
        ((EditText) page.findViewById(R.id.credential)).setText("pat@beta.example");
        ((EditText) page.findViewById(R.id.pin)).setText(password);
        page.findViewById(R.id.workforce_footer_button_1).performClick();
        await(() -> Shadows.shadowOf(setup).peekNextStartedActivityForResult() != null);
        TestAccountActivity test = Robolectric.buildActivity(TestAccountActivity.class,
                Shadows.shadowOf(setup).peekNextStartedActivityForResult().intent).setup().get();
        await(() -> test.testTask != null && test.testTask.getStatus() == android.os.AsyncTask.Status.FINISHED && test.results != null);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return test;
    }

    /** Hands the result of the screen started for it back to the screen that started it, as the system does. */
    static void handBack(Activity caller, Intent started, Activity done) {
        Shadows.shadowOf(caller).receiveResult(started, Shadows.shadowOf(done).getResultCode(), Shadows.shadowOf(done).getResultIntent());
    }

    @Test
    public void theMobileNumberAndPinSignTheDeviceInAndTheMainScreenOpens() throws Exception {
        // an account whose settings turn the Geotab add-ins on
        dataCenter.write("accounts/acme.json", TestSupport.ACME_ACCOUNT.replace("}", ",\"geotabAddIns\":true}"));
        Context context = dataCenter.context;
        // the launcher's first start moves the storage and restarts (StartUpTest); the restarted start opens setup
        StartApp.prepareDevice();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        Robolectric.buildActivity(StartUpSignUpActivity.class, launch).setup();
        ShadowAlarmManager alarms = Shadows.shadowOf(context.getSystemService(AlarmManager.class));
        TestSupport.waitFor(Duration.ZERO, () -> alarms.peekNextScheduledAlarm() != null);
        StartUpSignUpActivity start = Robolectric.buildActivity(StartUpSignUpActivity.class,
                Shadows.shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent()).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Intent optionsIntent = Shadows.shadowOf(start).getNextStartedActivityForResult().intent;
        SetupOptionsActivity options = Robolectric.buildActivity(SetupOptionsActivity.class, optionsIntent).setup().get();
        Intent setupIntent = Shadows.shadowOf(options).getNextStartedActivityForResult().intent;
        org.robolectric.android.controller.ActivityController<SignupProcessActivity> screen =
                Robolectric.buildActivity(SignupProcessActivity.class, setupIntent).setup();
        SignupProcessActivity setup = screen.get();
        View page = signInPage(setup);
        ((EditText) page.findViewById(R.id.credential)).setText("5551234567");
        ((EditText) page.findViewById(R.id.pin)).setText("1234");
        page.findViewById(R.id.workforce_footer_button_1).performClick();
        await(() -> Shadows.shadowOf(setup).peekNextStartedActivityForResult() != null);
        Intent next = Shadows.shadowOf(setup).getNextStartedActivityForResult().intent;
        assertEquals(TestAccountActivity.class.getName(), next.getComponent().getClassName());

        TestAccountActivity test = Robolectric.buildActivity(TestAccountActivity.class, next).setup().get();
        await(() -> test.testTask.getStatus() == android.os.AsyncTask.Status.FINISHED && test.results != null);
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("K-1"), TestSupport.mobileRows("mobilekey"));
        assertEquals(List.of("5551234567"), TestSupport.mobileRows("phonenumber"));
        assertNotNull(AppUtils.getMobileKey(context));
        // signed in, the set-up screen closes with the sign-in page (which clears its fields as it goes)
        handBack(setup, next, test);
        assertTrue(setup.isFinishing());
        screen.pause().stop().destroy();
        // back on the start screen, which syncs, says "Connected." and then opens the main screen
        handBack(options, setupIntent, setup);
        handBack(start, optionsIntent, options);
        TestSupport.waitFor(() -> Shadows.shadowOf(start).peekNextStartedActivityForResult() != null);
        assertEquals(NavBarStyleMainActivity.class.getName(),
                Shadows.shadowOf(start).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // and the success message compared the installed version with the last one seen
        assertFalse(WebSlideShow.isAppUpdated(context));
        // the account's settings reached the app with the sign-in's sync
        assertTrue(StringUtils.isGeotabEnabled(context));
    }

    @Test
    public void aMobileNumberOfElevenDigitsCanBeSubmitted() throws Exception {
        SignupProcessActivity setup = Robolectric.buildActivity(SignupProcessActivity.class).setup().get();
        View page = signInPage(setup);
        // to the e-mail and password and back to the mobile number and PIN
        page.findViewById(R.id.switch_credential).performClick();
        page.findViewById(R.id.switch_credential).performClick();
        ((EditText) page.findViewById(R.id.credential)).setText("15551234567");
        ((EditText) page.findViewById(R.id.pin)).setText("1234");
        assertTrue(page.findViewById(R.id.workforce_footer_button_1).isEnabled());
    }

    @Test
    public void aWrongPinIsToldAsAMismatchOfTheNumberOrPin() throws Exception {
        dataCenter.write("accounts/acme.json", TestSupport.ACME_ACCOUNT);
        checkAccount("1111");
        ErrorDialog shown = (ErrorDialog) ShadowDialog.getLatestDialog();
        assertTrue(Shadows.shadowOf(shown.messageView).getLastLoadDataWithBaseURL().data
                .contains(dataCenter.context.getString(R.string.signup_err_mismatch_num_pin)));
    }

    @Test
    public void theEmailAndPasswordOfAnAccountSignTheDeviceIn() throws Exception {
        dataCenter.write("accounts/beta.json", "{\"Account\":\"beta\",\"emailAddress\":\"pat@beta.example\",\"password\":\"s3cret\",\"MobileKey\":\"K-2\"}");
        StartApp.prepareDevice();
        signInByEmail(Robolectric.buildActivity(SignupProcessActivity.class).setup().get(), "s3cret");
        assertEquals(List.of("K-2"), TestSupport.mobileRows("mobilekey"));
    }

    @Test
    public void forgotPasswordAfterAWrongPasswordAsksForAResetLinkAndStaysOnTheSignIn() throws Exception {
        dataCenter.write("accounts/beta.json", "{\"Account\":\"beta\",\"emailAddress\":\"pat@beta.example\",\"password\":\"s3cret\",\"MobileKey\":\"K-2\"}");
        SignupProcessActivity setup = Robolectric.buildActivity(SignupProcessActivity.class).setup().get();
        TestAccountActivity test = signInByEmail(setup, "wrongpass1");
        Intent next = Shadows.shadowOf(setup).getNextStartedActivityForResult().intent;
        ((ErrorDialog) ShadowDialog.getLatestDialog()).neutralButton.performClick();
        handBack(setup, next, test);
        assertFalse("the sign-in page stays", setup.isFinishing());
        await(() -> new java.io.File(dataCenter.getRoot(), "uploads/user/resetpassword").isDirectory());
    }

    @Test
    public void aNumberOfTwoAccountsListsThemAndSignsInToTheOneChosen() throws Exception {
        twoAccountsOfOneNumber();
        checkAccount("1234");
        android.widget.ListView accounts = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("beta", accounts.getAdapter().getItem(1));
        accounts.performItemClick(accounts, 1, 1);
        await(() -> TestSupport.mobileRows("mobilekey").contains("K-2"));
    }

    @Test
    public void theListOfAccountsIsShownAgainAfterTheScreenTurns() throws Exception {
        twoAccountsOfOneNumber();
        org.robolectric.android.controller.ActivityController<TestAccountActivity> screen = checkAccount("1234");

        screen.recreate();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        android.widget.ListView accounts = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("beta", accounts.getAdapter().getItem(1));
    }
}
