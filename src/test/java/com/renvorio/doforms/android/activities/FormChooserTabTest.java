package com.renvorio.doforms.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import com.renvorio.doforms.android.TestSupport;
import com.renvorio.doforms.android.tablet.activities.TabletProjectFormChooserList;
import com.renvorio.doforms.android.utilities.AppUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import paths.StoragePaths;

/** The main screen's form tab lists the downloaded form; choosing it opens the form screen on it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = RegisteredDevice.PassedApp.class)
public class FormChooserTabTest {
    @Rule
    public RegisteredDevice device = new RegisteredDevice();

    @Test
    public void theFormTabListsTheDownloadedFormAndChoosingItOpensTheFormScreen() throws Exception {
        device.write("forms/Inspections/safety.xml", "<h:html><h:head><h:title>Safety check</h:title></h:head></h:html>");
        device.syncForms();

        Activity tab = RegisteredDevice.openTab(NavBarStyleMainActivity.TAB_FORM);
        assertEquals(TabletProjectFormChooserList.class, tab.getClass());
        View cell = TestSupport.findText(tab.getWindow().getDecorView(), "Safety check");
        assertNotNull("the form is listed", cell);
        while (!cell.hasOnClickListeners()) cell = (View) cell.getParent(); // the row takes the tap
        cell.performClick();

        Intent open = Shadows.shadowOf(tab).getNextStartedActivity();
        assertEquals(AppUtils.getFormEntryAction(tab), open.getAction());
        assertEquals(StoragePaths.formsDir + "Safety check.xml", open.getStringExtra("formpath"));
        assertEquals("safety", open.getStringExtra("form_id"));
        assertEquals("Inspections", open.getStringExtra("project_id"));
        assertEquals("Inspections/safety", open.getStringExtra("form_key"));
    }
}
