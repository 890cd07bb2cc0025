package com.obrovik.usdk.listener;

/** Told whether the RFID module came up (true) or not. */
public interface InitListener {
    void onStatus(boolean status);
}
