package com.renvorio.doforms.android.tablet.activities;

import android.view.View;

class ReloadAltClickListener implements View.OnClickListener {

	private final FormEntryTabletActivity tabletActivity;

	ReloadAltClickListener(FormEntryTabletActivity tabletActivity) {
		this.tabletActivity = tabletActivity;
	}

	@Override
	public void onClick(View v) {
		// Same action as ReloadClickListener; both call reNewForm with no checks.
		tabletActivity.reNewForm();
	}
}
