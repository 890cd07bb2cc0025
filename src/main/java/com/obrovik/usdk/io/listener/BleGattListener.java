package com.obrovik.usdk.io.listener;

/** The state of a BLE GATT connection. */
public interface BleGattListener {
    void status(boolean connected, String message);
}
