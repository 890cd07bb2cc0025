/*
 * A HorizontalScrollView that forwards each scroll position change to an optional
 * ScrollViewListener after the base class has handled it.
 */
package com.renvorio.doforms.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

import com.renvorio.doforms.android.listeners.ScrollViewListener;

public class doFormsHorizontallScrollView extends HorizontalScrollView { 

	/**
	 * Null means no listener; it can be set directly or through setScrollViewListener.
	 */
	public ScrollViewListener scrollViewListener = null; 

	public doFormsHorizontallScrollView(Context context, AttributeSet attrs) { 
		super(context, attrs); 
	} 

	@Override 
	public final void onScrollChanged(int l, int t, int oldl, int oldt) { 
		super.onScrollChanged(l, t, oldl, oldt); 
		if (scrollViewListener != null) { 
			scrollViewListener.onScrollChanged(l, t, oldl, oldt); 
		} 
	}

	public void setScrollViewListener(ScrollViewListener scrollViewListener) { 
		this.scrollViewListener = scrollViewListener; 
	} 
}
