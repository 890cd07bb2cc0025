/*
 * Click handler that clears the answer at the model's current form index through
 * clearCurrentQuestion(null), and does nothing when the model reports that index as disabled.
 */
package com.renvorio.doforms.android.tablet.activities;

import android.view.View;

import org.elrovex.core.model.FormIndex;

class ClearAnswerClickListener implements View.OnClickListener {

	private final FormEntryTabletActivity tabletActivity;

	ClearAnswerClickListener(FormEntryTabletActivity tabletActivity) {
		this.tabletActivity = tabletActivity;
	}

	@Override
	public void onClick(View v) {
		FormIndex index = tabletActivity.mFormEntryModel.currentIndex;
		if (!tabletActivity.mFormEntryModel.isCurrentIndexDisabled()) {
			tabletActivity.clearCurrentQuestion(null);
		}
	}
}
