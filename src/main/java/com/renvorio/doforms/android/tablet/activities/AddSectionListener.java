/*
 * Inserts a new repeat instance at the activity's addNewSectionIndex, then re-evaluates the form
 * definition, rebuilds the layout and redraws the full question list, in that order.
 */
package com.renvorio.doforms.android.tablet.activities;

import android.view.View;
import android.view.View.OnClickListener;

import org.raltalor.collect.android.activities.FormEntryActivity;

class AddSectionListener implements OnClickListener {
	private final FormEntryTabletActivity tabletActivity;

	public AddSectionListener(FormEntryTabletActivity context) {
		tabletActivity = context;
	}

	
	@Override
	public void onClick(View v) {
		FormEntryActivity.mFormEntryController.newRepeat(tabletActivity.addNewSectionIndex);
		tabletActivity.evaluateForm(true, tabletActivity.mFormEntryModel.formDef);
		
		tabletActivity.refreshLayout();
		tabletActivity.showQuestionsInFullWidget();
	}
}
