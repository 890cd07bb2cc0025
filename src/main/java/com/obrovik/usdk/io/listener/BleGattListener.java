package com.obrovik.usdk.io.listener;

/** The state of a BLE GATT connection (-1 when not connected) and a note or the address. */
public interface BleGattListener {
    void status(int state, String message);
}
