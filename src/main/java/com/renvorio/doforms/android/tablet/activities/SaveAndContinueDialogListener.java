/*
 * Click handler that calls close(true, false), the same call as the exit dialog's positive button,
 * with no read-only check.
 */
package com.renvorio.doforms.android.tablet.activities;

import android.view.View;

class SaveAndContinueDialogListener implements View.OnClickListener {

	private final FormEntryTabletActivity tabletActivity;

	SaveAndContinueDialogListener(FormEntryTabletActivity tabletActivity) {
		this.tabletActivity = tabletActivity;
	}

	@Override
	public void onClick(View v) {
		tabletActivity.close(true, false);
	}
}
