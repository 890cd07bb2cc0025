/*
 * Click handler that saves the score-card comment and the focused answer, then closes the form
 * with close(true) unless the form is read-only.
 */
package com.renvorio.doforms.android.tablet.activities;

import android.util.Log;
import android.view.View;

class SaveAndContinueClickListener implements View.OnClickListener {

	private final FormEntryTabletActivity tabletActivity;

	SaveAndContinueClickListener(FormEntryTabletActivity tabletActivity) {
		this.tabletActivity = tabletActivity;
	}

	@Override
	public void onClick(View v) {
		Log.i("FormEntryTabletActivity","onClick save_and_continue_button");

		// Both saves run before the read-only check, so they happen on read-only forms too, each
		// called with false.
		tabletActivity.saveScoreCardComment(false);
		tabletActivity.saveCurrentFocusAnswer(false);

		if (!tabletActivity.isReadOnlyForm()) {
			tabletActivity.close(true);
		} else {
			Log.i("FormEntryTabletActivity","save_and_continue_button click: isPressable=false");
		}
	}

}
