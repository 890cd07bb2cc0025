package com.obrovik.uevent.observer;

/** Told the new state (0 attached, 1 detached) when the grip module's uevent arrives. */
public interface UEventListener {
    void listener(int state);
}
