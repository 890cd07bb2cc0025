package com.renvorio.doforms.android.tablet.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.widgets.TableDateTimeWidget;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.app.App;
import com.renvorio.doforms.android.utilities.KeyStoreCrypto;

import paths.StoragePaths;

/**
 * A form filled on the tablet form screen as a user does it: each question's own widget on the
 * page takes the answer, the bottom bar's Next goes on (refusing an answer its constraint does not
 * allow), a choice shows the question that is relevant to it, a calculation is shown, a page break
 * leads to the next page, the add-repeat dialog adds a section, and the save button writes it all
 * to the instance XML.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class FormEntryWidgetsTest {
    private static final String FORM = "<h:html xmlns='http://www.w3.org/2002/xforms' xmlns:h='http://www.w3.org/1999/xhtml'"
            + " xmlns:jr='http://openrosa.org/javarosa'><h:head><h:title>Visit</h:title><model><instance><data id='visit'>"
            + "<name/><age/><price/><day/><at/><stamp/><color/><tools/><why/><total/><brk/><stop jr:template=''><part/></stop></data></instance>"
            + "<bind nodeset='/data/name' type='string'/><bind nodeset='/data/age' type='int' constraint='. &lt; 120' jr:constraintMsg='too old'/>"
            + "<bind nodeset='/data/price' type='decimal'/><bind nodeset='/data/day' type='date'/><bind nodeset='/data/at' type='time'/>"
            + "<bind nodeset='/data/stamp' type='dateTime'/><bind nodeset='/data/color' type='select1'/><bind nodeset='/data/tools' type='select'/>"
            + "<bind nodeset='/data/why' type='string' relevant=\"/data/color = 'r'\"/>"
            + "<bind nodeset='/data/total' type='decimal' calculate='/data/age * /data/price'/>"
            + "<bind nodeset='/data/brk' type='17'/><bind nodeset='/data/stop/part' type='string'/>"
            + "</model></h:head><h:body><input ref='/data/name'><label>Name</label></input>"
            + "<input ref='/data/age'><label>Age</label></input><input ref='/data/price'><label>Price</label></input>"
            + "<input ref='/data/day'><label>Day</label></input><input ref='/data/at'><label>At</label></input>"
            + "<input ref='/data/stamp'><label>Stamp</label></input>"
            + "<select1 ref='/data/color'><label>Color</label><item><label>Red</label><value>r</value></item>"
            + "<item><label>Blue</label><value>b</value></item></select1>"
            + "<select ref='/data/tools'><label>Tools</label><item><label>Saw</label><value>saw</value></item>"
            + "<item><label>Drill</label><value>drill</value></item></select><input ref='/data/why'><label>Why</label></input>"
            + "<input ref='/data/total'><label>Total</label></input><input ref='/data/brk'><label>Next</label></input>"
            + "<group ref='/data/stop'><label>Stop</label><repeat nodeset='/data/stop'><input ref='/data/stop/part'>"
            + "<label>Part</label></input></repeat></group></h:body></h:html>";

    private FormEntryTabletActivity screen;

    /** Lets the screen's posted and background work (redraws, page changes) run. */
    private void settle() throws InterruptedException {
        for (int i = 0; i < 8; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
            // work handed to the screen's loading thread (a choice's follow-up, ...) ends before the next look
            java.util.concurrent.Future<?> queued = screen == null || screen.executorService == null ? null
                    : screen.executorService.executor.submit(() -> { });
            for (long end = System.nanoTime() + 30_000_000_000L; queued != null && !queued.isDone() && System.nanoTime() < end; ) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    private static View find(View v, java.util.function.Predicate<View> test) {
        if (test.test(v)) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), test);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static View text(View in, String text) {
        return find(in, v -> v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().trim().equals(text));
    }

    private String at() {
        return FormEntryActivity.mFormEntryController.getModel().getCurrentIndex().getReference().toString();
    }

    /** The question the screen is at, as drawn on its page. */
    private QuestionView current() {
        return screen.findViewByIndex(FormEntryActivity.mFormEntryController.getModel().getCurrentIndex());
    }

    private void tap(View view) throws InterruptedException {
        view.performClick();
        settle();
    }

    private void next() throws InterruptedException {
        tap(screen.findViewById(R.id.bottom_menu_controlling_button_next));
    }

    private void type(String answer) throws InterruptedException {
        ((EditText) find(current().questionWidget, v -> v instanceof EditText)).setText(answer);
        next();
    }

    /** Taps the date/time field, sets the pickers of the popup it opens and confirms. */
    private void pick(int year, int month, int day, int hour, int minute) throws InterruptedException {
        TableDateTimeWidget widget = (TableDateTimeWidget) current().questionWidget;
        tap(widget.dateTimeText);
        widget.popupController.datePicker.updateDate(year, month, day);
        widget.popupController.timePicker.setCurrentHour(hour);
        widget.popupController.timePicker.setCurrentMinute(minute);
        widget.popupController.contentView2.findViewById(R.id.ok_button).performClick();
        next();
    }

    @Test
    public void formFilledThroughTheScreensWidgetsIsSavedWithEveryAnswer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        KeyStoreCrypto.keyFileFlag = false;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StoragePaths.init(app);
        new File(StoragePaths.formlistDir).mkdirs();
        new File(StoragePaths.instancesDir).mkdirs();
        File form = new File(StoragePaths.formsDir, "visit.xml");
        form.getParentFile().mkdirs();
        Files.write(form.toPath(), FORM.getBytes("UTF-8"));
        // a form another screen left open is not this one
        FormEntryActivity.mFormEntryController = null;
        screen = Robolectric.buildActivity(FormEntryTabletActivity.class, new Intent(app, FormEntryTabletActivity.class)
                .putExtra("formpath", form.getAbsolutePath()).putExtra("form_name", "visit")).setup().get();
        for (int i = 0; i < 100 && FormEntryActivity.mFormEntryController == null; i++) {
            settle();
        }
        View page = screen.findViewById(R.id.inside_widget_container);

        next();
        assertEquals("/data/name", at());
        type("Ann");
        type("150");
        assertEquals("the constraint keeps the screen at the question", "/data/age", at());
        assertEquals("too old", ShadowToast.getTextOfLatestToast());
        type("40");
        type("2.5");
        pick(2026, 2, 5, 0, 0);
        pick(2026, 0, 1, 10, 30);
        pick(2026, 2, 5, 10, 30);
        assertEquals("/data/color", at());
        assertNull("not relevant yet", text(page, "Why"));
        tap(text(current(), "Red"));
        assertNotNull("relevant once red is chosen", text(page, "Why"));
        next();
        tap(text(current(), "Saw"));
        tap(text(current(), "Drill"));
        next();
        type("rain");
        assertEquals("/data/total", at());
        assertEquals("100", ((TextView) find(current().questionWidget, v -> v instanceof EditText)).getText().toString());

        next();
        assertEquals("the page break leads to the next page", 2, screen.mCurrentPage);
        type("bolt");
        AlertDialog addRepeat = (AlertDialog) ShadowDialog.getLatestDialog();
        tap(addRepeat.getButton(AlertDialog.BUTTON_POSITIVE));
        next();
        assertEquals("/data/stop[2]/part", at());
        type("nut");

        tap(screen.findViewById(R.id.save_form_button));
        for (int i = 0; i < 100 && screen.isSaving; i++) {
            settle();
        }
        assertTrue(screen.saved);
        String xml = new String(Files.readAllBytes(new File(screen.instancePath).toPath()), "UTF-8");
        String[] answers = {"<name>Ann</name>", "<age>40</age>", "<price>2.5</price>", "<day>2026-03-05</day>", "<at>10:30:",
            "<stamp>2026-03-05T10:30:", "<color>r</color>", "<tools>saw drill</tools>", "<why>rain</why>", "<total>100",
            "<stop><part>bolt</part></stop><stop><part>nut</part></stop>"};
        for (String answer : answers) {
            assertTrue(answer + " in " + xml, xml.contains(answer));
        }
    }
}
