package org.raltalor.collect.android.widgets;

import static com.renvorio.doforms.android.TestSupport.current;
import static com.renvorio.doforms.android.TestSupport.instanceXml;
import static com.renvorio.doforms.android.TestSupport.next;
import static com.renvorio.doforms.android.TestSupport.openForm;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import com.renvorio.doforms.android.activities.RegisteredDevice;
import com.renvorio.doforms.android.tablet.activities.FormEntryTabletActivity;
import com.renvorio.doforms.android.utilities.KeyStoreCrypto;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * An action question that runs by itself: answering the question it is stamped by runs its action as a tap
 * on its button does (here: its destinations take their values).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = RegisteredDevice.PassedApp.class)
public class ActionWidgetTest {
    private static final String FORM = "<h:html xmlns='http://www.w3.org/2002/xforms' xmlns:h='http://www.w3.org/1999/xhtml'>"
            + "<h:head><h:title>Dock</h:title><model><instance><data id='dock'><site/><copy/><act/></data></instance>"
            + "<bind nodeset='/data/site' type='string'/><bind nodeset='/data/copy' type='string'/>"
            + "<bind nodeset='/data/act' type='19' action='0' actionDestinations='/data/copy=/data/site' autoStamp='true'"
            + " autoStampTrigger='2' autoStampTriggerPath='/data/site' calculate='autoStamp(/data/site)'/>"
            + "</model></h:head><h:body><input ref='/data/site'><label>Site</label></input>"
            + "<input ref='/data/copy'><label>Copy</label></input><input ref='/data/act'><label>Copy the site</label></input>"
            + "</h:body></h:html>";

    @Test
    public void answeringItsTriggerRunsTheActionAsATapDoes() throws Exception {
        KeyStoreCrypto.keyFileFlag = false;
        FormEntryTabletActivity screen = openForm("dock", FORM);
        next(screen);
        ((EditText) current(screen).questionWidget).setText("Dock 4");
        next(screen);
        assertTrue(instanceXml(), instanceXml().contains("<copy>Dock 4</copy>"));
    }
}
