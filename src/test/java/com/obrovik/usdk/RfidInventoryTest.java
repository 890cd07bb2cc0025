package com.obrovik.usdk;

import static com.renvorio.doforms.android.TestSupport.REAL_TIME;
import static com.renvorio.doforms.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.obrovik.usdk.impl.RFIDUProtocolImpl;
import com.obrovik.usdk.io.bean.PrinterDevices;
import com.obrovik.usdk.io.rfid.ProtocolReaderManager;
import com.obrovik.usdk.io.trans.TransManager;
import com.obrovik.usdk.io.utils.ConnMethod;
import com.obrovik.usdk.rfid.RfidManager;
import com.obrovik.usdk.rfid.aidl.IRfidCallback;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * An inventory through RfidManager delivers the tags the stand-in reader was given, on the default
 * (royalRay) module and on the grip (UProtocol) module whose frames the SDK parses itself.
 */
@RunWith(RobolectricTestRunner.class)
public class RfidInventoryTest {
    private static final String EPC1 = "E28011700000020A1B2C3D4E";
    private static final String EPC2 = "300833B2DDD9014000000001";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final List<String> epcs = new CopyOnWriteArrayList<>();
    private final List<Integer> rssis = new CopyOnWriteArrayList<>();
    private final AtomicBoolean ended = new AtomicBoolean();
    private final IRfidCallback callback = new IRfidCallback() {
        @Override
        public void onInventoryTag(String epc, String data, int rssi) {
            epcs.add(epc);
            rssis.add(rssi);
        }

        @Override
        public void onInventoryTagEnd() {
            ended.set(true);
        }
    };

    @After
    public void tearDown() {
        System.clearProperty("rfid.tags");
        RFIDSDKManager.getInstance().release();
    }

    @Test
    public void inventoryDeliversTheGivenTags() throws Exception {
        System.setProperty("rfid.tags", EPC1 + ",200;" + EPC2 + ",180");
        Context context = RuntimeEnvironment.getApplication();
        AtomicBoolean initialized = new AtomicBoolean();
        RFIDSDKManager.getInstance().init(context, initialized::set);
        waitFor(REAL_TIME, initialized::get);
        assertTrue(initialized.get());
        RfidManager manager = RFIDSDKManager.getInstance().getRfidManager();
        manager.registerCallback(callback);

        assertEquals(0, manager.startInventoryWithTimeout(30));
        waitFor(REAL_TIME, () -> epcs.size() >= 2);
        assertEquals(0, manager.stopInventory());
        waitFor(REAL_TIME, ended::get);
        assertTrue(ended.get());
        assertEquals(List.of(EPC1, EPC2), epcs);
        assertEquals(List.of(200, 180), rssis);

        // UProtocol: the grip answers with frames on its serial port; its device node is a file here.
        RFIDSDKManager.getInstance().switchDevice(true, "UProtocol");
        shadowOf(Looper.getMainLooper()).idleFor(REAL_TIME);
        Thread.sleep(20);
        File port = tmp.newFile("ttyHS2");
        assertTrue(TransManager.getInstance().connect(new PrinterDevices.Build()
                .setConnMethod(ConnMethod.SERIALPORT).setSerialPort(port.getPath()).setBaudrate(115200).build()));
        epcs.clear();
        rssis.clear();
        ended.set(false);
        assertEquals(0, manager.startInventoryWithTimeout(30));
        waitFor(REAL_TIME, () -> epcs.size() >= 2);
        assertEquals(0, manager.stopInventory());
        waitFor(REAL_TIME, ended::get);
        assertTrue(ended.get());
        assertEquals(List.of(EPC1, EPC2), epcs);
        assertEquals(List.of(200, 180), rssis);
    }

    @Test
    public void anUnregisteredGripCallbackGetsNoMoreEvents() {
        RFIDUProtocolImpl grip = new RFIDUProtocolImpl(RuntimeEnvironment.getApplication());
        grip.registerCallback(callback, 0);
        grip.unregisterCallback(callback, 0);
        ProtocolReaderManager.getInstance().StopReadCallBack();
        assertFalse(ended.get());
    }
}
