package org.raltalor.collect.android.widgets;

import static com.renvorio.doforms.android.TestSupport.openForm;
import static com.renvorio.doforms.android.TestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.renvorio.doforms.android.TestSupport;
import com.renvorio.doforms.android.activities.RegisteredDevice;
import com.renvorio.doforms.android.tablet.activities.FormEntryTabletActivity;
import com.renvorio.doforms.android.tasks.FormSynchronizerTask;
import com.renvorio.doforms.android.utilities.KeyStoreCrypto;

/**
 * A lookup question on the form screen: the lookup is downloaded from the data-center stand-in into
 * the lookup DB (as form sync does), the question's list offers its rows as the user types, and the
 * row picked is the answer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = RegisteredDevice.PassedApp.class)
public class LookupWidgetTest {
    @Rule
    public TestSupport dataCenter = new TestSupport();

    private static final String FORM = "<h:html xmlns='http://www.w3.org/2002/xforms' xmlns:h='http://www.w3.org/1999/xhtml'>"
            + "<h:head><h:title>Order</h:title><model><instance><data id='order'><part/><qty/></data></instance>"
            + "<bind nodeset='/data/part' type='string' lookupTable='parts' lookupField='col2'/><bind nodeset='/data/qty' type='int'/>"
            + "</model></h:head><h:body><input ref='/data/part'><label>Part</label></input>"
            + "<input ref='/data/qty'><label>Qty</label></input></h:body></h:html>";

    @Test
    public void aLookupQuestionTakesTheRowPickedFromTheDownloadedLookup() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        KeyStoreCrypto.keyFileFlag = false;
        dataCenter.write("forms/Orders/order.xml", FORM.replace("<h:head>", "<h:head><lookup table=\"parts\"/>"));
        dataCenter.write("lookups/parts.csv", "P-100,Bolt\nP-200,Nut\nP-300,Washer\n");
        dataCenter.signIn();
        FormSynchronizerTask sync = new FormSynchronizerTask();
        sync.context = app;
        assertTrue(sync.downloadOneLookup("parts"));
        FormEntryTabletActivity screen = openForm("order", FORM);
        android.view.View page = screen.findViewById(com.renvorio.doforms.android.R.id.inside_widget_container);
        LookupWidget lookup = TestSupport.find(page, LookupWidget.class);

        // the user taps the field, types the start of a name and picks the row the list offers
        lookup.autoCompleteView.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        lookup.autoCompleteView.setText("Nu");
        settle(screen);
        assertTrue("the field has the focus", lookup.autoCompleteView.hasFocus());
        assertEquals("one row of the lookup matches", 1, lookup.autoCompleteView.getAdapter().getCount());
        lookup.autoCompleteView.showDropDown();
        lookup.autoCompleteView.setListSelection(0);
        lookup.autoCompleteView.performCompletion();
        settle(screen);
        // the user goes on to the quantity: the row picked is the answer
        TestSupport.find(page, IntegerWidget.class).requestFocus();
        settle(screen);

        assertEquals("Nut", FormEntryActivity.mFormEntryController.getModel().getFormDef().getInstance().getRoot()
                .getChild("part", 0).getValue().getDisplayText());
    }

    /** The lookup's scan and NFC buttons, tapped while another question had the focus: what they read is this question's answer. */
    @Test
    public void aScanOrTagReadFromTheLookupsButtonsIsItsAnswer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        org.robolectric.Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        org.robolectric.Shadows.shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_NFC, true);
        KeyStoreCrypto.keyFileFlag = false;
        FormEntryTabletActivity screen = openForm("order", FORM.replace("lookupField='col2'", "lookupField='col2' dispMobile='true' dispNFCBtn='true'")
                .replace("<input ref='/data/part'><label>Part</label></input><input ref='/data/qty'><label>Qty</label></input>",
                        "<input ref='/data/qty'><label>Qty</label></input><input ref='/data/part'><label>Part</label></input>"));
        android.view.View page = screen.findViewById(com.renvorio.doforms.android.R.id.inside_widget_container);
        LookupWidget lookup = TestSupport.find(page, LookupWidget.class);
        TestSupport.find(page, IntegerWidget.class).requestFocus();
        settle(screen);

        lookup.barcodeButton.performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult scan = org.robolectric.Shadows.shadowOf(screen).getNextStartedActivityForResult();
        org.robolectric.Shadows.shadowOf(screen).receiveResult(scan.intent, android.app.Activity.RESULT_OK,
                new android.content.Intent().putExtra("SCAN_RESULT", "P-100"));
        settle(screen);
        assertEquals("P-100", lookup.autoCompleteView.getText().toString());
        assertEquals("P-100", answer("part"));

        lookup.nfcButton.performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult read = org.robolectric.Shadows.shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(com.renvorio.doforms.android.activities.NFCActivity.class.getName(), read.intent.getComponent().getClassName());
        org.robolectric.Shadows.shadowOf(screen).receiveResult(read.intent, android.app.Activity.RESULT_OK,
                new android.content.Intent().putExtra("SCAN_NFC_RESULT", "P-200"));
        settle(screen);
        assertEquals("P-200", answer("part"));
        assertEquals("the quantity stays unanswered", null, answer("qty"));
    }

    private static String answer(String name) {
        org.elrovex.core.model.data.IAnswerData value = FormEntryActivity.mFormEntryController.getModel().getFormDef()
                .getInstance().getRoot().getChild(name, 0).getValue();
        return value == null ? null : value.getDisplayText();
    }
}
