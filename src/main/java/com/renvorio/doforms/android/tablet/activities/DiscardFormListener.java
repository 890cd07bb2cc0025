/*
 * Dialog button handler that removes the temporary form and then finishes the activity, but only
 * for the positive button; any other button changes nothing.
 */
package com.renvorio.doforms.android.tablet.activities;

import android.content.DialogInterface;

class DiscardFormListener implements DialogInterface.OnClickListener {

	private final FormEntryTabletActivity tabletActivity;

	DiscardFormListener(FormEntryTabletActivity tabletActivity) {
		this.tabletActivity = tabletActivity;
	}

	@Override
	public void onClick(DialogInterface dialog, int i) {
		if (i == DialogInterface.BUTTON_POSITIVE) {
			tabletActivity.cleanUpTempForm();
			tabletActivity.finish();
		}
	}
}
