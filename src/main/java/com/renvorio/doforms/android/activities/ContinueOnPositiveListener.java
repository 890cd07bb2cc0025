/*
 * Only the positive button goes on to the activity's app version check; any other button leads to
 * no further action here.
 */
package com.renvorio.doforms.android.activities;

import android.content.DialogInterface;

final class ContinueOnPositiveListener implements DialogInterface.OnClickListener {
	
	final StartUpSignUpActivity outer;
	
	public ContinueOnPositiveListener( StartUpSignUpActivity outer ) { this.outer = outer; }

	@Override
	public void onClick( DialogInterface dialog, int which ) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			outer.checkAppVersion();
		}
	}

}
