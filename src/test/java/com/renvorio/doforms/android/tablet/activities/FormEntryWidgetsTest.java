package com.renvorio.doforms.android.tablet.activities;

import static com.renvorio.doforms.android.TestSupport.at;
import static com.renvorio.doforms.android.TestSupport.current;
import static com.renvorio.doforms.android.TestSupport.find;
import static com.renvorio.doforms.android.TestSupport.findAll;
import static com.renvorio.doforms.android.TestSupport.findText;
import static com.renvorio.doforms.android.TestSupport.instanceXml;
import static com.renvorio.doforms.android.TestSupport.next;
import static com.renvorio.doforms.android.TestSupport.openForm;
import static com.renvorio.doforms.android.TestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.widgets.TableDateTimeWidget;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.RegisteredDevice;
import com.renvorio.doforms.android.utilities.KeyStoreCrypto;
import com.renvorio.doforms.android.views.HintImageView;
import com.renvorio.doforms.android.views.TabletRepeatQuestionView;

/**
 * A form filled on the tablet form screen as a user does it: each question's own widget on the
 * page takes the answer, the bottom bar's Next goes on (refusing an answer its constraint does not
 * allow), a choice shows the question that is relevant to it, a calculation is shown, a page break
 * leads to the next page, the add-repeat dialog adds a section, and the save button writes it all
 * to the instance XML.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = RegisteredDevice.PassedApp.class)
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

    private void tap(View view) throws Exception {
        view.performClick();
        settle(screen);
    }

    private void type(String answer) throws Exception {
        find(current(screen).questionWidget, EditText.class).setText(answer);
        next(screen);
    }

    /** Taps Save and waits for it; the record written. */
    private String saveAndRead() throws Exception {
        tap(screen.findViewById(R.id.save_form_button));
        for (int i = 0; i < 100 && screen.isSaving; i++) {
            settle(screen);
        }
        return new String(Files.readAllBytes(new File(screen.instancePath).toPath()), "UTF-8");
    }

    /** Taps the date/time field, sets the pickers of the popup it opens and confirms. */
    private void pick(int year, int month, int day, int hour, int minute) throws Exception {
        TableDateTimeWidget widget = (TableDateTimeWidget) current(screen).questionWidget;
        tap(widget.dateTimeText);
        widget.popupController.datePicker.updateDate(year, month, day);
        widget.popupController.timePicker.setCurrentHour(hour);
        widget.popupController.timePicker.setCurrentMinute(minute);
        widget.popupController.contentView2.findViewById(R.id.ok_button).performClick();
        next(screen);
    }

    @Test
    public void formFilledThroughTheScreensWidgetsIsSavedWithEveryAnswer() throws Exception {
        KeyStoreCrypto.keyFileFlag = false;
        screen = openForm("visit", FORM);
        View page = screen.findViewById(R.id.inside_widget_container);

        next(screen);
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
        assertNull("not relevant yet", findText(page, "Why"));
        tap(findText(current(screen), "Red"));
        assertNotNull("relevant once red is chosen", findText(page, "Why"));
        next(screen);
        tap(findText(current(screen), "Saw"));
        tap(findText(current(screen), "Drill"));
        next(screen);
        type("rain");
        assertEquals("/data/total", at());
        assertEquals("100", find(current(screen).questionWidget, EditText.class).getText().toString());

        next(screen);
        assertEquals("the page break leads to the next page", 2, screen.mCurrentPage);
        type("bolt");
        AlertDialog addRepeat = (AlertDialog) ShadowDialog.getLatestDialog();
        tap(addRepeat.getButton(AlertDialog.BUTTON_POSITIVE));
        next(screen);
        assertEquals("/data/stop[2]/part", at());
        type("nut");
        long headers = findAll(page, TabletRepeatQuestionView.class).stream()
                .filter(v -> v.sectionType == TabletRepeatQuestionView.SectionType.TOP_SECTION).count();
        assertEquals("one header per section after the redraws", 2, headers);

        String xml = saveAndRead();
        assertTrue(screen.saved);
        String[] answers = {"<name>Ann</name>", "<age>40</age>", "<price>2.5</price>", "<day>2026-03-05</day>", "<at>10:30:",
            "<stamp>2026-03-05T10:30:", "<color>r</color>", "<tools>saw drill</tools>", "<why>rain</why>", "<total>100",
            "<stop><part>bolt</part></stop><stop><part>nut</part></stop>"};
        for (String answer : answers) {
            assertTrue(answer + " in " + xml, xml.contains(answer));
        }
    }

    /** Boxes ticked on a select-many question straight after another question's answer are all saved. */
    @Test
    public void boxesTickedRightAfterAnotherQuestionAreSaved() throws Exception {
        KeyStoreCrypto.keyFileFlag = false;
        screen = openForm("visit", FORM);
        View page = screen.findViewById(R.id.inside_widget_container);
        tap(findText(page, "Red"));
        tap(findText(page, "Saw"));
        tap(findText(page, "Drill"));
        String xml = saveAndRead();
        assertTrue(xml, xml.contains("<color>r</color>") && xml.contains("<tools>saw drill</tools>"));
    }

    /** A choice laid across, tapped again where unchecking is allowed, is no longer the answer saved. */
    @Test
    public void aChoiceLaidAcrossTappedAgainIsCleared() throws Exception {
        KeyStoreCrypto.keyFileFlag = false;
        screen = openForm("visit", FORM.replace("<bind nodeset='/data/color' type='select1'/>",
                "<bind nodeset='/data/color' type='select1' chooseOneType='across' allowUncheck='true'/>"));
        View page = screen.findViewById(R.id.inside_widget_container);
        tap(findText(page, "Red"));
        tap(findText(page, "Red"));
        tap(findText(page, "Saw"));
        String xml = saveAndRead();
        assertTrue(xml, xml.contains("<color/>") && xml.contains("<tools>saw</tools>"));
    }

    /** A question a choice makes relevant shows in its place in the form (after Tools, before Total), not at the page's end. */
    @Test
    public void aQuestionMadeRelevantShowsInItsPlace() throws Exception {
        screen = openForm("visit", FORM);
        View page = screen.findViewById(R.id.inside_widget_container);
        tap(findText(page, "Red"));
        java.util.List<String> texts = new java.util.ArrayList<>();
        for (android.widget.TextView text : findAll(page, android.widget.TextView.class)) {
            texts.add(text.isShown() ? text.getText().toString().trim() : "");
        }
        assertTrue(texts.toString(), texts.indexOf("Tools") < texts.indexOf("Why") && texts.indexOf("Why") < texts.indexOf("Total"));
    }

    /** The page buttons go to their pages: the second page's button stays on it, and the first page's button comes back. */
    @Test
    public void thePageButtonsGoToTheirPages() throws Exception {
        screen = openForm("visit", FORM);
        View pages = screen.findViewById(R.id.paginationview);
        tap(pages.findViewById(102));
        assertEquals(2, screen.mCurrentPage);
        tap(pages.findViewById(101));
        assertEquals(1, screen.mCurrentPage);
        assertTrue("the first page is shown", findText(screen.findViewById(R.id.inside_widget_container), "Name").isShown());
    }

    /** A decimal question calculated from a text answer (not a number) is still shown with the form. */
    @Test
    public void aDecimalCalculatedFromTextIsShownWithTheForm() throws Exception {
        screen = openForm("visit", FORM.replace("<name/>", "<name>12</name>").replace("'/data/age * /data/price'", "'/data/name'"));
        assertNotNull(findText(screen.findViewById(R.id.inside_widget_container), "Total"));
    }

    /** A long whole number is shown whole with its thousands separators, so the answer read back from it is the same. */
    @Test
    public void aLongNumberShownWithCommasIsShownWhole() throws Exception {
        screen = openForm("visit", FORM.replace("<age/>", "<age>123456789012345678</age>").replace(" constraint='. &lt; 120'", " showComma='true'"));
        EditText age = find(screen.findViewById(R.id.inside_widget_container), org.raltalor.collect.android.widgets.IntegerWidget.class);
        assertEquals("123,456,789,012,345,678", age.getText().toString());
    }

    /** A picture of the form's media at link as the form sync downloads it: a JPEG in the hint images folder, named by the link. */
    private static File mediaImage(android.content.Context context, String link, int width, int height) throws Exception {
        paths.StoragePaths.init(context);
        File image = new File(paths.StoragePaths.hintImageDir, HintImageView.md5Hex(link) + ".jpg");
        image.getParentFile().mkdirs();
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(image)) {
            android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        return image;
    }

    /** A label's image from the form's media (its hintlink, fetched by the form sync) is shown under it. */
    @Test
    public void aLabelShowsItsImageFromTheFormsMedia() throws Exception {
        String link = "http://127.0.0.1:1/media/logo.jpg";
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        HintImageView.setHintImage(context, mediaImage(context, link, 40, 30).getPath(), HintImageView.md5Hex(link));
        screen = openForm("logo", "<h:html xmlns='http://www.w3.org/2002/xforms' xmlns:h='http://www.w3.org/1999/xhtml'>"
                + "<h:head><h:title>Logo</h:title><model><instance><data id='logo'><logo/></data></instance>"
                + "<bind nodeset='/data/logo' type='15' dispMobile='true()' hintlink='" + link + "'/></model></h:head>"
                + "<h:body><input ref='/data/logo'><label>Logo</label></input></h:body></h:html>");
        HintImageView shown = find(screen.findViewById(R.id.inside_widget_container), HintImageView.class);
        assertNotNull("the label's image is on the page", shown);
        assertNotNull(((android.widget.ImageView) shown.findViewById(R.id.hint_image)).getDrawable());
    }

    /** A choice's image from the form's media (its itext image, fetched by the form sync) is shown with it. */
    @Test
    public void aChoiceShowsItsImageFromTheFormsMedia() throws Exception {
        String link = "http://127.0.0.1:1/media/valve.jpg";
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        com.renvorio.doforms.android.utilities.StringUtils.saveBitmap(context, mediaImage(context, link, 20, 20).getPath(), HintImageView.md5Hex(link));
        screen = openForm("kind", "<h:html xmlns='http://www.w3.org/2002/xforms' xmlns:h='http://www.w3.org/1999/xhtml'"
                + " xmlns:jr='http://openrosa.org/javarosa'><h:head><h:title>Kind</h:title><model><itext><translation lang='eng' default=''>"
                + "<text id='/data/kind:optionImage0'><value form='image'>" + link + "</value><value>Valve</value></text></translation></itext>"
                + "<instance><data id='kind'><kind/></data></instance><bind nodeset='/data/kind' type='select1'/></model></h:head>"
                + "<h:body><select1 ref='/data/kind'><label>Kind</label><item><label ref=\"jr:itext('/data/kind:optionImage0')\"/>"
                + "<value>v</value></item></select1></h:body></h:html>");
        View valve = findText(screen.findViewById(R.id.inside_widget_container), "Valve");
        assertNotNull("the choice is on the page", valve);
        assertTrue("with its image", valve.getTag() instanceof android.graphics.drawable.BitmapDrawable);
    }

    /** A select-many choice's image, centred with its caption, is laid out on the page. */
    @Test
    public void aCentredChoiceImageOnASelectManyIsLaidOut() throws Exception {
        String link = "http://127.0.0.1:1/media/valve.jpg";
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        com.renvorio.doforms.android.utilities.StringUtils.saveBitmap(context, mediaImage(context, link, 20, 20).getPath(), HintImageView.md5Hex(link));
        screen = openForm("kinds", "<h:html xmlns='http://www.w3.org/2002/xforms' xmlns:h='http://www.w3.org/1999/xhtml'"
                + " xmlns:jr='http://openrosa.org/javarosa'><h:head><h:title>Kinds</h:title><model><itext><translation lang='eng' default=''>"
                + "<text id='/data/kind:optionImage0'><value form='image'>" + link + "</value><value>Valve</value></text></translation></itext>"
                + "<instance><data id='kinds'><kind/></data></instance><bind nodeset='/data/kind' type='select' answerJustification='1'/></model></h:head>"
                + "<h:body><select ref='/data/kind'><label>Kind</label><item><label ref=\"jr:itext('/data/kind:optionImage0')\"/>"
                + "<value>v</value></item></select></h:body></h:html>");
        View valve = findText(screen.findViewById(R.id.inside_widget_container), "Valve");
        assertNotNull("the choice is on the page", valve);
        assertTrue("laid out", valve.getWidth() > 0);
    }

    /**
     * Under a repeat's last section, "Add another" adds a section, shown with its question, which
     * takes its answer; a section's "-" collapses it (its touch goes on to the page around it).
     * An empty section's delete asks first, then the page shows the sections left, each with its answer.
     */
    @Test
    public void addAnotherUnderARepeatAddsASection() throws Exception {
        screen = openForm("stops", "<h:html xmlns='http://www.w3.org/2002/xforms' xmlns:h='http://www.w3.org/1999/xhtml'"
                + " xmlns:jr='http://openrosa.org/javarosa'><h:head><h:title>Stops</h:title><model><instance><data id='stops'>"
                + "<stop jr:template=''><part/></stop></data></instance><bind nodeset='/data/stop/part' type='string'/></model></h:head>"
                + "<h:body><group ref='/data/stop'><label>Stop</label><repeat nodeset='/data/stop'><input ref='/data/stop/part'>"
                + "<label>Part</label></input></repeat></group></h:body></h:html>");
        View page = screen.findViewById(R.id.inside_widget_container);
        tap(findText(page, "Add another"));
        assertNotNull(findText(page, "Stop (2)"));
        assertEquals("a Part question in each section", 2, findAll(page, EditText.class).size());
        EditText second = findAll(page, EditText.class).get(1);
        second.requestFocus();
        second.setText("nut");
        findAll(page, EditText.class).get(0).requestFocus();
        settle(screen);
        assertTrue(instanceXml(), instanceXml().contains("<stop><part>nut</part></stop>"));

        tap(findText(page, "Add another"));
        Thread.sleep(1100); // the delete and the "-" take touches a second after they are made
        find(page, v -> v.getId() == R.id.delete_section_text && v instanceof android.widget.TextView && v.isShown())
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)); // the first section's
        tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        assertNull("two sections left", findText(page, "Stop (3)"));
        assertEquals("nut", findAll(page, EditText.class).get(0).getText().toString());
        assertEquals(2, findAll(page, EditText.class).size());
        assertTrue(instanceXml(), instanceXml().contains("<stop><part>nut</part></stop><stop><part/></stop></data>"));

        Thread.sleep(1100);
        findText(page, "-").dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        tap(page);
        assertNotNull("the section is collapsed", findText(page, "+"));
    }

    /** Under a repeat that holds a repeat of its own, the outer one's "Add another" (the last) adds an outer section. */
    @Test
    public void addAnotherUnderARepeatHoldingARepeatAddsAnOuterSection() throws Exception {
        screen = openForm("stops", "<h:html xmlns='http://www.w3.org/2002/xforms' xmlns:h='http://www.w3.org/1999/xhtml'"
                + " xmlns:jr='http://openrosa.org/javarosa'><h:head><h:title>Stops</h:title><model><instance><data id='stops'>"
                + "<stop jr:template=''><place/><item jr:template=''><name/></item></stop></data></instance></model></h:head>"
                + "<h:body><group ref='/data/stop'><label>Stop</label><repeat nodeset='/data/stop'><input ref='/data/stop/place'>"
                + "<label>Place</label></input><group ref='/data/stop/item'><label>Item</label><repeat nodeset='/data/stop/item'>"
                + "<input ref='/data/stop/item/name'><label>Name</label></input></repeat></group></repeat></group></h:body></h:html>");
        View page = screen.findViewById(R.id.inside_widget_container);
        java.util.List<android.widget.Button> buttons = findAll(page, android.widget.Button.class);
        buttons.removeIf(b -> !b.isShown() || !"Add another".contentEquals(b.getText()));
        tap(buttons.get(buttons.size() - 1));
        assertTrue(instanceXml(), instanceXml().contains("<stop><place/><item><name/></item></stop><stop><place/><item><name/></item></stop></data>"));
    }

    /** In a scored form (a question with a category), once a score is given, each "Add another" adds a section. */
    @Test
    public void addAnotherInAScoredFormAddsASectionEachTime() throws Exception {
        screen = openForm("audit", "<h:html xmlns='http://www.w3.org/2002/xforms' xmlns:h='http://www.w3.org/1999/xhtml'"
                + " xmlns:jr='http://openrosa.org/javarosa'><h:head><h:title>Audit</h:title><model><instance><data id='audit'>"
                + "<ok/><line jr:template=''><part/></line></data></instance><bind nodeset='/data/ok' type='int' category='Safety'/>"
                + "</model></h:head><h:body><input ref='/data/ok'><label>Score</label></input><group ref='/data/line'><label>Line</label>"
                + "<repeat nodeset='/data/line'><input ref='/data/line/part'><label>Part</label></input></repeat></group></h:body></h:html>");
        View page = screen.findViewById(R.id.inside_widget_container);
        findAll(page, EditText.class).get(0).requestFocus();
        findAll(page, EditText.class).get(0).setText("5");
        findAll(page, EditText.class).get(1).requestFocus();
        tap(findText(page, "Add another"));
        tap(findText(page, "Add another"));
        assertTrue(instanceXml(), instanceXml().contains("<ok>5</ok><line><part/></line><line><part/></line><line><part/></line></data>"));
    }
}
