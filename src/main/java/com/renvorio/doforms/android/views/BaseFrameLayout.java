package com.renvorio.doforms.android.views;

import android.widget.FrameLayout;

import com.renvorio.doforms.android.listeners.FormEntryCallback;

/**
 * Subclasses must implement onLayout and the form entry callbacks.
 */
public abstract class BaseFrameLayout extends FrameLayout implements FormEntryCallback {
    
    @Override
	public abstract void onLayout (boolean changed, int left, int top, int right, int bottom);

    protected BaseFrameLayout() {
        super(null);
    }

}
