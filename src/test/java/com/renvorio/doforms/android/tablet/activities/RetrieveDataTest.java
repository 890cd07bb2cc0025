package com.renvorio.doforms.android.tablet.activities;

import static com.renvorio.doforms.android.TestSupport.current;
import static com.renvorio.doforms.android.TestSupport.find;
import static com.renvorio.doforms.android.TestSupport.findText;
import static com.renvorio.doforms.android.TestSupport.instanceXml;
import static com.renvorio.doforms.android.TestSupport.next;
import static com.renvorio.doforms.android.TestSupport.openForm;
import static com.renvorio.doforms.android.TestSupport.settle;
import static com.renvorio.doforms.android.TestSupport.waitFor;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.widget.Button;
import android.widget.EditText;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.RegisteredDevice;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A retrieve question: the user types the key and taps retrieve; the data center's record of the
 * question's lookup whose key field holds it is retrieved, and the question's destinations show its values.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = RegisteredDevice.PassedApp.class)
public class RetrieveDataTest {
    private static final String FORM = "<h:html xmlns='http://www.w3.org/2002/xforms' xmlns:h='http://www.w3.org/1999/xhtml'>"
            + "<h:head><h:title>Unit</h:title><model><instance><data id='unit'><key/><unit/><status/></data></instance>"
            + "<bind nodeset='/data/key' type='string'/>"
            + "<bind nodeset='/data/unit' type='string' retrieve='true' lookupKey='units' lookupTable='units' lookupField='col1'"
            + " retrieveInfo='col1' fieldList='/data/status=col2' calculate='/data/key'/>"
            + "<bind nodeset='/data/status' type='string' calculate='fillLUDestination(/data/unit)'/></model></h:head><h:body>"
            + "<input ref='/data/key'><label>Unit</label></input><input ref='/data/unit'><label>Retrieve</label></input>"
            + "<input ref='/data/status'><label>Status</label></input></h:body></h:html>";

    @Rule
    public RegisteredDevice device = new RegisteredDevice();

    @Test
    public void theRetrievedRecordFillsTheDestinations() throws Exception {
        device.write("lookups/units.csv", "U-7,Open\nU-8,Closed\n");
        FormEntryTabletActivity screen = openForm("unit", FORM);
        next(screen);
        EditText key = find(current(screen).questionWidget, EditText.class);
        key.requestFocus();
        key.setText("U-8");
        // with the key still in its field, the user taps retrieve (the button takes touches, a second after it is drawn)
        Thread.sleep(1100);
        find(screen.findViewById(R.id.inside_widget_container), Button.class).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));

        waitFor(() -> instanceXml().contains("<status>Closed</status>"));
        assertTrue(instanceXml(), instanceXml().contains("<unit>U-8</unit><status>Closed</status>"));
        settle(screen);
        assertNotNull("the status question shows the retrieved value", findText(screen.getWindow().getDecorView(), "Closed"));
    }
}
