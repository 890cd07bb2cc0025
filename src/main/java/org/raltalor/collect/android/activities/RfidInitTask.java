/*
 * Runs one of two startup jobs for FormEntryActivity, chosen by mode. In mode 0 it gets the
 * RfidManager from the SDK singleton and logs whether it is connected. It then registers the
 * activity's rfidCallback and posts a RfidReadyCheck to run one second later. With enabled false,
 * mode 0 only shows the RFID initialization failure message. In other modes it logs the process
 * and device ABI details, each JNI library path and the app's native library directory, then loads
 * native libraries one at a time, each guarded so that a missing one is logged and the rest still
 * load.
 */
package org.raltalor.collect.android.activities;

import android.os.Handler;
import android.util.Log;

import com.renvorio.doforms.android.R;
import com.obrovik.usdk.RFIDSDKManager;
import com.obrovik.usdk.rfid.RfidManager;

import java.util.Arrays;

public final class RfidInitTask implements Runnable {

    public final FormEntryActivity activity;
    /**
     * In mode 0 this chooses RFID setup over the failure message; in other modes it only decides
     * whether the two serial port libraries are loaded.
     */
    public final boolean enabled;
    public final int mode;

    public RfidInitTask(FormEntryActivity activity, boolean enabled, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        boolean enabled = this.enabled;
        FormEntryActivity activity = this.activity;
        // Mode 0 connects the RFID module; any other mode logs the ABI details and loads the native libraries
        switch (mode) {
            case 0:
                org.elrovex.form.api.FormEntryController formController = FormEntryActivity.mFormEntryController;
                // With enabled set but no manager available, control reaches the break after this
                // if, so nothing is registered and no message is shown.
                if (enabled) {
                    activity.getClass();
                    RfidManager rfidManager = RFIDSDKManager.getInstance().getRfidManager();
                    com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logDebugAppended(new StringBuilder("initRFID init isConnected:"),
                            rfidManager != null ? Boolean.valueOf(rfidManager.isConnected()) : "",
                            "FormEntryActivity");
                    if (rfidManager != null) {
                        // The callback is registered before the ready check is posted, so it is
                        // already in place when that check runs.
                        rfidManager.registerCallback(activity.rfidCallback);
                        rfidManager.getModuleType();
                        // new Handler() binds to the calling thread's Looper, so this task must
                        // run on a thread that has one, such as the main thread; the check then
                        // runs on that thread after 1000 ms.
                        new Handler().postDelayed(new FormEntryActivity.RfidReadyCheck(activity, rfidManager), 1000L);
                        break;
                    }
                } else {
                    activity.showMessage(activity.getResources().getString(R.string.rfid_initialization_failure));
                    break;
                }
                break;
            default:
                org.elrovex.form.api.FormEntryController formController2 = FormEntryActivity.mFormEntryController;
                activity.getClass();
                try {
                    Log.d("FormEntryActivity", "isUrovoDevice is64Bit process: " + android.os.Process.is64Bit());
                    Log.d("FormEntryActivity", "isUrovoDevice Process ABI: " + System.getProperty("os.arch"));
                    Log.d("FormEntryActivity", "isUrovoDevice SUPPORTED_ABIS: " + Arrays.toString(android.os.Build.SUPPORTED_ABIS));
                    Log.d("FormEntryActivity", "isUrovoDevice SUPPORTED_64_BIT_ABIS: " + Arrays.toString(android.os.Build.SUPPORTED_64_BIT_ABIS));
                    Log.d("FormEntryActivity", "isUrovoDevice SUPPORTED_32_BIT_ABIS: " + Arrays.toString(android.os.Build.SUPPORTED_32_BIT_ABIS));
                    // java.library.path lists directories joined by colons, so splitting on ':'
                    // logs one line per directory.
                    String[] paths = System.getProperty("java.library.path").split(":");
                    for (String path : paths) {
                        Log.d("JNI_PATH", "JNI path: " + path);
                    }
                    String nativeDir = activity.getApplicationInfo().nativeLibraryDir;
                    Log.d("FormEntryActivity", "isUrovoDevice nativeDir: " + nativeDir);
                    if (enabled) {
                        // System.loadLibrary reports a missing library as UnsatisfiedLinkError,
                        // which is an Error rather than an Exception, so each load has its own
                        // catch of Error and one failure doesn't stop the later loads.
                        try {
                            System.loadLibrary("serial_port_driver");
                        } catch (Error e) {
                            Log.e("FormEntryActivity", "isUrovoDevice libserial_port_driver.so not found");
                        }
                        try {
                            System.loadLibrary("hwSerial");
                        } catch (Error e) {
                            Log.e("FormEntryActivity", "isUrovoDevice libhwSerial.so not found");
                        }
                    }
                    // These two loads run whatever the value of enabled.
                    try {
                        System.loadLibrary("createdata");
                    } catch (Error e) {
                        Log.e("FormEntryActivity", "isUrovoDevice libcreatedata.so not found");
                    }
                    try {
                        System.loadLibrary("sqlcipher");
                    } catch (Error e) {
                        Log.e("FormEntryActivity", "isUrovoDevice libsqlcipher.so not found");
                    }
                } catch (Error e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }
}
