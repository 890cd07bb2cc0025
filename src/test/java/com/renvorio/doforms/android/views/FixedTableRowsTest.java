package com.renvorio.doforms.android.views;

import static org.junit.Assert.assertEquals;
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

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.views.QuestionView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.app.App;
import com.renvorio.doforms.android.tablet.activities.FormEntryTabletActivity;
import com.renvorio.doforms.android.utilities.KeyStoreCrypto;

import paths.StoragePaths;
import serialization.FormSerializer;

/**
 * A table (a repeat drawn as FixedTableQuesionView) on the form screen: Next past its last row
 * offers another row, which the table gets; the delete button removes the row the user is in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class FixedTableRowsTest {
    private static final String FORM = "<h:html xmlns='http://www.w3.org/2002/xforms' xmlns:h='http://www.w3.org/1999/xhtml'>"
            + "<h:head><h:title>Stock</h:title><model><instance><data id='stock'><shelf><item/><qty/></shelf></data></instance>"
            + "<bind nodeset='/data/shelf' type='18'/><bind nodeset='/data/shelf/item' type='string'/><bind nodeset='/data/shelf/qty' type='int'/></model></h:head>"
            + "<h:body><group ref='/data/shelf'><label>Shelf</label><repeat nodeset='/data/shelf'>"
            + "<input ref='/data/shelf/item'><label>Item</label></input>"
            + "<input ref='/data/shelf/qty'><label>Qty</label></input></repeat></group></h:body></h:html>";

    private FormEntryTabletActivity screen;

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 8; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        }
    }

    private String at() {
        return FormEntryActivity.mFormEntryController.getModel().getCurrentIndex().getReference().toString();
    }

    private void next() throws InterruptedException {
        screen.findViewById(R.id.bottom_menu_controlling_button_next).performClick();
        settle();
    }

    private static EditText input(View view) {
        if (view instanceof EditText) return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText f = input(((ViewGroup) view).getChildAt(i));
            if (f != null) return f;
        }
        return null;
    }

    /** Types into the table cell of the question the screen is at, then Next. */
    private void type(String text) throws InterruptedException {
        QuestionView cell = screen.findViewByIndex(FormEntryActivity.mFormEntryController.getModel().getCurrentIndex());
        input(cell).setText(text);
        next();
    }

    private static String xml() throws Exception {
        return new String(new FormSerializer().createSerializedPayload(
                FormEntryActivity.mFormEntryController.getModel().getFormDef().getInstance()).data, "UTF-8");
    }

    private void addRow() throws InterruptedException {
        // Next past the last row asks whether to add another
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        next();
    }

    @Test
    public void rowsAreAddedToTheTableAndDeletedFromIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        KeyStoreCrypto.keyFileFlag = false;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StoragePaths.init(app);
        new File(StoragePaths.formlistDir).mkdirs();
        File form = new File(StoragePaths.formsDir, "stock.xml");
        form.getParentFile().mkdirs();
        Files.write(form.toPath(), FORM.getBytes("UTF-8"));
        // a form another screen left open is not this one
        FormEntryActivity.mFormEntryController = null;
        screen = Robolectric.buildActivity(FormEntryTabletActivity.class, new Intent(app, FormEntryTabletActivity.class)
                .putExtra("formpath", form.getAbsolutePath()).putExtra("form_name", "stock")).setup().get();
        for (int i = 0; i < 100 && FormEntryActivity.mFormEntryController == null; i++) {
            settle();
        }
        next();
        type("Bolt");
        type("7");
        addRow();
        assertEquals("/data/shelf[2]/item", at());
        type("Nut");
        type("3");
        addRow();
        assertEquals("/data/shelf[3]/item", at());
        assertEquals(3, xml().split("<shelf>").length - 1);

        // the row the screen is in is deleted, after the user confirms
        screen.findViewById(R.id.delete_section_button).performClick();
        settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("<shelf><item>Bolt</item><qty>7</qty></shelf><shelf><item>Nut</item><qty>3</qty></shelf></data>",
                xml().substring(xml().indexOf("<shelf>")));
        assertTrue("the table is on the page", screen.fixedTableViews.size() == 1);
    }
}
