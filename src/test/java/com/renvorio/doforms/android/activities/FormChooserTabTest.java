package com.renvorio.doforms.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import com.renvorio.doforms.android.TestSupport;
import com.renvorio.doforms.android.tablet.activities.TabletProjectFormChooserList;
import com.renvorio.doforms.android.utilities.AppUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import paths.StoragePaths;

/**
 * The main screen's form tab lists the downloaded form; choosing it opens the form screen on it. It lists the
 * project picked on the projects tab, and after the menu's update the tabs start over on what the device holds.
 */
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

    @Test
    public void theProjectPickedOnTheProjectsTabIsTheOneTheFormTabLists() throws Exception {
        device.write("forms/Inspections/safety.xml", "<h:html><h:head><h:title>Safety check</h:title></h:head></h:html>");
        device.write("forms/Sales/order.xml", "<h:html><h:head><h:title>Sales order</h:title></h:head></h:html>");
        device.syncForms();

        ListView projects = ((ProjectListActivity) RegisteredDevice.openTab(NavBarStyleMainActivity.TAB_PROJECT)).getListView();
        int sales = 0;
        while (!"Sales".equals(projects.getAdapter().getItem(sales))) sales++;
        projects.performItemClick(projects, sales, sales);

        View forms = RegisteredDevice.openTab(NavBarStyleMainActivity.TAB_FORM).getWindow().getDecorView();
        assertNotNull(TestSupport.findText(forms, "Sales order"));
        assertNull(TestSupport.findText(forms, "Safety check"));
    }

    @Test
    public void afterTheMenusUpdateTheTabsStartOverOnWhatTheDeviceHolds() throws Exception {
        device.write("forms/Inspections/safety.xml", "<h:html><h:head><h:title>Safety check</h:title></h:head></h:html>");
        device.syncForms();
        NavBarStyleMainActivity main = Robolectric.buildActivity(NavBarStyleMainActivity.class).setup().get();
        TabHost tabs = main.getTabHost();
        tabs.setCurrentTabByTag(NavBarStyleMainActivity.TAB_PROJECT);
        Intent shown = Shadows.shadowOf(Shadows.shadowOf(tabs).getCurrentTabSpec()).getContentAsIntent();

        main.showMenu();
        Shadows.shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // Update
        Intent update = Shadows.shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(StartUpSignUpActivity.class.getName(), update.getComponent().getClassName());
        device.write("forms/Sales/order.xml", "<h:html><h:head><h:title>Sales order</h:title></h:head></h:html>");
        device.syncForms(); // what the update's sync does
        Shadows.shadowOf(main).receiveResult(update, Activity.RESULT_OK, null);

        // the projects tab starts over (its screen reads the projects when it starts), with the new one
        Intent now = Shadows.shadowOf(Shadows.shadowOf(tabs).getCurrentTabSpec()).getContentAsIntent();
        assertNotSame(shown, now);
        ProjectListActivity projects = Robolectric.buildActivity(ProjectListActivity.class, now).setup().get();
        assertNotNull(TestSupport.findText(projects.getWindow().getDecorView(), "Sales"));
    }

    @Test
    public void thePickedProjectAndFormAreKeptWhenTheChooserIsPutAway() throws Exception {
        device.write("forms/Inspections/safety.xml", "<h:html><h:head><h:title>Safety check</h:title></h:head></h:html>");
        device.write("forms/Sales/order.xml", "<h:html><h:head><h:title>Sales order</h:title></h:head></h:html>");
        device.syncForms();
        org.robolectric.android.controller.ActivityController<ProjectFormChooserList> screen =
                Robolectric.buildActivity(ProjectFormChooserList.class).setup();
        screen.get().projectBox.arrowButton.performClick(); // the projects, by name: Inspections, Sales
        Shadows.shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("Sales order", screen.get().formBox.getText());

        // the user leaves the app: the screen pauses and its state is saved
        android.os.Bundle state = new android.os.Bundle();
        screen.pause().stop().saveInstanceState(state);
        assertEquals("Sales", state.getString("project"));
        assertEquals("order", state.getString("form"));
    }
}
