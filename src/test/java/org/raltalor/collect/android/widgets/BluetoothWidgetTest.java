package org.raltalor.collect.android.widgets;

import static com.renvorio.doforms.android.TestSupport.openForm;
import static com.renvorio.doforms.android.TestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;
import android.widget.TextView;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.TestSupport;
import com.renvorio.doforms.android.activities.RegisteredDevice;
import com.renvorio.doforms.android.tablet.activities.FormEntryTabletActivity;
import com.renvorio.doforms.android.tasks.FormSynchronizerTask;
import com.renvorio.doforms.android.utilities.KeyStoreCrypto;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/** A Bluetooth LE question on the form screen: a scan counts the tags whose advertisement carries a lookup key. */
@RunWith(RobolectricTestRunner.class)
@Config(application = RegisteredDevice.PassedApp.class)
public class BluetoothWidgetTest {
    @Rule
    public TestSupport dataCenter = new TestSupport();

    private static final String FORM = "<h:html xmlns='http://www.w3.org/2002/xforms' xmlns:h='http://www.w3.org/1999/xhtml'>"
            + "<h:head><h:title>Tag</h:title><model><instance><data id='tag'><tag/></data></instance>"
            + "<bind nodeset='/data/tag' type='string' lEBluetooth='true' lookupTable='tags' lookupField='col2' lookupKey='col1'/>"
            + "</model></h:head><h:body><input ref='/data/tag' parsingInfo='{\"serviceIdentifier\":\"feaa\","
            + "\"parseFields\":[{\"length\":3,\"type\":\"text\",\"bluetoothKey\":true}]}'><label>Tag</label></input></h:body></h:html>";

    @Test
    public void aScanCountsTheTagsItHears() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        KeyStoreCrypto.keyFileFlag = false;
        dataCenter.write("forms/Tools/tag.xml", FORM.replace("<h:head>", "<h:head><lookup table=\"tags\"/>"));
        dataCenter.write("lookups/tags.csv", "T-1,Pallet A\nT-2,Pallet B\n");
        dataCenter.signIn();
        FormSynchronizerTask sync = new FormSynchronizerTask();
        sync.context = app;
        assertTrue(sync.downloadOneLookup("tags"));
        // a device with Bluetooth LE, on
        Shadows.shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        Shadows.shadowOf(bluetooth).setEnabled(true);
        FormEntryTabletActivity screen = openForm("tag", FORM);
        BluetoothWidget widget = TestSupport.find(screen.findViewById(R.id.inside_widget_container), BluetoothWidget.class);

        widget.findViewById(R.id.bluetooth_scanning_button).performClick();
        settle(screen);
        // a tag advertises service data 0xFEAA holding its key T-1
        byte[] advertisement = {6, 0x16, (byte) 0xAA, (byte) 0xFE, 'T', '-', '1'};
        ScanResult heard = new ScanResult(bluetooth.getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(advertisement), -50, 0);
        for (ScanCallback callback : Shadows.shadowOf(bluetooth.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, heard);
        }
        settle(screen);
        assertEquals(app.getString(R.string.items_found, "1"), ((TextView) widget.findViewById(R.id.items_found_text)).getText().toString());
    }
}
