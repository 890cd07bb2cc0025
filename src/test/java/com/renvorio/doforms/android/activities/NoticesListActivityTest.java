package com.renvorio.doforms.android.activities;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.AppUtils;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import paths.StoragePaths;
import server.DataCenterServer;

/** The notices tab shows the notices the start screen fetched from the data center. */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.renvorio.doforms.android.app.App.class)
public class NoticesListActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static void fetch(StartUpSignUpActivity start) throws Exception {
        start.noticeResult = null;
        start.loadMobileNotices();
        for (long end = System.currentTimeMillis() + 30000; start.noticeResult == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void theNoticesOfTheServerAreListedAndADismissedOneStaysAwayUntilItChanges() throws Exception {
        File notices = tmp.newFolder("notices");
        Files.write(new File(notices, "a-holiday.txt").toPath(), "Office closed\nFriday is a holiday".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(notices, "b-safety.txt").toPath(), "Wear a helmet".getBytes(StandardCharsets.UTF_8));
        DataCenterServer server = new DataCenterServer(tmp.getRoot(), 0);
        server.start();
        try {
            Context context = RuntimeEnvironment.getApplication();
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            StoragePaths.init(context);
            AppUtils.setGlobalContext(context);
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString("data_center_url", server.baseUrl()).commit();
            FileDbAdapter.tablesChecked = false;
            FileDbAdapter fda = new FileDbAdapter(context);
            fda.open();
            fda.savePodMobileKey("5551234567", "1234", "me", "K-1");
            fda.close2();

            // the start screen's notice step, as a signed-in start runs it
            StartUpSignUpActivity start = Robolectric.buildActivity(StartUpSignUpActivity.class).get();
            fetch(start);

            ListView list = Robolectric.buildActivity(NoticesListActivity.class).setup().get().getListView();
            assertEquals(2, list.getAdapter().getCount());
            View first = list.getAdapter().getView(0, null, list);
            assertEquals("Office closed", ((TextView) first.findViewById(R.id.title_text)).getText().toString());
            assertEquals("Friday is a holiday", ((TextView) first.findViewById(R.id.content_text)).getText().toString());
            View second = list.getAdapter().getView(1, null, list);
            assertEquals("Wear a helmet", ((TextView) second.findViewById(R.id.title_text)).getText().toString());

            // a dismissed notice stays dismissed at the next fetch, until the office changes it
            first.findViewById(R.id.dismiss_button).performClick();
            assertEquals(1, list.getAdapter().getCount());
            fetch(start);
            assertEquals(1, Robolectric.buildActivity(NoticesListActivity.class).setup().get().getListView().getAdapter().getCount());
            new File(notices, "a-holiday.txt").setLastModified(System.currentTimeMillis() + 60000);
            fetch(start);
            assertEquals(2, Robolectric.buildActivity(NoticesListActivity.class).setup().get().getListView().getAdapter().getCount());
        } finally {
            server.stop();
        }
    }
}
