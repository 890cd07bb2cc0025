/*
 * Dialog handler that calls saveAndFinish for BUTTON1 and then finishes the activity for every
 * button.
 */
package com.renvorio.doforms.android.tablet.activities;

import android.content.DialogInterface;

class ExitConfirmListener implements DialogInterface.OnClickListener {

	private final FormEntryTabletActivity tabletActivity;

	ExitConfirmListener(FormEntryTabletActivity tabletActivity) {
		this.tabletActivity = tabletActivity;
	}

	@Override
	public void onClick(DialogInterface dialog, int i) {
		if (i == DialogInterface.BUTTON1) {
			tabletActivity.saveAndFinish();
		}
		// This runs for every button, so any choice closes the activity, and on BUTTON1 it follows
		// saveAndFinish.
		tabletActivity.finish();
	}
}
