package com.obrovik.usdk.io.listener;

/** Receives the raw bytes a transport read. */
public interface DataResListener {
    void onReceive(byte[] data);
}
