package com.obrovik.usdk.io.listener;

/** Told when the connection state of a transport changes. */
public interface ConnectState {
    void state(int state);
}
