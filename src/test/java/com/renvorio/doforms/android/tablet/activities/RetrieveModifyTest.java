package com.renvorio.doforms.android.tablet.activities;

import static com.renvorio.doforms.android.TestSupport.current;
import static com.renvorio.doforms.android.TestSupport.find;
import static com.renvorio.doforms.android.TestSupport.next;
import static com.renvorio.doforms.android.TestSupport.openForm;
import static com.renvorio.doforms.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import com.renvorio.doforms.android.TestSupport;
import com.renvorio.doforms.android.activities.RegisteredDevice;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A retrieve question whose calculate runs a modify when another answer changes (autoRunModify):
 * the record of its lookup whose key field holds the question's answer is modified on the data
 * center with the question's modify field list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = RegisteredDevice.PassedApp.class)
public class RetrieveModifyTest {
    private static final String FORM = "<h:html xmlns='http://www.w3.org/2002/xforms' xmlns:h='http://www.w3.org/1999/xhtml'>"
            + "<h:head><h:title>Unit</h:title><model><instance><data id='unit'><unit>U-7</unit><status/></data></instance>"
            + "<bind nodeset='/data/unit' type='string' retrieve='true' lookupKey='units' retrieveInfo='col1'"
            + " modifyFieldList='&amp;col2=Done' autoStamp='true' calculate='autoRunModify(/data/status)'/>"
            + "<bind nodeset='/data/status' type='string'/></model></h:head><h:body>"
            + "<input ref='/data/unit'><label>Unit</label></input><input ref='/data/status'><label>Status</label></input>"
            + "</h:body></h:html>";

    @Rule
    public RegisteredDevice device = new RegisteredDevice();

    @Test
    public void aChangedAnswerModifiesTheRetrievedRecordOnTheDataCenter() throws Exception {
        File units = device.write("lookups/units.csv", "U-7,Open\nU-8,Open\n");
        FormEntryTabletActivity screen = openForm("unit", FORM);
        next(screen);
        find(current(screen).questionWidget, EditText.class).setText("closed");
        next(screen);

        waitFor(() -> new String(Files.readAllBytes(units.toPath()), StandardCharsets.UTF_8).contains("Done"));
        assertEquals("U-7,Done\nU-8,Open\n", new String(Files.readAllBytes(units.toPath()), StandardCharsets.UTF_8));
    }

    /** The oldest-record flag sent is the request's own (empty here), not the question's name. */
    @Test
    public void theModifySendsItsOwnOldestRecordFlag() throws Exception {
        device.write("lookups/units.csv", "U-7,Open\n");
        FormEntryTabletActivity screen = openForm("unit", FORM);
        next(screen);
        find(current(screen).questionWidget, EditText.class).setText("closed");
        next(screen);

        File query = device.uploadedPart(TestSupport.REAL_TIME, "uploads/RetrieveModifyWidgetServlet", "query");
        assertTrue(Files.readAllLines(query.toPath(), StandardCharsets.UTF_8).contains("isRetrieveOldestRecord="));
    }
}
