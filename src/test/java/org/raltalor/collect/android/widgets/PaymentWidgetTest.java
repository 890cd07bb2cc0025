package org.raltalor.collect.android.widgets;

import static com.renvorio.doforms.android.TestSupport.find;
import static org.junit.Assert.assertEquals;

import com.renvorio.doforms.android.TestSupport;
import com.renvorio.doforms.android.activities.RegisteredDevice;
import com.renvorio.doforms.android.tablet.activities.FormEntryTabletActivity;
import com.renvorio.doforms.android.utilities.FormEncryption;
import com.renvorio.doforms.android.utilities.KeyStoreCrypto;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A card number question on the form screen: the number typed is kept encrypted and shown masked once left. */
@RunWith(RobolectricTestRunner.class)
@Config(application = RegisteredDevice.PassedApp.class)
public class PaymentWidgetTest {
    private static final String FORM = "<h:html xmlns='http://www.w3.org/2002/xforms' xmlns:h='http://www.w3.org/1999/xhtml'>"
            + "<h:head><h:title>Card pay</h:title><model><instance><data id='cardpay'><card/><note/></data></instance>"
            + "<bind nodeset='/data/card' type='22'/><bind nodeset='/data/note' type='string'/></model></h:head>"
            + "<h:body><input ref='/data/card'><label>Card</label></input><input ref='/data/note'><label>Note</label></input></h:body></h:html>";

    @Test
    public void theCardNumberIsKeptEncryptedAndShownMasked() throws Exception {
        KeyStoreCrypto.keyFileFlag = false;
        FormEntryTabletActivity screen = TestSupport.openForm("cardpay", FORM);
        TestSupport.waitFor(() -> find(screen.getWindow().getDecorView(), PaymentWidget.class) != null);
        PaymentWidget card = find(screen.getWindow().getDecorView(), PaymentWidget.class);
        card.requestFocus();
        card.setText("4242424242424242");
        find(screen.getWindow().getDecorView(), v -> v.getClass() == StringWidget.class).requestFocus();
        TestSupport.settle(screen);

        assertEquals("XXXX-XXXX-XXXX-4242", card.getText().toString());
        String kept = FormEntryActivity.mFormEntryController.getModel().getFormDef().getInstance().getRoot()
                .getChild("card", 0).getValue().getDisplayText();
        assertEquals("4242424242424242", FormEncryption.decryptDefault(kept));
    }
}
