package com.renvorio.doforms.android.tablet.activities;

import android.view.View;

class ReloadClickListener implements View.OnClickListener {

	private final FormEntryTabletActivity tabletActivity;

	ReloadClickListener(FormEntryTabletActivity tabletActivity) {
		this.tabletActivity = tabletActivity;
	}

	@Override
	public void onClick(View v) {
		// Same action as ReloadAltClickListener; both call reNewForm with no checks.
		tabletActivity.reNewForm();
	}
}
