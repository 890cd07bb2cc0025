package org.raltalor.collect.android.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.views.QuestionView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.app.App;
import com.renvorio.doforms.android.tablet.activities.FormEntryTabletActivity;
import com.renvorio.doforms.android.tasks.FormSynchronizerTask;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.KeyStoreCrypto;

import paths.StoragePaths;
import server.DataCenterServer;

/**
 * A lookup question on the form screen: the lookup is downloaded from the data-center stand-in into
 * the lookup DB (as form sync does), the question's list offers its rows as the user types, and the
 * row picked is the answer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class LookupWidgetTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final String FORM = "<h:html xmlns='http://www.w3.org/2002/xforms' xmlns:h='http://www.w3.org/1999/xhtml'>"
            + "<h:head><h:title>Order</h:title><model><instance><data id='order'><part/><qty/></data></instance>"
            + "<bind nodeset='/data/part' type='string' lookupTable='parts' lookupField='col2'/><bind nodeset='/data/qty' type='int'/>"
            + "</model></h:head><h:body><input ref='/data/part'><label>Part</label></input>"
            + "<input ref='/data/qty'><label>Qty</label></input></h:body></h:html>";

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 8; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        }
    }

    private static File write(File dir, String name, String text) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void aLookupQuestionTakesTheRowPickedFromTheDownloadedLookup() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        KeyStoreCrypto.keyFileFlag = false;
        write(tmp.newFolder("accounts"), "acme.json", "{\"mobileNumber\":\"5551234567\",\"mobilePin\":\"1234\",\"MobileKey\":\"K-1\"}");
        write(new File(tmp.getRoot(), "forms/Orders"), "order.xml", FORM.replace("<h:head>", "<h:head><lookup table=\"parts\"/>"));
        write(new File(tmp.getRoot(), "lookups"), "parts.csv", "P-100,Bolt\nP-200,Nut\nP-300,Washer\n");
        DataCenterServer server = new DataCenterServer(tmp.getRoot(), 0);
        server.start();
        try {
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            StoragePaths.init(app);
            AppUtils.setGlobalContext(app);
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("data_center_url", server.baseUrl()).commit();
            FileDbAdapter.tablesChecked = false;
            FileDbAdapter fda = new FileDbAdapter(app);
            fda.open();
            fda.savePodMobileKey("5551234567", "1234", "me", "K-1");
            fda.close2();
            FormSynchronizerTask sync = new FormSynchronizerTask();
            sync.context = app;
            assertTrue(sync.downloadOneLookup("parts"));
        } finally {
            server.stop();
        }
        new File(StoragePaths.formlistDir).mkdirs();
        File form = write(new File(StoragePaths.formsDir), "order.xml", FORM);
        // a form another screen left open is not this one
        FormEntryActivity.mFormEntryController = null;
        FormEntryTabletActivity screen = Robolectric.buildActivity(FormEntryTabletActivity.class, new Intent(app, FormEntryTabletActivity.class)
                .putExtra("formpath", form.getAbsolutePath()).putExtra("form_name", "order")).setup().get();
        for (int i = 0; i < 100 && FormEntryActivity.mFormEntryController == null; i++) {
            settle();
        }
        screen.findViewById(R.id.bottom_menu_controlling_button_next).performClick();
        settle();
        QuestionView q = screen.findViewByIndex(FormEntryActivity.mFormEntryController.getModel().getCurrentIndex());
        LookupWidget lookup = (LookupWidget) q.questionWidget;

        // the user types the start of a name and picks the row the list offers
        lookup.autoCompleteView.setText("Nu");
        settle();
        lookup.autoCompleteView.showDropDown();
        assertEquals("one row of the lookup matches", 1, lookup.autoCompleteView.getAdapter().getCount());
        lookup.autoCompleteView.setListSelection(0);
        lookup.autoCompleteView.performCompletion();
        settle();
        screen.findViewById(R.id.bottom_menu_controlling_button_next).performClick();
        settle();

        assertEquals("Nut", FormEntryActivity.mFormEntryController.getModel().getFormDef().getInstance().getRoot()
                .getChild("part", 0).getValue().getDisplayText());
    }
}
