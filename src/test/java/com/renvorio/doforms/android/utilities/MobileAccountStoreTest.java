package com.renvorio.doforms.android.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The signed-in account is stored with the install's key (set up by app.App) and read back by its key. */
@RunWith(RobolectricTestRunner.class)
public class MobileAccountStoreTest {

    @Test
    public void savedAccountIsStoredEncryptedAndReadBackByItsMobileKey() {
        Context context = RuntimeEnvironment.getApplication();
        FileDbAdapter.tablesChecked = false;
        FileDbAdapter fda = new FileDbAdapter(context);
        fda.open();
        fda.savePodMobileKey("5551234567", "1234", "Field tech", "MK-1");
        fda.close2();

        String stored = context.getSharedPreferences("POD_PREFS_NAME", 0).getString("MK-1", null);
        assertNotEquals("5551234567", stored);
        assertEquals("5551234567", LookupUtils.getMobileNoByKey(context, "MK-1"));
    }
}
