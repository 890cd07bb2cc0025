/*
 * The dialog message is always one resource string followed by a newline and tab, and alertDialog2
 * must exist before this runs.
 */
package com.renvorio.doforms.android.tablet.activities;

import com.renvorio.doforms.android.R;

/**
 * Sets the exit dialog message depending on the form mode.
 */
class ExitMessageUpdater implements Runnable {

	private final FormEntryTabletActivity tabletActivity;

	ExitMessageUpdater(FormEntryTabletActivity tabletActivity) {
		this.tabletActivity = tabletActivity;
	}

	@Override
	public void run() {
		// Either flag alone is enough to pick the retrieve/read-only wording; only a form that is
		// neither gets the confirm-save wording.
		if (tabletActivity.isReadOnlyForm() || tabletActivity.isRetrievedForm()) {
			tabletActivity.alertDialog2.setMessage(tabletActivity.getString(R.string.retrieve_read_onnly_confirm_exit) + "\n\t");
		} else {
			tabletActivity.alertDialog2.setMessage(tabletActivity.getString(R.string.exit_form_confirm_save) + "\n\t");
		}
	}
}
