package com.renvorio.doforms.android.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.fragments.PinCheckerFragment;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import java.util.concurrent.TimeUnit;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The PIN lock refuses a wrong PIN, and after five wrong ones takes no more input for a while; a screen left untouched for the account's timeout is locked; the PIN setting tells its length rule. */
@RunWith(RobolectricTestRunner.class)
@Config(application = RegisteredDevice.PassedApp.class)
public class PinCheckTest {
    @Rule
    public RegisteredDevice device = new RegisteredDevice();

    @Test
    public void wrongPinsAreRefusedAndTheFifthLocksTheInput() throws Exception {
        StartUpSignUpActivity start = Robolectric.buildActivity(StartUpSignUpActivity.class).get();
        PinCheckerFragment.lockScreen(start, new Intent().putExtra("action_from", StartUpSignUpActivity.class.getName()));
        doFormsEmptyFragment lock = Robolectric.buildActivity(doFormsEmptyFragment.class,
                Shadows.shadowOf(start).getNextStartedActivity()).setup().get();
        TextView pin = lock.findViewById(R.id.pin);
        for (int i = 0; i < 5; i++) {
            assertTrue(pin.isEnabled());
            pin.setText("9999");
            lock.findViewById(R.id.next).performClick();
            assertNull(Shadows.shadowOf(lock).getNextStartedActivity()); // no restart: still locked
            assertFalse(lock.isFinishing());
            assertTrue(lock.findViewById(R.id.status).isShown());
        }
        assertFalse(pin.isEnabled());
        assertFalse(lock.findViewById(R.id.next).isEnabled());
    }

    @Test
    public void aScreenLeftUntouchedForTheAccountsTimeoutIsLocked() throws Exception {
        CustomLayoutUtils.setCustomText(device.context, "activityTimeoutAfter", "1");
        PhoneNumberEditActivity screen = Robolectric.buildActivity(PhoneNumberEditActivity.class,
                new Intent().putExtra("phonenumber", "5551234567")).setup().get();
        ShadowLooper.idleMainLooper(59, TimeUnit.SECONDS);
        assertNull(Shadows.shadowOf(screen).getNextStartedActivity());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(doFormsEmptyFragment.class.getName(), Shadows.shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPinOfTheWrongLengthIsRefusedWithTheRuleTheSettingChecks() throws Exception {
        PinEditActivity edit = Robolectric.buildActivity(PinEditActivity.class, new Intent().putExtra("pin", "1234")).setup().get();
        edit.pinField.setText("12");
        edit.okButton.performClick();
        assertFalse(edit.isFinishing());
        assertEquals("The PIN must have 4 to 8 digits.",
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message)).getText().toString());
    }
}
