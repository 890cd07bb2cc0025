package com.obrovik.usdk.io.listener;

/** Told when the grip shuts down. */
public interface BootGripListener {
    void shutdown(int state);
}
