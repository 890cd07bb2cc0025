/*
 * Runnable that starts a save-triggered jump on the activity through triggerJumpToOnSaving(true),
 * but only when the activity's saving flag is false.
 */
package com.renvorio.doforms.android.tablet.activities;

class AutoSaveRunnable implements Runnable {

	private final FormEntryTabletActivity tabletActivity;

	AutoSaveRunnable(FormEntryTabletActivity tabletActivity) {
		this.tabletActivity = tabletActivity;
	}

	@Override
	public void run() {
		if (!tabletActivity.saving) {
			tabletActivity.triggerJumpToOnSaving(true);
		}
	}
}
