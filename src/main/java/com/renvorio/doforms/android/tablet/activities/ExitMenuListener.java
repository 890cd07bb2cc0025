/*
 * Click handler that opens the exit dialog through showExitDialog and makes no checks of its own.
 */
package com.renvorio.doforms.android.tablet.activities;

import android.view.View;

class ExitMenuListener implements View.OnClickListener {

	private final FormEntryTabletActivity tabletActivity;

	ExitMenuListener(FormEntryTabletActivity tabletActivity) {
		this.tabletActivity = tabletActivity;
	}

	@Override
	public void onClick(View v) {
		// Identical to ExitButtonListener; every exit source shares showExitDialog.
		tabletActivity.showExitDialog();
	}
}
