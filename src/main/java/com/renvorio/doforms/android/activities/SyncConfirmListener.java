/*
 * Asks whether to sync forms. The negative button continues without syncing, either by simulating
 * the positive button on the signup listener during signup or by running the version check. The
 * positive button shows progress dialog 9 and starts a new sync task against the data center's
 * form list.
 */
package com.renvorio.doforms.android.activities;

import android.content.DialogInterface;

import com.renvorio.doforms.android.tasks.FormSynchronizerTask;
import com.renvorio.doforms.android.utilities.AppUtils;

final class SyncConfirmListener implements DialogInterface.OnClickListener {
	
	final StartUpSignUpActivity outer;
	
	public SyncConfirmListener( StartUpSignUpActivity outer ) { this.outer = outer; }

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case DialogInterface.BUTTON_NEGATIVE:
			if (outer.isSignupProcess())
				outer.signupListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
			else
				outer.checkAppVersion();
			break;
		case DialogInterface.BUTTON_POSITIVE:
			dialog.dismiss();
			outer.showDialog(9);

			// start new form sync task
			outer.formSyncTask = new FormSynchronizerTask();
			outer.formSyncTask.setListener(outer);
			String serverUrl = AppUtils.getDataCenterUrl(outer) + "/formList2"; 
			outer.formSyncTask.context = outer;
			outer.formSyncTask.serverUrl = serverUrl;
			// Unlike the retry path, no project access check or form list is set here, so those
			// keep the task's defaults.
			outer.formSyncTask.finished = outer.startUp;
			outer.formSyncTask.execute();
			break;
		default:
			break;
		}
	}

}
