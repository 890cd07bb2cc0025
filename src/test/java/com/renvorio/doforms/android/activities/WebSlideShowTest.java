package com.renvorio.doforms.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import com.renvorio.doforms.android.TestSupport;
import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import paths.StoragePaths;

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

    /** Both slides downloaded, then only Getting Started's version goes up: the page still lists What's New's image. */
    @Test
    public void anUpdateOfTheSecondSlideKeepsTheFirstSlidesImages() throws Exception {
        WebSlideShow slides = openSlides();
        for (String slide : new String[] {"WHAT_NEW", "GET_START"}) {
            dataCenter.write("settings/" + slide + "&GET_VERSION=1.json", "1");
            dataCenter.write("settings/" + slide + ".json", slide + ".png,x,1,x," + dataCenter.server.baseUrl() + "/img/" + slide + ".png");
            dataCenter.write("settings/" + slide + ".png.json", "png");
        }
        Constructor<WebSlideShow.DownloadTask> task = WebSlideShow.DownloadTask.class.getDeclaredConstructor(WebSlideShow.class);
        task.setAccessible(true);
        for (String version : new String[] {"1", "2"}) {
            dataCenter.write("settings/GET_START&GET_VERSION=1.json", version);
            WebSlideShow.DownloadTask download = task.newInstance(slides);
            download.onPreExecute();
            assertTrue(download.doInBackground(dataCenter.server.baseUrl() + "/slides/", "WHAT_NEW", "GET_START"));
        }
        String index = new String(Files.readAllBytes(new File(StoragePaths.appPath, "tutorials/en/index.html").toPath()));
        assertTrue(index, index.contains("images/whats_new/WHAT_NEW.png"));
    }
}
