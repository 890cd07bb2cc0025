package com.renvorio.doforms.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
import org.robolectric.shadows.ShadowAlertDialog;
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
    public void aLoadErrorLeftByBackIsNotShownForTheNextLink() throws Exception {
        // no guide and no manual on the data center (404): each fetch ends in the load error dialog
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        help.findViewById(R.id.quick_start_guide).performClick();
        SignInScreenTest.await(() -> help.resultList != null);
        assertEquals(help.getString(R.string.load_quick_start_guide_failed),
                Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ShadowAlertDialog.getLatestAlertDialog().cancel(); // the back key

        help.resultList = null;
        help.findViewById(R.id.user_manual).performClick();
        SignInScreenTest.await(() -> help.resultList != null);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(help.getString(R.string.load_user_manual_failed),
                Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void anEmptyVideoLinkSaysThereIsNoVideo() throws Exception {
        dataCenter.write("settings/videogetstarted.json", "");

        VideoTutorialActivity tutorial = Robolectric.buildActivity(VideoTutorialActivity.class).setup().get();
        SignInScreenTest.await(tutorial::isFinishing);
        assertEquals(tutorial.getString(R.string.getting_stared_video_no_link), ShadowToast.getTextOfLatestToast());
    }
}
