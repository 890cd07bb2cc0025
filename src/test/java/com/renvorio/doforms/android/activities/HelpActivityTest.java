package com.renvorio.doforms.android.activities;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.TestSupport;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The help tab opens the quick start guide and the getting-started video at the links the data center gives. */
@RunWith(RobolectricTestRunner.class)
@Config(application = RegisteredDevice.PassedApp.class)
public class HelpActivityTest {
    @Rule
    public TestSupport dataCenter = new TestSupport();

    @Test
    public void theGuideAndTheVideoOpenAtTheServersLinks() throws Exception {
        dataCenter.write("settings/settinginfo-1.json", "docs.example/quick-start");
        dataCenter.write("settings/videogetstarted.json", "https://video.example/start");

        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        help.findViewById(R.id.quick_start_guide).performClick();
        SignInScreenTest.await(() -> Shadows.shadowOf(help).peekNextStartedActivity() != null);
        Intent guide = Shadows.shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, guide.getAction());
        assertEquals("http://docs.example/quick-start", guide.getDataString());

        help.findViewById(R.id.getting_started_video).performClick();
        Intent videos = Shadows.shadowOf(help).getNextStartedActivity();
        VideoTutorialActivity tutorial = Robolectric.buildActivity(VideoTutorialActivity.class, videos).setup().get();
        SignInScreenTest.await(() -> Shadows.shadowOf(tutorial).peekNextStartedActivity() != null);
        assertEquals("https://video.example/start", Shadows.shadowOf(tutorial).getNextStartedActivity().getDataString());
    }

    @Test
    public void anEmptyVideoLinkSaysThereIsNoVideo() throws Exception {
        dataCenter.write("settings/videogetstarted.json", "");

        VideoTutorialActivity tutorial = Robolectric.buildActivity(VideoTutorialActivity.class).setup().get();
        SignInScreenTest.await(tutorial::isFinishing);
        assertEquals(tutorial.getString(R.string.getting_stared_video_no_link), ShadowToast.getTextOfLatestToast());
    }
}
