/*
 * Cancel button on the sync progress dialog: it does nothing when no sync task exists. Otherwise
 * it chooses between a soft stop and a hard cancel, based on the text the progress dialog is
 * currently showing.
 */
package com.renvorio.doforms.android.activities;

import android.content.DialogInterface;
import android.util.Log;
import android.widget.TextView;

import com.renvorio.doforms.android.R;

final class SyncDialogListener implements DialogInterface.OnClickListener {
	
	final StartUpSignUpActivity outer;
	
	public SyncDialogListener( StartUpSignUpActivity outer ) { this.outer = outer; }

	@Override
	public void onClick(DialogInterface dialog, int which) {

		Log.i(outer.logTag, "onClick mFormSynchronizerTask: " + outer.formSyncTask);
		if (outer.formSyncTask == null) 
			return; // silently...
		TextView tv = (TextView) outer.progressDialog.findViewById(R.id.text);
		// This matches the localized lookup string exactly, or any text that contains the English
		// phrase.
		if (tv.getText().toString().equals(outer.getString(R.string.update_lookup_data))
				|| tv.getText().toString()
						.contains("Updating lookup record")) {
			// During a lookup update the task is only flagged, leaving it to stop itself, and
			// dialog 12 is shown; otherwise it is interrupted and dialog 11 is shown.
			outer.formSyncTask.cancelFlag = true;
			outer.showDialog(12);
		} else {
			outer.formSyncTask.cancel(true);
			outer.showDialog(11);
		}
	}

}
