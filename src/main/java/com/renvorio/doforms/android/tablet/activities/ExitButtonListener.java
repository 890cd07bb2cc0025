package com.renvorio.doforms.android.tablet.activities;

import android.view.View;

class ExitButtonListener implements View.OnClickListener {

	private final FormEntryTabletActivity tabletActivity;

	ExitButtonListener(FormEntryTabletActivity tabletActivity) {
		this.tabletActivity = tabletActivity;
	}

	@Override
	public void onClick(View v) {
		// Same path as the menu and back listeners; all call showExitDialog.
		tabletActivity.showExitDialog();
	}
}
