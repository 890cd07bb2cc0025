/*
 * Singleton queue whose tasks reconnect the printer transport when it is down. For each task it
 * asks TransManager whether it is connected; if not, and a printer device is known, it calls
 * reConnectToDevice, otherwise it only logs. The task address is used only in log messages.
 */
package com.obrovik.usdk.io.queue;

import android.util.Log;

import com.obvovan.ptouch.sdk.printdemo.SharedHelpers;
import com.obrovik.usdk.io.trans.TransManager;

public final class ConnectQueue extends Queue {

    private static volatile ConnectQueue sInstance;

    public static ConnectQueue getInstance() {

        // Double-checked locking: the volatile field lets the fast path skip the lock once the
        // instance exists.
        if (sInstance != null) {
            return sInstance;
        }
        synchronized (ConnectQueue.class) {
            if (sInstance == null) {
                sInstance = new ConnectQueue();
            }
        }
        return sInstance;
    }

    private ConnectQueue(){}

    @Override
    public void execute(RequestTask requestTask) {

        String address = requestTask.getAddress();

        if (!TransManager.getInstance().isConnect()) {

            boolean isReconnect = false;

            if (TransManager.getInstance().getPrinterDevices() != null) {
                Log.i("ConnectQueue", "reConnectToDevice()");
                isReconnect = TransManager.getInstance().reConnectToDevice();
            } else {
                Log.i("ConnectQueue", "printerDevices == null");
            }
            SharedHelpers.logInfo("正在重新连接设备:>>>>>>>address:",address,">>>",isReconnect, "ConnectQueue" );
        } else {
            android.device.StringHelpers.logDebug("设备已连接，无需重连 :************  address:",address,"ConnectQueue");
        }
    }
}
