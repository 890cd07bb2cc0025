/*
 * Click handler for a button whose label switches between remember and forget, so the current
 * label text decides the action.
 */
package com.renvorio.doforms.android.tablet.activities;

import android.view.View;
import android.widget.Button;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.AppUtils;

class RememberAnswerClickListener implements View.OnClickListener {

	private final FormEntryTabletActivity tabletActivity;

	RememberAnswerClickListener(FormEntryTabletActivity tabletActivity) {
		this.tabletActivity = tabletActivity;
	}

	@Override
	public void onClick(View v) {
		String btnTitle = ((Button)v).getText().toString();
		// The label must exactly equal one of the two strings, and a label that matches neither
		// does nothing. Remembering also needs remember mode to be on, while forgetting only needs
		// a form that is not read-only.
		if (btnTitle.equals(tabletActivity.getResources().getString(R.string.remember_answer))) {
			if (AppUtils.isRememberMode(tabletActivity) && !tabletActivity.isReadOnlyForm()) {
				tabletActivity.rememberCurrentAnswer();
			}
		} else if (btnTitle.equals(tabletActivity.getResources().getString(R.string.forget_answer))) {
			if (!tabletActivity.isReadOnlyForm()) {
				tabletActivity.clearRememberCurrentAnswer();
			}
		}
	}
}
