package com.renvorio.doforms.android.activities;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.TestSupport;
import java.io.File;
import java.time.Duration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The notices tab shows the notices the start screen fetched from the data center. */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.renvorio.doforms.android.app.App.class)
public class NoticesListActivityTest {
    @Rule
    public TestSupport dataCenter = new TestSupport();

    private static void fetch(StartUpSignUpActivity start) throws Exception {
        start.noticeResult = null;
        start.loadMobileNotices();
        TestSupport.waitFor(Duration.ZERO, () -> start.noticeResult != null);
    }

    @Test
    public void theNoticesOfTheServerAreListedAndADismissedOneStaysAwayUntilItChanges() throws Exception {
        File holiday = dataCenter.write("notices/a-holiday.txt", "Office closed\nFriday is a holiday");
        dataCenter.write("notices/b-safety.txt", "Wear a helmet");
        dataCenter.signIn();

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
        holiday.setLastModified(System.currentTimeMillis() + 60000);
        fetch(start);
        assertEquals(2, Robolectric.buildActivity(NoticesListActivity.class).setup().get().getListView().getAdapter().getCount());
    }
}
