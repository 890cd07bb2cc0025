package com.obrovik.usdk.io.listener;

/** Battery changes and level of the grip. */
public interface BatteryGripListener {
    void isChange(int state);

    void level(int level);
}
