package com.renvorio.doforms.android.activities;

import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/** Whether the app was updated since its last start, which shows the slides of what is new. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WebSlideShowTest {
    /** A version named by major and minor alone, the last one seen or the one installed (1.0.0), of the same major and minor. */
    @Test
    public void aVersionOfTwoPartsIsNoUpdateOfTheSameMajorAndMinor() {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("version code", "1.0").commit();
        assertFalse(WebSlideShow.isAppUpdated(context));

        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("version code", "1.0.0").commit();
        Shadows.shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionName = "1.0";
        assertFalse(WebSlideShow.isAppUpdated(context));
    }
}
