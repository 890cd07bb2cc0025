package com.renvorio.doforms.android.listeners;

/**
 * The form screen as listener of its layouts: doFormsLinearLayout reports onLayout and
 * doFormsHorizontallScrollView reports scrolling.
 */
public interface FormEntryCallback {
    void onLayout(boolean changed, int left, int top, int right, int bottom);

    void onScrollChanged(int left, int top, int oldLeft, int oldTop);
}
