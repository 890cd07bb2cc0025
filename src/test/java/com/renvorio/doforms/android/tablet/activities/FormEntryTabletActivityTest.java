package com.renvorio.doforms.android.tablet.activities;

import static com.renvorio.doforms.android.TestSupport.find;
import static com.renvorio.doforms.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.elrovex.core.model.FormIndex;
import org.elrovex.form.api.FormEntryController;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.views.QuestionView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.TestSupport;
import com.renvorio.doforms.android.activities.RegisteredDevice;
import com.renvorio.doforms.android.utilities.KeyStoreCrypto;
import com.renvorio.doforms.android.views.FixedTableQuesionView;

import paths.StoragePaths;

/**
 * The tablet form screen opens a downloaded form, draws its table group (bind type 18, a repeat
 * shown as a FixedTableQuesionView), takes an answer in the table's first row and saves the record;
 * the saved record opens again with the answer in its cell. Runs under the app's own Application.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = RegisteredDevice.PassedApp.class)
public class FormEntryTabletActivityTest {
    private static final String FORM = "<h:html xmlns='http://www.w3.org/2002/xforms' xmlns:h='http://www.w3.org/1999/xhtml'>"
            + "<h:head><h:title>Stock</h:title><model><instance><data id='stock'><shelf><item/><qty/></shelf></data></instance>"
            + "<bind nodeset='/data/shelf' type='18'/><bind nodeset='/data/shelf/item' type='string'/><bind nodeset='/data/shelf/qty' type='int'/></model></h:head>"
            + "<h:body><group ref='/data/shelf'><label>Shelf</label><repeat nodeset='/data/shelf'>"
            + "<input ref='/data/shelf/item'><label>Item</label></input>"
            + "<input ref='/data/shelf/qty'><label>Qty</label></input></repeat></group></h:body></h:html>";

    private static final String VISIT = "<h:html xmlns='http://www.w3.org/2002/xforms' xmlns:h='http://www.w3.org/1999/xhtml'>"
            + "<h:head><h:title>Visit</h:title><model><instance><data id='visit'><name/></data></instance>"
            + "<bind nodeset='/data/name' type='string'/></model></h:head>"
            + "<h:body><input ref='/data/name'><label>Name</label></input></h:body></h:html>";

    private static boolean isInside(View view, View ancestor) {
        for (android.view.ViewParent p = view.getParent(); p != null; p = p.getParent()) {
            if (p == ancestor) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void formScreenOpensDownloadedFormAnswersTableQuestionAndSaves() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // a device whose storage is mounted (the form folders and the form cache live there)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StoragePaths.init(app);
        // the folders the app makes at its first start
        new File(StoragePaths.formlistDir).mkdirs();
        new File(StoragePaths.instancesDir).mkdirs();
        File form = new File(StoragePaths.formsDir, "stock.xml");
        form.getParentFile().mkdirs();
        Files.write(form.toPath(), FORM.getBytes("UTF-8"));

        Intent intent = new Intent(app, FormEntryTabletActivity.class)
                .putExtra("formpath", form.getAbsolutePath()).putExtra("form_name", "stock");
        // a form another screen left open is not this one
        FormEntryActivity.mFormEntryController = null;
        final FormEntryTabletActivity screen = Robolectric.buildActivity(FormEntryTabletActivity.class, intent).setup().get();
        // the form loads in the background (FormLoaderTask); the page is drawn when it is back
        waitFor(Duration.ZERO, () -> FormEntryActivity.mFormEntryController != null);
        FormEntryController fc = FormEntryActivity.mFormEntryController;
        assertNotNull("form loaded", fc);

        // the table is drawn from the repeat
        FixedTableQuesionView table = screen.fixedTableViews.get(screen.fixedTableViews.keySet().iterator().next());
        assertNotNull("the table is on the page", table);
        // the quantity cell of the table's first row, as drawn on the page
        FormIndex qty = null;
        fc.jumpToIndex(FormIndex.createBeginningOfFormIndex());
        while (fc.stepToNextEvent() != FormEntryController.EVENT_END_OF_FORM) {
            FormIndex i = fc.getModel().getCurrentIndex();
            if (fc.getModel().getElementType(i) == FormEntryController.EVENT_QUESTION
                    && "qty".equals(i.getReference().getNameLast())) {
                qty = i;
                break;
            }
        }
        QuestionView cell = screen.findViewByIndex(qty);
        assertNotNull("the question is on the page", cell);
        assertTrue("the cell is in the table", isInside(cell, table));
        find(cell, EditText.class).setText("7");

        // the screen writes the cell's answer, then saves the record
        fc.jumpToIndex(qty);
        screen.mCurrentView = cell;
        assertTrue(screen.saveCurrentAnswer(true));
        screen.saveForm(false);
        waitFor(Duration.ZERO, () -> !screen.isSaving);

        assertTrue("saved", screen.saved);
        // the record is kept encrypted with the app's file key (keyFileFlag is on by default)
        String xml = KeyStoreCrypto.getInstance().decryptHexString(
                new String(Files.readAllBytes(new File(screen.instancePath).toPath()), "UTF-8"));
        assertTrue(xml, xml.contains("<qty>7</qty>"));
        FileDbAdapter fda = new FileDbAdapter(app);
        fda.open();
        assertTrue(fda.hasFileByPath(screen.instancePath));
        fda.close2();

        // the saved record opens again with the answer in its cell
        FormEntryActivity.mFormEntryController = null;
        Intent reopen = new Intent(app, FormEntryTabletActivity.class).putExtra("formpath", form.getAbsolutePath())
                .putExtra("instancepath", screen.instancePath).putExtra("form_name", "stock");
        final FormEntryTabletActivity again = Robolectric.buildActivity(FormEntryTabletActivity.class, reopen).setup().get();
        waitFor(Duration.ZERO, () -> FormEntryActivity.mFormEntryController != null && !again.fixedTableViews.isEmpty());
        QuestionView reopened = again.findViewByIndex(qty);
        assertNotNull("the question is on the reopened page", reopened);
        assertEquals("7", find(reopened, EditText.class).getText().toString());
    }

    /**
     * The user goes from question to question of a page (a text and a number question; each takes the
     * focus, as a touch gives it), typing an answer into each, then saves: the record holds every
     * answer, not only the one of the question the form was at.
     */
    @Test
    public void answersTypedIntoTheQuestionsOfAPageAreAllSaved() throws Exception {
        FormEntryTabletActivity screen = TestSupport.openForm("visit", "<h:html xmlns='http://www.w3.org/2002/xforms' xmlns:h='http://www.w3.org/1999/xhtml'>"
                + "<h:head><h:title>Visit</h:title><model><instance><data id='visit'><name/><count/></data></instance>"
                + "<bind nodeset='/data/name' type='string'/><bind nodeset='/data/count' type='int'/></model></h:head>"
                + "<h:body><input ref='/data/name'><label>Name</label></input><input ref='/data/count'><label>Count</label></input></h:body></h:html>");
        List<EditText> fields = TestSupport.findAll(screen.findViewById(R.id.inside_widget_container), EditText.class);
        fields.get(0).requestFocus();
        fields.get(0).setText("Ann");
        fields.get(1).requestFocus();
        fields.get(1).setText("7");
        TestSupport.settle(screen);

        screen.findViewById(R.id.save_form_button).performClick();
        waitFor(() -> screen.saved && !screen.isSaving);
        String xml = KeyStoreCrypto.getInstance().decryptHexString(
                new String(Files.readAllBytes(new File(screen.instancePath).toPath()), "UTF-8"));
        assertTrue(xml, xml.contains("<name>Ann</name><count>7</count>"));
    }

    /**
     * A choice picked in a question of the page is taken at once: the question that it makes
     * relevant shows on the page, takes an answer, and Save keeps both.
     */
    @Test
    public void aChoicePickedOnAPageShowsTheQuestionItMakesRelevant() throws Exception {
        FormEntryTabletActivity screen = TestSupport.openForm("visit", "<h:html xmlns='http://www.w3.org/2002/xforms' xmlns:h='http://www.w3.org/1999/xhtml'>"
                + "<h:head><h:title>Visit</h:title><model><instance><data id='visit'><go/><why/></data></instance>"
                + "<bind nodeset='/data/go' type='select1'/><bind nodeset='/data/why' type='string' relevant=\"/data/go = 'yes'\"/></model></h:head>"
                + "<h:body><select1 ref='/data/go'><label>Go</label><item><label>Yes</label><value>yes</value></item>"
                + "<item><label>No</label><value>no</value></item></select1>"
                + "<input ref='/data/why'><label>Why</label></input></h:body></h:html>");
        View page = screen.findViewById(R.id.inside_widget_container);
        TestSupport.findAll(page, android.widget.RadioButton.class).get(0).performClick();
        TestSupport.settle(screen);
        EditText why = null;
        for (EditText field : TestSupport.findAll(screen.findViewById(R.id.inside_widget_container), EditText.class)) {
            if (field.isShown()) {
                why = field;
            }
        }
        assertNotNull("the question made relevant is on the page", why);
        why.requestFocus();
        why.setText("Ann");
        TestSupport.settle(screen);

        screen.findViewById(R.id.save_form_button).performClick();
        waitFor(() -> screen.saved && !screen.isSaving);
        String xml = KeyStoreCrypto.getInstance().decryptHexString(
                new String(Files.readAllBytes(new File(screen.instancePath).toPath()), "UTF-8"));
        assertTrue(xml, xml.contains("<go>yes</go><why>Ann</why>"));
    }

    /**
     * Each answer typed stays when the user goes on to another question of the page (it is taken
     * into the form as its field is left), and the calculation that depends on them shows its result.
     */
    @Test
    public void answersTypedStayAsTheUserMovesOnAndTheirCalculationShows() throws Exception {
        FormEntryTabletActivity screen = TestSupport.openForm("order", "<h:html xmlns='http://www.w3.org/2002/xforms' xmlns:h='http://www.w3.org/1999/xhtml'>"
                + "<h:head><h:title>Order</h:title><model><instance><data id='order'><customer/><qty/><price/><total/></data></instance>"
                + "<bind nodeset='/data/customer' type='string' required='true()'/><bind nodeset='/data/qty' type='int'/>"
                + "<bind nodeset='/data/price' type='decimal'/><bind nodeset='/data/total' type='decimal' calculate='/data/qty * /data/price'/>"
                + "</model></h:head><h:body><input ref='/data/customer'><label>Customer</label></input><input ref='/data/qty'><label>Qty</label></input>"
                + "<input ref='/data/price'><label>Price</label></input><input ref='/data/total'><label>Total</label></input></h:body></h:html>");
        List<EditText> fields = TestSupport.findAll(screen.findViewById(R.id.inside_widget_container), EditText.class);
        String[] typed = {"Acme", "4", "2.5"};
        for (int i = 0; i < typed.length; i++) {
            fields.get(i).requestFocus();
            fields.get(i).setText(typed[i]);
        }
        fields.get(0).requestFocus();
        TestSupport.settle(screen);

        for (int i = 0; i < typed.length; i++) {
            assertEquals(typed[i], fields.get(i).getText().toString());
        }
        assertEquals("10", fields.get(3).getText().toString());
    }

    /** A choice picked while the answer left before breaks its constraint: the user is told (the choice is handled off the screen's thread). */
    @Test
    public void aConstraintBrokenThenAChoicePickedIsTold() throws Exception {
        FormEntryTabletActivity screen = TestSupport.openForm("pick", "<h:html xmlns='http://www.w3.org/2002/xforms' xmlns:h='http://www.w3.org/1999/xhtml'"
                + " xmlns:jr='http://openrosa.org/javarosa'><h:head><h:title>Pick</h:title><model><instance><data id='pick'><qty/><color/></data></instance>"
                + "<bind nodeset='/data/qty' type='int' constraint='. &lt; 100' jr:constraintMsg='Under 100'/><bind nodeset='/data/color' type='select1'/>"
                + "</model></h:head><h:body><input ref='/data/qty'><label>Qty</label></input><select1 ref='/data/color'><label>Color</label>"
                + "<item><label>Red</label><value>red</value></item></select1></h:body></h:html>");
        View page = screen.findViewById(R.id.inside_widget_container);
        EditText qty = find(page, EditText.class);
        qty.requestFocus();
        qty.setText("150");
        TestSupport.findAll(page, android.widget.RadioButton.class).get(0).performClick();
        TestSupport.settle(screen);
        assertEquals("Under 100", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    /**
     * Save and continue, the first of the save options: the record is saved with the answer typed,
     * and the form stays open.
     */
    @Test
    public void saveAndContinuePickedFromTheSaveOptionsSavesTheRecordAndStays() throws Exception {
        FormEntryTabletActivity screen = TestSupport.openForm("visit", "<h:html xmlns='http://www.w3.org/2002/xforms' xmlns:h='http://www.w3.org/1999/xhtml'>"
                + "<h:head><h:title>Visit</h:title><model><instance><data id='visit'><name/></data></instance>"
                + "<bind nodeset='/data/name' type='string'/></model></h:head>"
                + "<h:body><input ref='/data/name'><label>Name</label></input></h:body></h:html>");
        EditText name = find(screen.findViewById(R.id.inside_widget_container), EditText.class);
        name.requestFocus();
        name.setText("Ann");
        TestSupport.settle(screen);

        new SaveOptionsClickListener(screen).onClick(screen.findViewById(R.id.save_form_button));
        org.robolectric.shadows.ShadowAlertDialog options = org.robolectric.Shadows.shadowOf(screen.alertDialog2);
        assertEquals(screen.getString(R.string.save_and_continue), options.getItems()[0].toString());
        options.clickOnItem(0);
        waitFor(() -> screen.saved && !screen.isSaving);

        assertTrue("saved", screen.saved);
        String xml = KeyStoreCrypto.getInstance().decryptHexString(
                new String(Files.readAllBytes(new File(screen.instancePath).toPath()), "UTF-8"));
        assertTrue(xml, xml.contains("<name>Ann</name>"));
        assertTrue("the form stays open", !screen.isFinishing());
    }

    /** Clear answer in the form's menu, before anything was printed: the answer of the question the user is at is emptied. */
    @Test
    public void clearAnswerFromTheMenuEmptiesTheQuestionsAnswer() throws Exception {
        FormEntryTabletActivity screen = TestSupport.openForm("visit", VISIT);
        EditText name = find(screen.findViewById(R.id.inside_widget_container), EditText.class);
        name.requestFocus();
        name.setText("Ann");
        assertTrue(screen.saveCurrentAnswer(true));
        FormIndex at = FormEntryActivity.mFormEntryController.getModel().getCurrentIndex();
        assertEquals("Ann", FormEntryActivity.mFormEntryController.getModel().getQuestionPrompt(at).getAnswerText());

        screen.findViewById(R.id.bottom_menu_container).findViewById(R.id.clear_answer_button).performClick();
        TestSupport.settle(screen);
        assertEquals(null, FormEntryActivity.mFormEntryController.getModel().getQuestionPrompt(at).getAnswerText());
    }

    /** An answer saved again as it stands is no change; a new one is. */
    @Test
    public void anAnswerSavedAgainUnchangedCountsAsNoChange() throws Exception {
        FormEntryTabletActivity screen = TestSupport.openForm("visit", VISIT);
        EditText name = find(screen.findViewById(R.id.inside_widget_container), EditText.class);
        name.requestFocus();
        name.setText("Ann");
        TestSupport.settle(screen);
        assertTrue(screen.saveCurrentAnswer(true));

        assertTrue(screen.saveCurrentAnswer(true));
        assertFalse("the same answer saved again", screen.isValueChanged);
        name.setText("Bea");
        assertTrue(screen.saveCurrentAnswer(true));
        assertTrue("a new answer", screen.isValueChanged);
    }

    /**
     * A repeat count changed on the page that the user is asked to confirm: the Yes pressed in the
     * dialog is the answer the screen goes on with. The screen waits for the answer; a helper lets
     * it go should it not take the answer in time, so the test ends either way.
     */
    @Test
    public void theAnswerGivenToTheRepeatCountConfirmationIsTaken() throws Exception {
        final FormEntryTabletActivity screen = TestSupport.openForm("crew", "<h:html xmlns='http://www.w3.org/2002/xforms' xmlns:h='http://www.w3.org/1999/xhtml'>"
                + "<h:head><h:title>Crew</h:title><model><instance><data id='crew'><count/><member><who/></member></data></instance>"
                + "<bind nodeset='/data/count' type='int'/><bind nodeset='/data/member/who' type='string'/></model></h:head>"
                + "<h:body><input ref='/data/count'><label>Count</label></input><group ref='/data/member'><label>Member</label>"
                + "<repeat nodeset='/data/member'><input ref='/data/member/who'><label>Who</label></input></repeat></group></h:body></h:html>");
        // the count was changed: its repeat's tables wait to be set again, to be confirmed first
        screen.variableRepeatCountRefs.add(FormEntryActivity.mFormEntryController.getModel().getFormDef().getInstance()
                .getRoot().getChild("count", 0).getRef());
        screen.isValueChanged = true;
        screen.needToConfirmVariableRepeatCountTables = false;

        Thread user = new Thread(() -> {
            long end = System.nanoTime() + TestSupport.WAIT_LIMIT.toNanos();
            try {
                while (System.nanoTime() < end && (screen.confirmDialog == null || !screen.confirmDialog.isShowing())) {
                    Thread.sleep(20);
                }
                final android.app.AlertDialog asked = screen.confirmDialog;
                if (asked != null) {
                    new android.os.Handler(screen.looper).post(() -> asked.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick());
                }
                while (System.nanoTime() < end && "".equals(screen.modalDialogResult)) {
                    Thread.sleep(20);
                }
            } catch (InterruptedException e) {
                // let the screen go below
            }
            if ("".equals(screen.modalDialogResult)) {
                screen.modalDialogResult = "not taken";
            }
        });
        user.setDaemon(true);
        user.start();
        screen.refreshVariableRepeatCountTables();
        user.join();

        assertNotNull("the user was asked", screen.confirmDialog);
        assertEquals("YES", screen.modalDialogResult);
    }
}
