package org.raltalor.collect.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import java.io.File;

import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.data.StringData;
import org.elrovex.form.api.FormEntryController;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.logic.HierarchyElement;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.TestSupport;
import com.renvorio.doforms.android.activities.RegisteredDevice;
import com.renvorio.doforms.android.tablet.activities.FormEntryTabletActivity;

/**
 * The form's hierarchy as a user reaches it: a tap on the form's name on the form screen opens it,
 * it lists the questions with their answers, and a question tapped there is where the form screen
 * stands when it is back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = RegisteredDevice.PassedApp.class)
public class FormHierarchyActivityTest {
    private static final String FORM = "<h:html xmlns='http://www.w3.org/2002/xforms' xmlns:h='http://www.w3.org/1999/xhtml'>"
            + "<h:head><h:title>Visit</h:title><model><instance><data id='visit'><name/><age/><city/></data></instance>"
            + "<bind nodeset='/data/name' type='string'/><bind nodeset='/data/age' type='int'/><bind nodeset='/data/city' type='string'/>"
            + "</model></h:head><h:body><input ref='/data/name'><label>Name</label></input>"
            + "<input ref='/data/age'><label>Age</label></input><input ref='/data/city'><label>City</label></input></h:body></h:html>";

    @Test
    public void tapOnTheFormNameListsTheQuestionsAndAQuestionPickedThereIsShown() throws Exception {
        FormEntryTabletActivity screen = TestSupport.openForm("visit", FORM);
        FormEntryController fc = FormEntryActivity.mFormEntryController;
        assertNotNull("form loaded", fc);
        fc.jumpToIndex(FormIndex.createBeginningOfFormIndex());
        fc.stepToNextEvent();
        FormIndex name = fc.getModel().getCurrentIndex();
        fc.answerQuestion(name, new StringData("Ann"));

        // the form's name on the form screen opens the hierarchy
        screen.findViewById(R.id.form_name).performClick();
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertNotNull("the hierarchy is opened", started);
        assertEquals(FormHierarchyActivity.class.getName(), started.intent.getComponent().getClassName());

        // it lists the form's questions with their answers
        FormHierarchyActivity hierarchy = Robolectric.buildActivity(FormHierarchyActivity.class, started.intent).setup().get();
        ListView list = hierarchy.getListView();
        assertEquals(3, list.getAdapter().getCount());
        HierarchyElement first = (HierarchyElement) list.getAdapter().getItem(0);
        assertEquals("Name", first.primaryText);
        assertEquals("Ann", first.secondaryText);
        HierarchyElement city = (HierarchyElement) list.getAdapter().getItem(2);
        assertEquals("City", city.primaryText);

        // a tap on a question closes the hierarchy; the form screen stands at that question
        shadowOf(list).performItemClick(2);
        assertTrue(hierarchy.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(hierarchy).getResultCode());
        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(hierarchy).getResultIntent());
        TestSupport.settle(screen);
        assertEquals(city.formIndex, screen.mCurrentIndex);
        assertEquals("city", fc.getModel().getCurrentIndex().getReference().getNameLast());
    }

    @Test
    public void finalizeForSendFromTheHierarchysMenuSavesTheRecordCompleteAndClosesTheForm() throws Exception {
        FormEntryTabletActivity screen = TestSupport.openForm("visit", FORM);
        screen.findViewById(R.id.form_name).performClick();
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        FormHierarchyActivity hierarchy = Robolectric.buildActivity(FormHierarchyActivity.class, started.intent).setup().get();

        // the menu's "Finalize for send" (item 3) closes the hierarchy; the form screen does it
        shadowOf(hierarchy).clickMenuItem(3);
        assertTrue(hierarchy.isFinishing());
        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(hierarchy).getResultIntent());
        TestSupport.waitFor(() -> screen.saved && !screen.isSaving);
        assertTrue("saved as complete", screen.markCompleted);
        assertTrue(new File(screen.instancePath).length() > 0);
        assertTrue("the form screen closes", screen.isFinishing());
    }
}
