/*
 * Cancel button for form sync: it interrupts the activity's sync task if one exists, then passes
 * the rest of the cancel handling, with true, to the shared app utilities.
 */
package com.renvorio.doforms.android.activities;

import android.content.DialogInterface;

import com.renvorio.doforms.android.utilities.AppUtils;

final class CancelSyncClickListener implements DialogInterface.OnClickListener {
	
	final StartUpSignUpActivity outer;
	
	public CancelSyncClickListener( StartUpSignUpActivity outer ) { this.outer = outer; }

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// user cancelled the sync, so cancel task (if it still exists)
		if (outer.formSyncTask != null) {
			outer.formSyncTask.cancel(true);
		}
		AppUtils.instance.handleSyncCancel(outer, true);
	}

}
