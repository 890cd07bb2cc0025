package com.renvorio.doforms.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.TestSupport;
import com.renvorio.doforms.android.utilities.AppUtils;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/**
 * Get Data: the retrieve tab's search lists the stand-in's matching records (/getDataRecordList2);
 * the one tapped is retrieved onto the device alone and opens in the form screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = RegisteredDevice.PassedApp.class)
public class GetDataListTest {
    @Rule
    public RegisteredDevice device = new RegisteredDevice();

    @Test
    public void theMatchingServerRecordIsListedRetrievedAndOpened() throws Exception {
        device.write("forms/Inspections/safety.xml", "<h:html><h:head><h:title>Safety check</h:title></h:head></h:html>");
        device.syncForms();
        String attributes = "\"projectId\":\"Inspections\",\"projectName\":\"Inspections\",\"formId\":\"safety\","
                + "\"formName\":\"Safety check\",\"formKey\":\"Inspections/safety\"";
        device.write("getdata/R-1.json", "{" + attributes + ",\"recordName\":\"North site\",\"answers\":{\"site\":\"North\"}}");
        device.write("getdata/R-1.xml", "<data id=\"safety\"><site>North</site></data>");
        device.write("getdata/R-2.json", "{" + attributes + ",\"recordName\":\"South site\",\"answers\":{\"site\":\"South\"}}");
        device.write("getdata/R-3.json", "{" + attributes + ",\"recordName\":\"North depot\",\"answers\":{\"site\":\"North\"}}");
        device.write("getdata/R-3.xml", "<data id=\"safety\"><site>Depot</site></data>");
        assertEquals(SearchActivity.class, RegisteredDevice.openTab(NavBarStyleMainActivity.TAB_RETRIEVE).getClass());

        // what the retrieve tab's search hands on: project, form, question and answer, second question and answer, date range;
        // one question filled: the second one's name is null (SearchActivity.getQuestionName with none picked)
        Intent search = new Intent(device.context, GetDataListActivity.class)
                .putExtra("key conditions", new String[] {"Inspections", "Inspections/safety", "site", "north", null, "", "all", ""})
                .putExtra("retrieve type", "menu tab");
        GetDataListActivity list = Robolectric.buildActivity(GetDataListActivity.class, search).setup().get();
        TestSupport.waitFor(() -> list.getListAdapter() != null);
        ListView rows = list.getListView();
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals("North site", rows.getAdapter().getItem(0));

        rows.getAdapter().getView(0, null, rows).performClick(); // a tap on its row checks it
        list.findViewById(R.id.retrieve_button).performClick();
        TestSupport.waitFor(() -> list.recordAdapter != null);
        assertEquals("the checked record alone", 1, list.recordAdapter.getCount());
        // a record retrieved from the retrieve tab brings its form up to date first, then opens
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        TestSupport.waitFor(() -> Shadows.shadowOf(list).peekNextStartedActivity() != null);

        Intent open = Shadows.shadowOf(list).getNextStartedActivity();
        assertEquals(AppUtils.getFormEntryAction(list), open.getAction());
        assertEquals("safety", open.getStringExtra("form_id"));
        assertNotNull("the record's form is found", open.getStringExtra("formpath"));
        String record = new String(Files.readAllBytes(new File(open.getStringExtra("instancepath")).toPath()), StandardCharsets.UTF_8);
        assertTrue(record, record.contains("<site>North</site>"));
    }

    @Test
    public void twoRecordsRetrievedTogetherBothOpenWithTheirAnswers() throws Exception {
        device.write("forms/Stock/bin.xml", "<h:html><h:head><h:title>Bin</h:title></h:head></h:html>");
        device.syncForms();
        String attributes = "\"projectId\":\"Stock\",\"projectName\":\"Stock\",\"formId\":\"bin\",\"formName\":\"Bin\",\"formKey\":\"Stock/bin\"";
        String[] items = {"Bolts", "Nuts"};
        for (String item : items) {
            device.write("getdata/" + item + ".json", "{" + attributes + ",\"recordName\":\"" + item + "\",\"answers\":{\"aisle\":\"A3\"}}");
            device.write("getdata/" + item + ".xml", "<data id=\"bin\"><aisle>A3</aisle><item>" + item + "</item></data>");
        }
        Intent search = new Intent(device.context, GetDataListActivity.class)
                .putExtra("key conditions", new String[] {"Stock", "Stock/bin", "aisle", "A3", null, "", "all", ""})
                .putExtra("retrieve type", "menu tab");
        GetDataListActivity list = Robolectric.buildActivity(GetDataListActivity.class, search).setup().get();
        TestSupport.waitFor(() -> list.getListAdapter() != null);
        list.findViewById(R.id.select_all_button).performClick();
        list.findViewById(R.id.retrieve_button).performClick();
        TestSupport.waitFor(() -> list.recordAdapter != null);
        ListView rows = list.getListView();
        assertEquals(2, list.recordAdapter.getCount());
        // retrieved within the same second, each opens its own data in its form
        for (int i = 0; i < 2; i++) {
            rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
            TestSupport.waitFor(() -> Shadows.shadowOf(list).peekNextStartedActivity() != null);
            Intent open = Shadows.shadowOf(list).getNextStartedActivity();
            assertNotNull("the record's form is found", open.getStringExtra("formpath"));
            String record = new String(Files.readAllBytes(new File(open.getStringExtra("instancepath")).toPath()), StandardCharsets.UTF_8);
            assertTrue(record, record.contains("<item>" + items[i] + "</item>"));
        }
    }
}
