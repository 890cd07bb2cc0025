/*
 * Posted when the focused view lies outside the visible part of the scroll view. It scrolls down
 * by the height of that view. Then, if the current question uses a TableDateTimeWidget whose index
 * equals the model's current index, it reshows the popup, passing the saved window bottom and the
 * activity's current keyboard state.
 */
package com.renvorio.doforms.android.tablet.activities;

import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.widget.ScrollView;

import org.elrovex.core.model.FormIndex;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.widgets.TableDateTimeWidget;

class LayoutBlindRunnable implements Runnable {

	private final LayoutAwareView layoutView;
	private final ScrollView scrollView;
	private final View currentFocus;
	private final Rect rect;

	LayoutBlindRunnable(LayoutAwareView layoutView, ScrollView scrollView, View currentFocus, Rect rect) {
		this.layoutView = layoutView;
		this.scrollView = scrollView;
		this.currentFocus = currentFocus;
		this.rect = rect;
	}

	@Override
	public void run() {
		Log.i("FormEntryTabletActivity","onLayout in currFocus: BLIND scrollView.getScrollY():"+scrollView.getScrollY());
		// This scrolls by exactly one focus height from the current position: scrollY 300 with a
		// 120-pixel field gives 420. ScrollView clamps the result to its content range, so a field
		// further away can stay hidden.
		scrollView.scrollTo(scrollView.getScrollX(), scrollView.getScrollY() + currentFocus.getHeight());

		View view = layoutView.tabletActivity.mCurrentView;
		if (view instanceof QuestionView) {
			QuestionView qv = (QuestionView) view;

			if (qv.getWidgetClass() instanceof TableDateTimeWidget) {
				FormIndex datetimeIdx = ((TableDateTimeWidget) qv.getWidgetClass()).getQuesionView().getFormIndex();
				Log.i("FormEntryTabletActivity","onLayout datetimeIdx:"+datetimeIdx+", curr: "+layoutView.tabletActivity.mFormEntryModel.currentIndex);
				// The popup is shown only when the widget's question is the one the model
				// currently points at.
				if (datetimeIdx.equals(layoutView.tabletActivity.mFormEntryModel.currentIndex)) {
					((TableDateTimeWidget) qv.getWidgetClass()).showPopupWithKeyboard(rect.bottom, layoutView.tabletActivity.isKeyboardShowing());
				}
			}
		}
	}
}
