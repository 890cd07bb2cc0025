package com.renvorio.doforms.android.tablet.activities;

import static org.junit.Assert.assertEquals;

import android.widget.Button;
import android.widget.EditText;
import com.renvorio.doforms.android.views.FormEntryBottomMenu;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.TestSupport;
import com.renvorio.doforms.android.activities.RegisteredDevice;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The bottom menu's Remember answer: the answer goes into the form's remembered-answers file, and a
 * new record of that form opens with it; Forget answer takes it out again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = RegisteredDevice.PassedApp.class)
public class RememberAnswerTest {
    private static final String FORM = "<h:html xmlns='http://www.w3.org/2002/xforms' xmlns:h='http://www.w3.org/1999/xhtml'>"
            + "<h:head><h:title>Field</h:title><model><instance><data id='field'><customer/><notes/></data></instance>"
            + "<bind nodeset='/data/customer' type='string'/><bind nodeset='/data/notes' type='string'/></model></h:head>"
            + "<h:body><input ref='/data/customer'><label>Customer</label></input>"
            + "<input ref='/data/notes'><label>Notes</label></input></h:body></h:html>";

    @Test
    public void rememberedAnswersFillTheNextNewRecordsUntilForgotten() throws Exception {
        FormEntryTabletActivity screen = TestSupport.openForm("Field", FORM);
        type(screen, 0, "Acme");
        tapMenuButton(screen, R.string.remember_answer);

        screen = TestSupport.openForm("Field", FORM);
        assertEquals("the new record has the remembered answer", "[Acme, ]", answers(screen));
        type(screen, 1, "gate code 12");
        tapMenuButton(screen, R.string.remember_answer);

        screen = TestSupport.openForm("Field", FORM);
        assertEquals("both remembered", "[Acme, gate code 12]", answers(screen));
        type(screen, 0, "Acme");
        tapMenuButton(screen, R.string.forget_answer);

        assertEquals("the customer forgotten", "[, gate code 12]", answers(TestSupport.openForm("Field", FORM)));
    }

    @Test
    public void theMenuButtonShowsTheMenuAboveTheKeyboardItMeasured() throws Exception {
        android.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
                .edit().putBoolean("show_page_view", true).commit();
        FormEntryTabletActivity screen = TestSupport.openForm("Field", FORM);
        type(screen, 0, "Acme");
        screen.findViewById(R.id.bottom_menu_controlling_button_up).performClick();
        TestSupport.settle(screen);
        // the keyboard's height is measured once for this kind of field; the menu then stands above it
        android.content.Intent measure = org.robolectric.Shadows.shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(com.renvorio.doforms.android.activities.DetectKeyboardHeightActivity.class.getName(), measure.getComponent().getClassName());
        org.robolectric.Shadows.shadowOf(screen).receiveResult(measure, android.app.Activity.RESULT_OK,
                new android.content.Intent().putExtra("input type", fields(screen).get(0).getInputType()).putExtra("keyboard height", 300));
        TestSupport.settle(screen);
        org.junit.Assert.assertTrue(screen.popupWindow.isShowing());
    }

    private static java.util.List<EditText> fields(FormEntryTabletActivity screen) {
        return TestSupport.findAll(screen.findViewById(R.id.inside_widget_container), EditText.class);
    }

    private static String answers(FormEntryTabletActivity screen) {
        return fields(screen).stream().map(f -> f.getText().toString()).collect(java.util.stream.Collectors.toList()).toString();
    }

    /** The user puts the answer into the question numbered i (its field takes the focus first). */
    private static void type(FormEntryTabletActivity screen, int i, String answer) {
        fields(screen).get(i).requestFocus();
        fields(screen).get(i).setText(answer);
    }

    /** Taps the bottom menu's remember button, showing label, then leaves the form without saving. */
    private static void tapMenuButton(FormEntryTabletActivity screen, int label) throws Exception {
        TestSupport.settle(screen);
        FormEntryBottomMenu menu = (FormEntryBottomMenu) screen.findViewById(R.id.bottom_menu_container);
        screen.updateBottomMenu(menu);
        Button button = (Button) menu.findViewById(R.id.remember_answer_button);
        assertEquals(screen.getString(label), button.getText().toString());
        button.performClick();
        screen.finish();
    }
}
