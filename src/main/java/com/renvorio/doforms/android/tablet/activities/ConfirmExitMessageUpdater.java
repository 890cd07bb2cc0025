/*
 * Runnable that replaces the message of the activity's alertDialog2 with the confirm-exit string
 * plus a newline and tab; alertDialog2 must already exist when it runs.
 */
package com.renvorio.doforms.android.tablet.activities;

import com.renvorio.doforms.android.R;

class ConfirmExitMessageUpdater implements Runnable {

	private final FormEntryTabletActivity tabletActivity;

	ConfirmExitMessageUpdater(FormEntryTabletActivity tabletActivity) {
		this.tabletActivity = tabletActivity;
	}

	@Override
	public void run() {
		tabletActivity.alertDialog2.setMessage(tabletActivity.getString(R.string.exit_form_confirm_exit) + "\n\t");
	}
}
