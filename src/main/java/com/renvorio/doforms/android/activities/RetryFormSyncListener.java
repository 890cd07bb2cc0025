/*
 * Retry dialog after a form sync: the positive button skips ahead to the version check, and the
 * negative button shows a progress dialog and starts a new sync task against the data center's
 * form list. When the saved account is current, the task checks project access and is limited to
 * the project chosen in the intent, if there is one.
 */
package com.renvorio.doforms.android.activities;

import android.content.DialogInterface;

import com.renvorio.doforms.android.tasks.FormSynchronizerTask;
import com.renvorio.doforms.android.utilities.AppUtils;

import java.util.ArrayList;

final class RetryFormSyncListener implements DialogInterface.OnClickListener {
	
	final StartUpSignUpActivity outer;
	
	public RetryFormSyncListener( StartUpSignUpActivity outer ) { this.outer = outer; }

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			outer.checkAppVersion();
			break;
		case DialogInterface.BUTTON_NEGATIVE:
			dialog.dismiss();
			// Dialog 16 or dialog 9 is shown, depending on the alternate sync dialog setting.
			if ( AppUtils.instance.isAlternateSyncDialogEnabled(outer) )
				outer.showDialog(16);
			else 
				outer.showDialog(9);

			// start new form sync task
			outer.formSyncTask = new FormSynchronizerTask();
			// The activity is the new task's listener; the earlier task object is replaced, not
			// reused.
			outer.formSyncTask.setListener(outer);
			// "/formList2" is appended to whatever data center URL is returned, without checking
			// for a separator.
			String serverUrl = AppUtils.getDataCenterUrl(outer) + "/formList2"; 
			outer.formSyncTask.context = outer;
			outer.formSyncTask.serverUrl = serverUrl;
			outer.formSyncTask.checkProjectAccess = DemoWelcomeActivity.isSavedAccountCurrent(outer);
			outer.formSyncTask.finished = outer.startUp;
			if (outer.formSyncTask.checkProjectAccess) {
				String id = outer.getIntent().getStringExtra("selectedProject");
				android.device.StringHelpers.logDebug("Retry: projectId = ", id, outer.logTag);	
				// For example, selectedProject "42" gives formList ["42"], while a missing or
				// empty extra gives null. When access checking is off, formList is left unset.
				if (id != null && ! id.equals("")) {
					ArrayList<String> formList = new ArrayList<String>();
					formList.add(id);
					outer.formSyncTask.formList = formList;
				}
				else 
					outer.formSyncTask.formList = null;
			}
			outer.formSyncTask.execute();
			break;
		default:
			break;
		}
	}

}
