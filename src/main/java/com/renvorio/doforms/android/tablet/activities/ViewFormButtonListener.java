/*
 * Click handler that calls viewForm on every tap, without the formViewEnabled check that
 * ViewFormClickListener makes.
 */
package com.renvorio.doforms.android.tablet.activities;

import android.view.View;

class ViewFormButtonListener implements View.OnClickListener {

	private final FormEntryTabletActivity tabletActivity;

	ViewFormButtonListener(FormEntryTabletActivity tabletActivity) {
		this.tabletActivity = tabletActivity;
	}

	@Override
	public void onClick(View v) {
		tabletActivity.viewForm();
	}
}
