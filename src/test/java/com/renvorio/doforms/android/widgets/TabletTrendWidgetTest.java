package com.renvorio.doforms.android.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.TestSupport;
import com.renvorio.doforms.android.activities.RegisteredDevice;
import com.renvorio.doforms.android.tablet.activities.FormEntryTabletActivity;
import com.renvorio.doforms.android.utilities.KeyStoreCrypto;
import java.io.File;
import java.time.Duration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import paths.StoragePaths;

/** A trends question on the form screen asks the data center's trends servlet for the prior records and shows them as a table. */
@RunWith(RobolectricTestRunner.class)
@Config(application = RegisteredDevice.PassedApp.class)
public class TabletTrendWidgetTest {
    private static final String FORM = "<h:html xmlns='http://www.w3.org/2002/xforms' xmlns:h='http://www.w3.org/1999/xhtml'>"
            + "<h:head><h:title>Weigh</h:title><model><instance><data id='weigh'><weight>72</weight></data></instance>"
            + "<bind nodeset='/data/weight' type='int' trendsControl='true' trendingDate='Date_Created' displayTrendButtons='true'/>"
            + "</model></h:head><h:body><input ref='/data/weight'><label>Weight</label></input></h:body></h:html>";

    @Rule
    public TestSupport dataCenter = new TestSupport();

    @Test
    public void theTableButtonShowsThePriorRecordsFromTheServer() throws Exception {
        dataCenter.write("settings/TrendsServlet.json", "{\"0\":{\"date\":\"03/01/2026 08:00:00\",\"prior\":70,\"diff\":2,\"diffPercen\":2.86},"
                + "\"1\":{\"date\":\"02/01/2026 08:00:00\",\"prior\":68,\"diff\":4,\"diffPercen\":5.88}}");
        Application app = RuntimeEnvironment.getApplication();
        KeyStoreCrypto.keyFileFlag = false;
        new File(StoragePaths.formlistDir).mkdirs();
        new File(StoragePaths.instancesDir).mkdirs();
        File form = TestSupport.write(new File(StoragePaths.formsDir), "weigh.xml", FORM);

        FormEntryActivity.mFormEntryController = null;
        FormEntryTabletActivity screen = Robolectric.buildActivity(FormEntryTabletActivity.class,
                new Intent(app, FormEntryTabletActivity.class).putExtra("formpath", form.getAbsolutePath())
                        .putExtra("form_name", "weigh").putExtra("form_id", "F-9").putExtra("project_id", "P-3")).setup().get();
        TestSupport.waitFor(Duration.ZERO, () -> TestSupport.find(screen.getWindow().getDecorView(), TabletTrendWidget.class) != null);
        TabletTrendWidget widget = TestSupport.find(screen.getWindow().getDecorView(), TabletTrendWidget.class);
        assertNotNull("the trends question is on the page", widget);

        widget.findViewById(R.id.trendTbl).performClick();
        LinearLayout rows = (LinearLayout) widget.findViewById(R.id.data);
        TestSupport.waitFor(Duration.ZERO, () -> rows.getChildCount() > 0);
        assertEquals(2, rows.getChildCount());
        assertEquals("70", ((TextView) rows.getChildAt(0).findViewById(R.id.prior)).getText().toString());
        assertEquals("4", ((TextView) rows.getChildAt(1).findViewById(R.id.diff)).getText().toString());
    }
}
