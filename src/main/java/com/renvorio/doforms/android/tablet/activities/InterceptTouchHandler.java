/*
 * Touch interceptor that logs and returns the activity's bIsLayoutRefresh flag, so the layout
 * intercepts touches exactly while that flag is true.
 */
package com.renvorio.doforms.android.tablet.activities;

import android.view.MotionEvent;

import com.renvorio.doforms.android.views.doFormsLinearLayout;

class InterceptTouchHandler implements doFormsLinearLayout.InterceptTouchListener {

	private final FormEntryTabletActivity tabletActivity;

	InterceptTouchHandler(FormEntryTabletActivity tabletActivity) {
		this.tabletActivity = tabletActivity;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logDebugAppended(new StringBuilder("onInterceptTouchEvent bIsLayoutRefresh:"),
				tabletActivity.bIsLayoutRefresh, "FormEntryTabletActivity");

		// LayoutAwareView.onLayout sets this flag to true, and LayoutResetRunnable clears it about
		// one second later, which limits interception to that window after each layout pass.
		return tabletActivity.bIsLayoutRefresh;
	}
}
