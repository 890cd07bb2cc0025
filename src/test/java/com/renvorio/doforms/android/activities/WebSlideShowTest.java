package com.renvorio.doforms.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import com.renvorio.doforms.android.TestSupport;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/** Whether the app was updated since its last start, which shows the slides of what is new; the slides' download. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WebSlideShowTest {
    @Rule
    public TestSupport dataCenter = new TestSupport();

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

    /** The slides opened from help; the data center answers their version query with no number (the stand-in: what it stored). */
    private static WebSlideShow openSlides() throws Exception {
        WebSlideShow slides = Robolectric.buildActivity(WebSlideShow.class,
                new Intent().putExtra("WebSlideShow", "Getting Started")).setup().get();
        TestSupport.waitFor(() -> Shadows.shadowOf(slides.webView).getLastLoadedUrl() != null);
        return slides;
    }

    @Test
    public void aVersionAnswerThatIsNoNumberShowsTheBundledSlides() throws Exception {
        assertEquals("file:///android_asset/html/tutorials/index.html", Shadows.shadowOf(openSlides().webView).getLastLoadedUrl());
    }
}
