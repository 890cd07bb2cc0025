/*
 * View whose onLayout hook reacts to layout changes on the form entry screen. Each pass reads the
 * visible window frame. In single-widget mode with the keyboard hidden, it asks a lookup widget to
 * drop down. If a view inside the scroll view has focus, it posts LayoutSeeingRunnable or
 * LayoutBlindRunnable depending on whether that view is visible. It then sets bIsLayoutRefresh,
 * schedules LayoutResetRunnable to clear it one second later, and cancels pending toasts.
 */
package com.renvorio.doforms.android.tablet.activities;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ScrollView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.views.doFormsEditText;
import com.renvorio.doforms.android.views.doFormsLinearLayout;

import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.widgets.AnswerWidget;
import org.raltalor.collect.android.widgets.FormWidget;
import org.raltalor.collect.android.widgets.LookupWidget;

class LayoutAwareView extends View {

	/**
	 * This field is package-visible so that the posted runnables can reach the activity through
	 * this view.
	 */
	final FormEntryTabletActivity tabletActivity;

	LayoutAwareView(FormEntryTabletActivity tabletActivity, Context context) {
		super(context);
		this.tabletActivity = tabletActivity;
	}

	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		Log.i("FormEntryTabletActivity","onLayout START");
		super.onLayout(changed, l, t, r, b);

		Rect rect = new Rect();
		// The bottom of rect is later passed as the first argument of showPopupWithKeyboard by
		// both date-time runnables.
		getWindowVisibleDisplayFrame(rect);
		Log.i("FormEntryTabletActivity","onLayout r.bottom:"+rect.bottom);

		com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppended(new StringBuilder("onLayout mCurrentView:"), tabletActivity.mCurrentView,
				"FormEntryTabletActivity");
		// post processing for Lookup Widget
		if (!tabletActivity.isKeyboardShowing() && tabletActivity.mbSingleWidget && tabletActivity.mCurrentView instanceof QuestionView) {
			FormWidget widget = ((QuestionView)tabletActivity.mCurrentView).getWidgetClass();
			if(widget instanceof LookupWidget) {
				((LookupWidget)widget).requestDropDown(LookupWidget.Action.KEYBOARD_DONE);
			}
		}

		// The layout must contain inside_widget_container, because the cast result is dereferenced
		// at once without a null check.
		doFormsLinearLayout lView = (doFormsLinearLayout) tabletActivity.findViewById(R.id.inside_widget_container);
		View currFocus = lView.getCurrentFocus();
		Log.i("FormEntryTabletActivity","onLayout in currFocus:"+currFocus);
		Rect scrollBounds = new Rect();
		final ScrollView scrollView = ((ScrollView) tabletActivity.findViewById(R.id.widget_full_view));
		if ((currFocus != null) && (scrollView != null)) {

			scrollView.getHitRect(scrollBounds);
			// getLocalVisibleRect overwrites scrollBounds with the visible part of the focused
			// view and returns true if any of it is visible, so the hit rect only seeds the
			// object.
			if (currFocus.getLocalVisibleRect(scrollBounds)) {
				// Visible
				Log.i("FormEntryTabletActivity","onLayout in currFocus: SEEING");
				scrollView.post(new LayoutSeeingRunnable(this, rect));
			} else {
				Log.i("FormEntryTabletActivity","onLayout in currFocus: BLIND");
				final ScrollView scrollLayout = scrollView;
				final View view = currFocus;
				// Both runnables receive the same rect object and read its bottom later, when they
				// run.
				final Rect rectForInside = rect;
				scrollView.post(new LayoutBlindRunnable(this, scrollLayout, view, rectForInside));
			}
		}

		if (!tabletActivity.mbSingleWidget && !(currFocus instanceof doFormsEditText)) {
			boolean focusIsAnswerWidget = currFocus instanceof AnswerWidget;
		}

		if (tabletActivity.mbSingleWidget) {
			boolean focusIsAnswerWidget = currFocus instanceof AnswerWidget;
		}
		// new Handler() binds to the looper of the calling thread, which here is the UI thread
		// that runs onLayout.
		new Handler().postDelayed(new LayoutResetRunnable(this), 1000L);

		// Every pass schedules its own reset, but an earlier one can clear the flag sooner. For
		// example, with layouts 600 ms apart, the first reset fires 400 ms after the second
		// layout.
		tabletActivity.bIsLayoutRefresh = true;
		// The ANR toast and any immediate toast are dismissed on every layout pass.
		tabletActivity.cancelANRToast();
		if (tabletActivity.toast != null) {
			Log.i("FormEntryTabletActivity","cancelImmediateToast");
			tabletActivity.toast.cancel();
		}
		Log.i("FormEntryTabletActivity","onLayout END");
	}
}
