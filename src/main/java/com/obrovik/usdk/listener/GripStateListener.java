package com.obrovik.usdk.listener;

/** Told when the grip is attached or detached. */
public interface GripStateListener {
    void listener(int state);
}
