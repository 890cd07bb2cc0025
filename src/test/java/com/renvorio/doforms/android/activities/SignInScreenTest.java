package com.renvorio.doforms.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.TestSupport;
import com.renvorio.doforms.android.activities.signup.SignupProcessActivity;
import com.renvorio.doforms.android.adapters.FragmentListPagerAdapter;
import com.renvorio.doforms.android.fragments.SignInAction;
import com.renvorio.doforms.android.fragments.SignupAbstractSubmitFragment;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.KeyStoreCrypto;
import java.time.Duration;
import java.util.concurrent.Callable;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/** Sign in on the set-up pages with a mobile number and PIN the data center knows. */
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

    @Test
    public void theMobileNumberAndPinSignTheDeviceIn() throws Exception {
        dataCenter.write("accounts/acme.json", TestSupport.ACME_ACCOUNT);
        Context context = dataCenter.context;
        org.robolectric.android.controller.ActivityController<SignupProcessActivity> screen =
                Robolectric.buildActivity(SignupProcessActivity.class).setup();
        SignupProcessActivity setup = screen.get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        setup.findViewById(R.id.workforce_footer_button_2).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        View page = page(setup, SignInAction.class);
        ((EditText) page.findViewById(R.id.credential)).setText("5551234567");
        ((EditText) page.findViewById(R.id.pin)).setText("1234");
        page.findViewById(R.id.workforce_footer_button_1).performClick();
        await(() -> Shadows.shadowOf(setup).peekNextStartedActivityForResult() != null);
        Intent next = Shadows.shadowOf(setup).getNextStartedActivityForResult().intent;
        assertEquals(TestAccountActivity.class.getName(), next.getComponent().getClassName());

        TestAccountActivity test = Robolectric.buildActivity(TestAccountActivity.class, next).setup().get();
        await(() -> test.testTask.getStatus() == android.os.AsyncTask.Status.FINISHED && test.results != null);
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        FileDbAdapter fda = new FileDbAdapter(context);
        fda.openReadOnly();
        Cursor mobile = fda.fetchMobiles();
        assertEquals(1, mobile.getCount());
        assertEquals("K-1", KeyStoreCrypto.instance.decrypt(mobile.getString(mobile.getColumnIndexOrThrow("mobilekey"))));
        assertEquals("5551234567", KeyStoreCrypto.instance.decrypt(mobile.getString(mobile.getColumnIndexOrThrow("phonenumber"))));
        mobile.close();
        fda.release();
        assertNotNull(AppUtils.getMobileKey(context));
        // signed in, the set-up screen closes with the sign-in page (which clears its fields as it goes)
        screen.pause().stop().destroy();
        // and the start's success message compares the installed version with the last one seen
        WebSlideShow.isAppUpdated(context);
        assertFalse(WebSlideShow.isAppUpdated(context));
    }
}
