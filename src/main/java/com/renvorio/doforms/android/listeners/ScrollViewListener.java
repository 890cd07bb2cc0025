package com.renvorio.doforms.android.listeners;

/** Scrolling of a SynchronizerScrollView, passed on to the views kept in step with it. */
public interface ScrollViewListener {
    void onScrollChanged(int x, int y, int oldX, int oldY);
}
