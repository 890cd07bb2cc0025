package com.renvorio.doforms.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import com.renvorio.doforms.android.tablet.activities.FormEntryHSActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The payment page's return link brings the user back to the open form; a start without a link does nothing. */
@RunWith(RobolectricTestRunner.class)
public class ProPayCallbackActivityTest {

    @Test
    public void theReturnLinkGoesBackToTheFormScreen() {
        ProPayCallbackActivity back = Robolectric.buildActivity(ProPayCallbackActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("propay://return?status=approved"))).setup().get();
        Intent form = shadowOf(back).getNextStartedActivity();
        assertEquals(FormEntryHSActivity.class.getName(), form.getComponent().getClassName());
        // the form screen already open takes the user back, no second copy
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP, form.getFlags());
        assertTrue(back.isFinishing());

        ProPayCallbackActivity bare = Robolectric.buildActivity(ProPayCallbackActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProPayCallbackActivity.class)).setup().get();
        assertNull(shadowOf(bare).getNextStartedActivity());
        assertFalse(bare.isFinishing());
    }
}
