/*
 * Click handler that only opens the exit dialog through showExitDialog, so all exit behaviour
 * lives in the activity.
 */
package com.renvorio.doforms.android.tablet.activities;

import android.view.View;

class ExitBackListener implements View.OnClickListener {

	private final FormEntryTabletActivity tabletActivity;

	ExitBackListener(FormEntryTabletActivity tabletActivity) {
		this.tabletActivity = tabletActivity;
	}

	@Override
	public void onClick(View v) {
		tabletActivity.showExitDialog();
	}
}
