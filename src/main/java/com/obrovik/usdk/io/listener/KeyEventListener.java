package com.obrovik.usdk.io.listener;

/** A key of the grip: its code and whether it is down. */
public interface KeyEventListener {
    void event(int keyCode, boolean down);
}
