/*
 * Click handler that advances the full form view one page, showing it with a rightward animation.
 */
package com.renvorio.doforms.android.tablet.activities;

import android.view.View;
import android.view.View.OnClickListener;

import org.raltalor.collect.android.activities.FormEntryActivity;

class NextPageListener implements OnClickListener {
	private final FormEntryTabletActivity tabletActivity;

	public NextPageListener(FormEntryTabletActivity context) {
		tabletActivity = context;
	}

	
	@Override
	public void onClick(View v) {
		// Keeps mCurrentPage a valid index into pageIndexes. With 3 pages it moves 0 to 1 to 2 and
		// stops at 2. With no pages the bound is -1 and nothing happens.
		if (tabletActivity.mCurrentPage < tabletActivity.pageIndexes.size() - 1) {
			tabletActivity.mCurrentPage++;
			tabletActivity.showPage(FormEntryActivity.AnimationType.RIGHT, true);
		}
	}
}
