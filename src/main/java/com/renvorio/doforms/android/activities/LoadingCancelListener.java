/*
 * Cancel on the loading dialog: it dismisses the dialog, cancels the server notice task and
 * detaches its listener so the activity gets no further callbacks from it, then continues to the
 * version check.
 */
package com.renvorio.doforms.android.activities;

import android.content.DialogInterface;
import android.util.Log;

final class LoadingCancelListener implements DialogInterface.OnClickListener {
	
	final StartUpSignUpActivity outer;
	
	public LoadingCancelListener( StartUpSignUpActivity outer ) { this.outer = outer; }

	@Override
	public void onClick(DialogInterface dialog, int which) {

		dialog.dismiss();
		Log.d(outer.logTag, "loadingButtonListener2");
		if ( outer.serverNoticeTask != null ) {

			outer.serverNoticeTask.cancel(true);
			outer.serverNoticeTask.setListener(null);
		}
		outer.checkAppVersion();
		
	}

}
