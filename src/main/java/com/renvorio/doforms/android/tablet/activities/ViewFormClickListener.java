package com.renvorio.doforms.android.tablet.activities;

import android.view.View;

class ViewFormClickListener implements View.OnClickListener {

	private final FormEntryTabletActivity tabletActivity;

	ViewFormClickListener(FormEntryTabletActivity tabletActivity) {
		this.tabletActivity = tabletActivity;
	}

	@Override
	public void onClick(View v) {
		// A disabled form view (formViewEnabled false) suppresses this tap. ViewFormButtonListener opens the view without
		// checking it.
		if (tabletActivity.formViewEnabled) {
			tabletActivity.viewForm();
		}
	}
}
