package com.renvorio.doforms.android.tablet.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.TestSupport;
import com.renvorio.doforms.android.activities.RegisteredDevice;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The form screen as a user leaves it: once the form has loaded its loading dialog is gone and the
 * title bar names the form; back asks first, and "Save and exit" keeps the record and closes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = RegisteredDevice.PassedApp.class)
public class FormScreenBackTest {
    private static final String FORM = "<h:html xmlns='http://www.w3.org/2002/xforms' xmlns:h='http://www.w3.org/1999/xhtml'>"
            + "<h:head><h:title>Visit</h:title><model><instance><data id='visit'><name/></data></instance>"
            + "<bind nodeset='/data/name' type='string'/></model></h:head>"
            + "<h:body><input ref='/data/name'><label>Name</label></input></h:body></h:html>";

    @Test
    public void backAsksBeforeLeavingAndSaveAndExitKeepsTheRecord() throws Exception {
        FormEntryTabletActivity screen = TestSupport.openForm("Visit", FORM);
        assertFalse("loading dialog gone", ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Visit > Enter data", ((TextView) screen.findViewById(R.id.title_text)).getText().toString());
        TestSupport.find(screen.findViewById(R.id.inside_widget_container), EditText.class).setText("Ann");

        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse("the form stays until the user chooses", screen.isFinishing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // Save and exit
        TestSupport.waitFor(() -> screen.saved && !screen.isSaving);
        assertTrue(new File(screen.instancePath).length() > 0);
        assertTrue(screen.isFinishing());
    }

    /** The record saved and opened again loads anew: the screen shows its questions (the form kept from before showed none). */
    @Test
    public void aRecordOpenedAgainAfterSaveAndExitShowsItsQuestions() throws Exception {
        FormEntryTabletActivity screen = TestSupport.openForm("Visit", FORM);
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // Save and exit
        TestSupport.waitFor(() -> screen.saved && !screen.isSaving);
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(screen);

        FormEntryTabletActivity again = Robolectric.buildActivity(FormEntryHSActivity.class,
                new Intent(screen.getIntent()).putExtra("instancepath", screen.instancePath)).setup().get();
        TestSupport.waitFor(() -> TestSupport.find(again.findViewById(R.id.inside_widget_container), EditText.class) != null);
        assertNotNull("the Name question is shown", TestSupport.find(again.findViewById(R.id.inside_widget_container), EditText.class));
    }

    /** Completing is refused while a required question is empty: the user is told and shown it; filled, the record is filed complete. */
    @Test
    public void saveAndExitWithARequiredQuestionEmptyIsRefusedUntilItIsAnswered() throws Exception {
        FormEntryTabletActivity screen = TestSupport.openForm("Visit", FORM.replace("<name/>", "<name/><note/>")
                .replace("type='string'/>", "type='string' required='true()'/><bind nodeset='/data/note' type='string'/>")
                .replace("</h:body>", "<input ref='/data/note'><label>Note</label></input></h:body>"));
        java.util.List<EditText> fields = TestSupport.findAll(screen.findViewById(R.id.inside_widget_container), EditText.class);
        fields.get(1).requestFocus();
        fields.get(1).setText("late");
        for (String name : new String[] {"", "Ann"}) {
            fields.get(0).setText(name);
            screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // Save and exit
            TestSupport.settle(screen);
            if (name.isEmpty()) {
                assertFalse("refused", screen.saved || screen.isFinishing());
                assertEquals("Sorry, this response is required!", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
                assertEquals("the question is shown", "/data/name", TestSupport.at());
            }
        }
        TestSupport.waitFor(() -> screen.saved && !screen.isSaving);
        assertTrue(screen.isFinishing());
        assertTrue(TestSupport.instanceXml().contains("<name>Ann</name><note>late</note>"));
    }

    /** A Save and exit refused for an empty required question closes nothing later: the next plain save keeps the form open. */
    @Test
    public void aSaveAfterARefusedSaveAndExitKeepsTheFormOpen() throws Exception {
        FormEntryTabletActivity screen = TestSupport.openForm("Visit", FORM.replace("type='string'/>", "type='string' required='true()'/>"));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // Save and exit
        TestSupport.settle(screen);
        assertFalse("refused", screen.saved || screen.isFinishing());

        TestSupport.find(screen.findViewById(R.id.inside_widget_container), EditText.class).setText("Ann");
        screen.saveForm(false); // the menu's Save for later
        TestSupport.waitFor(() -> screen.saved && !screen.isSaving);
        assertFalse("the form stays open", screen.isFinishing());
    }
}
