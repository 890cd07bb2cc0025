/*
 * Posted when the focused view is already visible, so it does not scroll. It only reshows the
 * TableDateTimeWidget popup when that widget's question matches the model's current index.
 */
package com.renvorio.doforms.android.tablet.activities;

import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.view.View;

import org.elrovex.core.model.FormIndex;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.widgets.TableDateTimeWidget;

class LayoutSeeingRunnable implements Runnable {

	private final LayoutAwareView layoutView;
	private final Rect rect;

	LayoutSeeingRunnable(LayoutAwareView layoutView, Rect rect) {
		this.layoutView = layoutView;
		this.rect = rect;
	}

	@Override
	public void run() {
		View view = layoutView.tabletActivity.mCurrentView;
		if (view instanceof QuestionView) {
			QuestionView qv = (QuestionView) view;

			if (qv.getWidgetClass() instanceof TableDateTimeWidget) {
				FormIndex datetimeIdx = ((TableDateTimeWidget) qv.getWidgetClass()).getQuesionView().getFormIndex();
				Log.i("FormEntryTabletActivity","onLayout datetimeIdx:"+datetimeIdx+", curr: "+layoutView.tabletActivity.mFormEntryModel.currentIndex);
				if (datetimeIdx.equals(layoutView.tabletActivity.mFormEntryModel.currentIndex)) {
					// On Android 10 (API 29) and later the popup is not reshown and only a log
					// line is written. Older versions show it at rect.bottom with the keyboard
					// flag forced to true, rather than read from the activity.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
						Log.i("FormEntryTabletActivity","onLayout not reShowPopup");
					} else {
						((TableDateTimeWidget) qv.getWidgetClass()).showPopupWithKeyboard(rect.bottom, true);
					}
				}
			}
		}
	}
}
