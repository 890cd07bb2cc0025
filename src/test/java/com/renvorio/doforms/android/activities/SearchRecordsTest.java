package com.renvorio.doforms.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.TestSupport;
import com.renvorio.doforms.android.data.FormInstance2;
import com.renvorio.doforms.android.utilities.KeyStoreCrypto;
import java.io.File;
import java.nio.charset.StandardCharsets;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import paths.StoragePaths;

/** Search from the review list: the search screen builds the condition and the result list shows the matching record only. */
@RunWith(RobolectricTestRunner.class)
@Config(application = RegisteredDevice.PassedApp.class)
public class SearchRecordsTest {
    private static final String FORM = "<h:html xmlns='http://www.w3.org/2002/xforms' xmlns:h='http://www.w3.org/1999/xhtml'>"
            + "<h:head><h:title>Safety check</h:title><model><instance><data id='safety'><site/></data></instance>"
            + "<bind nodeset='/data/site' type='string'/></model></h:head>"
            + "<h:body><input ref='/data/site'><label>Site</label></input></h:body></h:html>";

    @Rule
    public RegisteredDevice device = new RegisteredDevice();

    /** A saved record, kept encrypted as the app keeps its records by default (keyFileFlag). */
    private void save(String name, String site) throws Exception {
        String xml = "<data id=\"safety\"><site>" + site + "</site></data>";
        File record = device.saveRecord(StoragePaths.instancesDir, name, "incomplete", "", xml);
        KeyStoreCrypto.keyFileFlag = true;
        KeyStoreCrypto.getInstance().writeHexFile(xml.getBytes(StandardCharsets.UTF_8), record.getPath());
    }

    @Test
    public void theSearchShowsTheSavedRecordWhoseAnswerMatches() throws Exception {
        device.write("forms/Inspections/safety.xml", FORM);
        device.syncForms();
        save("Safety check_2024-01-01_10-00-00", "North"); // named as the form screen names them
        save("Safety check_2024-01-02_10-00-00", "South");
        // the search the user kept last time (remember box): form Safety check, question site = North
        device.context.getSharedPreferences("rememberview_incompleted", Context.MODE_PRIVATE).edit()
                .putBoolean("remembercheck", true).putString("rememberproject", "Inspections")
                .putString("rememberform", "Inspections/safety").putString("rememberquestion", "site")
                .putString("rememberanswer", "North").putInt("rememberanswertype", 1).commit();

        AdvancedInstanceChooserList review = (AdvancedInstanceChooserList) RegisteredDevice.openTab(
                NavBarStyleMainActivity.TAB_REVIEW, "saved");
        review.findViewById(R.id.search_button).performClick();
        Intent searchIntent = Shadows.shadowOf(review).getNextStartedActivity();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, searchIntent).setup().get();
        // the form's questions load in the background, then the remembered question and answer are set
        TestSupport.waitFor(() -> search.getQuestionName(0).equals("site"));
        search.findViewById(R.id.search_btn).performClick();

        Intent results = Shadows.shadowOf(search).getNextStartedActivity();
        assertNotNull(results.getStringExtra("search_condition"));
        AdvancedInstanceChooserList found = Robolectric.buildActivity(AdvancedInstanceChooserList.class, results).setup().get();
        TestSupport.waitFor(() -> found.getListAdapter() != null);
        ListView list = found.getListView();
        assertEquals(1, list.getCount());
        assertTrue(((FormInstance2) list.getItemAtPosition(0)).path.contains("2024-01-01")); // North
    }
}
