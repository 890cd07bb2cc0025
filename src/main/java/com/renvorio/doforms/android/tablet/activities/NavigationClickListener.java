/*
 * Click handler that opens form navigation through openNavigation and ignores the tap on read-only
 * forms.
 */
package com.renvorio.doforms.android.tablet.activities;

import android.view.View;

class NavigationClickListener implements View.OnClickListener {

	private final FormEntryTabletActivity tabletActivity;

	NavigationClickListener(FormEntryTabletActivity tabletActivity) {
		this.tabletActivity = tabletActivity;
	}

	@Override
	public void onClick(View v) {
		if (!tabletActivity.isReadOnlyForm()) {
			tabletActivity.openNavigation();
		}
	}
}
