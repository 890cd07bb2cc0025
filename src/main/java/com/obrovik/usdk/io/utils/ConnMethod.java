package com.obrovik.usdk.io.utils;

/** How the grip is reached. */
public enum ConnMethod {
    SERIALPORT,
    BLE_BLUETOOTH
}
