package com.renvorio.doforms.android.activities;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.AppUtils;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import server.DataCenterServer;

/** The help tab opens the quick start guide and the getting-started video at the links the data center gives. */
@RunWith(RobolectricTestRunner.class)
@Config(application = RegisteredDevice.PassedApp.class)
public class HelpActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void theGuideAndTheVideoOpenAtTheServersLinks() throws Exception {
        File settings = tmp.newFolder("settings");
        Files.write(new File(settings, "settinginfo-1.json").toPath(), "docs.example/quick-start".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(settings, "videogetstarted.json").toPath(), "https://video.example/start".getBytes(StandardCharsets.UTF_8));
        DataCenterServer server = new DataCenterServer(tmp.getRoot(), 0);
        server.start();
        try {
            Context context = RuntimeEnvironment.getApplication();
            AppUtils.setGlobalContext(context);
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("data_center_url", server.baseUrl()).commit();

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
        } finally {
            server.stop();
        }
    }
}
