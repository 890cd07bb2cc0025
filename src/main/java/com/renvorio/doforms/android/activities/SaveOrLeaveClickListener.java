/*
 * Handles the two buttons of a dialog for MyInfoActivity. Negative opens currentPage without
 * saving. Positive calls saveAll with moveHomePage false, so a successful save and sync also ends
 * on currentPage.
 */
package com.renvorio.doforms.android.activities;

import android.content.DialogInterface;

/**
 * Listens for the save and leave choices of a dialog shown over MyInfoActivity.
 */
class SaveOrLeaveClickListener implements DialogInterface.OnClickListener {

	private MyInfoActivity activity;

	public SaveOrLeaveClickListener(MyInfoActivity parent) {
		this.activity = parent;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case DialogInterface.BUTTON_NEGATIVE:
			((NavBarStyleMainActivity) activity.getParent()).processTabSelection(
					activity.currentPage);
			break;
		case DialogInterface.BUTTON_POSITIVE:
			MyInfoActivity.saveAll(this.activity, false);
			break;
		}
	}
}
