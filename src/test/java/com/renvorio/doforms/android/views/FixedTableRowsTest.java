package com.renvorio.doforms.android.views;

import static com.renvorio.doforms.android.TestSupport.at;
import static com.renvorio.doforms.android.TestSupport.current;
import static com.renvorio.doforms.android.TestSupport.find;
import static com.renvorio.doforms.android.TestSupport.findAll;
import static com.renvorio.doforms.android.TestSupport.instanceXml;
import static com.renvorio.doforms.android.TestSupport.next;
import static com.renvorio.doforms.android.TestSupport.openForm;
import static com.renvorio.doforms.android.TestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.RegisteredDevice;
import com.renvorio.doforms.android.tablet.activities.FormEntryTabletActivity;
import com.renvorio.doforms.android.utilities.KeyStoreCrypto;

import org.raltalor.collect.android.widgets.GeoPointWidget;

/**
 * A table (a repeat drawn as FixedTableQuesionView) on the form screen: Next past its last row
 * offers another row, which the table gets; the delete button removes the row the user is in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = RegisteredDevice.PassedApp.class)
public class FixedTableRowsTest {
    private static final String FORM = "<h:html xmlns='http://www.w3.org/2002/xforms' xmlns:h='http://www.w3.org/1999/xhtml'>"
            + "<h:head><h:title>Stock</h:title><model><instance><data id='stock'><shelf><item/><qty/></shelf></data></instance>"
            + "<bind nodeset='/data/shelf' type='18'/><bind nodeset='/data/shelf/item' type='string'/><bind nodeset='/data/shelf/qty' type='int'/></model></h:head>"
            + "<h:body><group ref='/data/shelf'><label>Shelf</label><repeat nodeset='/data/shelf'>"
            + "<input ref='/data/shelf/item'><label>Item</label></input>"
            + "<input ref='/data/shelf/qty'><label>Qty</label></input></repeat></group></h:body></h:html>";

    private FormEntryTabletActivity screen;

    /** Types into the table cell of the question the screen is at, then Next. */
    private void type(String text) throws Exception {
        find(current(screen), EditText.class).setText(text);
        next(screen);
    }

    private void addRow() throws Exception {
        // Next past the last row asks whether to add another
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(screen);
        next(screen);
    }

    @Test
    public void aGridTableShowsItsQuestions() throws Exception {
        KeyStoreCrypto.keyFileFlag = false;
        screen = openForm("stock", FORM.replace("<bind nodeset='/data/shelf' type='18'/>",
                "<bind nodeset='/data/shelf' type='18' jLLGridTable='true' jLLGridTableColumns='2'/>"));
        assertEquals(1, screen.fixedTableViews.size());
        FixedTableQuesionView table = screen.fixedTableViews.values().iterator().next();
        assertEquals(2, findAll(table.findViewById(R.id.table_body), EditText.class).size());
        next(screen);
        type("Bolt");
        assertEquals(2, findAll(table.findViewById(R.id.table_body), EditText.class).size());
        assertTrue(instanceXml().contains("<item>Bolt</item>"));
    }

    @Test
    public void aGridTableWithALocationColumnShowsItsCaptureButton() throws Exception {
        KeyStoreCrypto.keyFileFlag = false;
        screen = openForm("stock", FORM.replace("<bind nodeset='/data/shelf' type='18'/>",
                "<bind nodeset='/data/shelf' type='18' jLLGridTable='true' jLLGridTableColumns='2'/>")
                .replace("type='int'", "type='geopoint'"));
        FixedTableQuesionView table = screen.fixedTableViews.values().iterator().next();
        assertTrue(find(table, GeoPointWidget.class).findViewById(R.id.action_button).isShown());
    }

    @Test
    public void aRowAddedToATableWithSequenceAndCountColumnsGetsBothInPlace() throws Exception {
        KeyStoreCrypto.keyFileFlag = false;
        screen = openForm("stock", FORM.replace("<bind nodeset='/data/shelf' type='18'/>",
                "<bind nodeset='/data/shelf' type='18' rowCountDisplay='true' sequenceColumnDisplay='true'/>"));
        next(screen);
        type("Bolt");
        type("7");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(screen);
        TableLayout body = (TableLayout) screen.fixedTableViews.values().iterator().next().findViewById(R.id.table_body);
        TableRow first = (TableRow) body.getChildAt(1);
        TableRow added = (TableRow) body.getChildAt(2);
        assertEquals(first.getChildCount(), added.getChildCount());
        assertTrue(added.getChildAt(0) instanceof ImageView);
        assertEquals("2", ((TextView) added.getChildAt(1)).getText().toString());
    }

    @Test
    public void rowsAreAddedToTheTableAndDeletedFromIt() throws Exception {
        KeyStoreCrypto.keyFileFlag = false;
        screen = openForm("stock", FORM);
        next(screen);
        type("Bolt");
        type("7");
        addRow();
        assertEquals("/data/shelf[2]/item", at());
        type("Nut");
        type("3");
        addRow();
        assertEquals("/data/shelf[3]/item", at());
        assertEquals(3, instanceXml().split("<shelf>").length - 1);

        // the row the screen is in is deleted, after the user confirms
        screen.findViewById(R.id.delete_section_button).performClick();
        settle(screen);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(screen);
        assertEquals("<shelf><item>Bolt</item><qty>7</qty></shelf><shelf><item>Nut</item><qty>3</qty></shelf></data>",
                instanceXml().substring(instanceXml().indexOf("<shelf>")));
        assertTrue("the table is on the page", screen.fixedTableViews.size() == 1);
    }

    /** A read-only dropdown in a row, where unchecking is allowed, keeps its answer as Next goes through the row. */
    @Test
    public void aReadOnlyDropdownInARowKeepsItsAnswer() throws Exception {
        KeyStoreCrypto.keyFileFlag = false;
        screen = openForm("stock", FORM.replace("<qty/>", "<qty/><kind>b</kind>")
                .replace("</model>", "<bind nodeset='/data/shelf/kind' type='select1' showAsDropdown='true' allowUncheck='true' readonly='true()'/></model>")
                .replace("</repeat>", "<select1 ref='/data/shelf/kind'><label>Kind</label><item><label>Bin</label><value>a</value></item>"
                        + "<item><label>Box</label><value>b</value></item></select1></repeat>"));
        next(screen);
        next(screen);
        next(screen);
        assertEquals("/data/shelf/kind", at());
        next(screen);
        assertTrue(instanceXml(), instanceXml().contains("<kind>b</kind>"));
    }
}
