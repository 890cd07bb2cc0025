package com.renvorio.doforms.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obrovik.usdk.RFIDSDKManager;
import com.obrovik.usdk.bean.enums.QueryMemBank;
import com.obrovik.usdk.rfid.RfidManager;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The RFID settings screen writes the query bank, its range and the power to the module. */
@RunWith(RobolectricTestRunner.class)
public class UrovoSettingActivityTest {

    @After
    public void tearDown() {
        RFIDSDKManager.getInstance().release();
    }

    @Test
    public void savedSettingsReachTheModule() throws Exception {
        UrovoSettingActivity activity = Robolectric.buildActivity(UrovoSettingActivity.class).setup().get();
        TestSupport.waitFor(TestSupport.REAL_TIME, () -> activity.outputPowerView.getText().length() > 0);
        activity.queryModeView.setSelection(QueryMemBank.EPC_USER.ordinal());
        activity.memBankAddressView.setText("2");
        activity.memBankLengthView.setText("4");
        activity.outputPowerView.setText("25");
        activity.findViewById(R.id.save_button).performClick();

        assertTrue(activity.isFinishing());
        RfidManager manager = RFIDSDKManager.getInstance().getRfidManager();
        QueryMemBank bank = manager.getQueryMemoryBank();
        assertEquals(QueryMemBank.EPC_USER, bank);
        assertEquals(2, bank.getStartAddress());
        assertEquals(4, bank.getReadLength());
        assertEquals(25, manager.getOutputPower());
    }
}
