/*
 * Declares an abstract frame layout for form-entry views: each subclass must place its own
 * children in onLayout, and the view's scroll hook is public so it can serve the FormEntryCallback
 * interface.
 */
package com.renvorio.doforms.android.views;

import android.widget.FrameLayout;

import com.renvorio.doforms.android.listeners.FormEntryCallback;

public abstract class BaseFrameLayout extends FrameLayout implements FormEntryCallback {
    
    @Override
	public abstract void onLayout (boolean changed, int left, int top, int right, int bottom);

    /** View's scroll hook, made public for the FormEntryCallback interface. */
    @Override
    public void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
        super.onScrollChanged(left, top, oldLeft, oldTop);
    }

    protected BaseFrameLayout() {
        super(null);
    }

}
