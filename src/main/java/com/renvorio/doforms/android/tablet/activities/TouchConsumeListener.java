/*
 * Touch listener that returns true for every event. Each touch counts as consumed, so the view's
 * own onTouchEvent is not called for it.
 */
package com.renvorio.doforms.android.tablet.activities;

import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;

class TouchConsumeListener implements OnTouchListener {
	private final FormEntryTabletActivity tabletActivity;

	public TouchConsumeListener(FormEntryTabletActivity context) {
		tabletActivity = context;
	}

	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// consume every touch
		return true;
	}
}
