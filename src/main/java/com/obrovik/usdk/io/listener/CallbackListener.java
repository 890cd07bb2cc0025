package com.obrovik.usdk.io.listener;

import com.obrovik.usdk.io.bean.PrinterDevices;

/** Connection events of a transport, and the bytes it receives. */
public interface CallbackListener {
    void onConnecting();

    void onDisconnect();

    void onSuccess(PrinterDevices devices);

    void onFailure();

    void onReceive(byte[] data);
}
