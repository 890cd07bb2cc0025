/*
 * Click handler for the widget container that only acts outside single-widget mode. There it
 * validates the current answer and, if validation fails, jumps back to the current index.
 */
package com.renvorio.doforms.android.tablet.activities;

import android.view.View;

class WidgetContainerClickListener implements View.OnClickListener {

	private final FormEntryTabletActivity tabletActivity;

	WidgetContainerClickListener(FormEntryTabletActivity tabletActivity) {
		this.tabletActivity = tabletActivity;
	}

	@Override
	public void onClick(View v) {
		com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logDebugAppended(new StringBuilder("onClick inside_widget_container mbSingleWidget:"),
				tabletActivity.mbSingleWidget, "FormEntryTabletActivity");

		if (!tabletActivity.mbSingleWidget) {
			if (!tabletActivity.validateCurrentAnswer()) {
				// The current index is passed with 1000 and true, and in single-widget mode a tap
				// is only logged.
				tabletActivity.jumpToIndexWithFlag(tabletActivity.mFormEntryModel.currentIndex, 1000,true);
			}
		}
	}
}
