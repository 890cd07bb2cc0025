package org.raltalor.collect.android.widgets;

import static com.renvorio.doforms.android.TestSupport.find;
import static com.renvorio.doforms.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.widget.Button;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.TestSupport;
import com.renvorio.doforms.android.activities.RegisteredDevice;
import com.renvorio.doforms.android.tablet.activities.FormEntryTabletActivity;
import com.renvorio.doforms.android.utilities.KeyStoreCrypto;
import java.io.File;
import java.nio.file.Files;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import paths.StoragePaths;

/**
 * A shipment question on the form screen: its button quotes the shipment beside it (addresses and
 * parcel) with Shippo, under the account's token from the data center; the rates show, and buying
 * one, once confirmed, makes its label (Shippo's stand-in on this machine), which becomes the answer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = RegisteredDevice.PassedApp.class)
public class ShippingRateWidgetTest {
    private static final String FORM = "<h:html xmlns='http://www.w3.org/2002/xforms' xmlns:h='http://www.w3.org/1999/xhtml'>"
            + "<h:head><h:title>Parcel</h:title><model><instance><data id='parcel'>"
            + "<address_from><name>Depot</name><street1>1 Dock Rd</street1><city>Austin</city><state>TX</state><zip>78701</zip><country>US</country></address_from>"
            + "<address_to><name>A. Client</name><street1>9 Elm St</street1><city>Dallas</city><state>TX</state><zip>75201</zip><country>US</country></address_to>"
            + "<parcel><length>10</length><width>8</width><height>4</height><distance_unit>in</distance_unit><weight>2.5</weight><mass_unit>lb</mass_unit></parcel>"
            + "<ship/></data></instance><bind nodeset='/data/parcel/weight' type='decimal'/><bind nodeset='/data/ship' type='23'/></model></h:head>"
            + "<h:body><input ref='/data/parcel/weight'><label>Weight</label></input><input ref='/data/ship'><label>Ship it</label></input></h:body></h:html>";

    @Rule
    public TestSupport dataCenter = new TestSupport();

    private FormEntryTabletActivity screen;

    @Before
    public void openTheFormWithTheAccountsToken() throws Exception {
        dataCenter.write("settings/InitializeShippoMobileServlet-get-access-token.json", "{\"shippoAccessToken\":\"oauth.T1\"}");
        System.setProperty("shippo.api.base", dataCenter.server.baseUrl() + "/shippo");
        KeyStoreCrypto.keyFileFlag = false;
        new File(StoragePaths.formlistDir).mkdirs();
        new File(StoragePaths.instancesDir).mkdirs();
        File form = TestSupport.write(new File(StoragePaths.formsDir), "parcel.xml", FORM);
        FormEntryActivity.mFormEntryController = null;
        screen = Robolectric.buildActivity(FormEntryTabletActivity.class,
                new android.content.Intent(dataCenter.context, FormEntryTabletActivity.class)
                        .putExtra("formpath", form.getAbsolutePath()).putExtra("form_name", "parcel")).setup().get();
        waitFor(() -> find(screen.getWindow().getDecorView(), ShippingRateWidget.class) != null);
    }

    /** Taps the shipment question's button (debounced: not within a second of being drawn). */
    private void quote() throws Exception {
        Thread.sleep(1100);
        find(screen.getWindow().getDecorView(), ShippingRateWidget.class).actionButton
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    @Test
    public void theShipmentIsQuotedAndTheLabelBoughtBecomesTheAnswer() throws Exception {
        dataCenter.write("shippo/carriers.csv", "USPS,Priority Mail,usps_priority,7.00,1.20,2,USD\nUPS,Ground,ups_ground,9.00,0.50,4,USD\n");
        quote();
        waitFor(() -> find(screen.getWindow().getDecorView(), v -> v.getId() == R.id.purchase_btn && v.isShown()) != null);
        // both services quoted for the 2.5 lb parcel: 7.00 + 1.20 x 2.5 and 9.00 + 0.50 x 2.5
        JSONArray rates = new JSONArray(answer());
        assertEquals("10.00", rates.getJSONObject(0).getString("amount"));
        assertEquals("10.25", rates.getJSONObject(1).getString("amount"));

        Button buy = (Button) find(screen.getWindow().getDecorView(), v -> v.getId() == R.id.purchase_btn);
        buy.performClick();
        // the user confirms the rate first
        android.app.AlertDialog confirm = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("USPS Priority Mail 10.00 USD", org.robolectric.Shadows.shadowOf(confirm).getMessage().toString());
        confirm.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> answer().contains("label_url"));
        JSONObject bought = new JSONArray(answer()).getJSONObject(0);
        assertEquals("USPS", bought.getString("provider"));
        File[] transactions = new File(dataCenter.getRoot(), "shippo/transactions").listFiles();
        assertEquals(1, transactions.length);
        JSONObject transaction = new JSONObject(new String(Files.readAllBytes(transactions[0].toPath()), "UTF-8"));
        assertEquals(rates.getJSONObject(0).getString("object_id"), transaction.getString("rate"));
        assertEquals(transaction.getString("tracking_number"), bought.getString("tracking_number"));
        // the label is served where the answer says
        byte[] label = new java.net.URL(bought.getString("label_url")).openStream().readAllBytes();
        assertTrue(new String(label, 0, 5, "ISO-8859-1").startsWith("%PDF"));
    }

    @Test
    public void theWeightStillInItsFieldIsTheOneQuoted() throws Exception {
        dataCenter.write("shippo/carriers.csv", "USPS,Priority Mail,usps_priority,7.00,1.20,2,USD\n");
        DecimalWidget weight = find(screen.getWindow().getDecorView(), DecimalWidget.class);
        weight.requestFocus();
        weight.setText("7");
        // the button takes no focus: the weight is still in its field when the button is tapped
        quote();
        waitFor(() -> find(screen.getWindow().getDecorView(), v -> v.getId() == R.id.purchase_btn && v.isShown()) != null);
        // 7.00 + 1.20 x 7
        assertEquals("15.40", new JSONArray(answer()).getJSONObject(0).getString("amount"));
    }

    @Test
    public void withNoServiceForTheShipmentItSaysSoAndTheQuestionStaysUnanswered() throws Exception {
        quote();
        String notSupported = screen.getString(R.string.selected_carrier_not_supported);
        waitFor(() -> notSupported.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(notSupported, ShadowToast.getTextOfLatestToast());
        assertEquals("", answer());
    }

    private static String answer() {
        org.elrovex.core.model.data.IAnswerData value = FormEntryActivity.mFormEntryController.model.formDef
                .getInstance().getRoot().getChild("ship", 0).getValue();
        return value == null ? "" : value.getDisplayText();
    }
}
