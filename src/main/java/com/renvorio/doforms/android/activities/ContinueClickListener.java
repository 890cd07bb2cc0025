/*
 * Whichever button is pressed, it continues the start-up flow by running the activity's app
 * version check.
 */
package com.renvorio.doforms.android.activities;

import android.content.DialogInterface;

final class ContinueClickListener implements DialogInterface.OnClickListener {
	
	final StartUpSignUpActivity outer;
	
	public ContinueClickListener( StartUpSignUpActivity outer ) { this.outer = outer; }

	@Override
	public void onClick(DialogInterface dialog, int id) {
		outer.checkAppVersion();
	}

}
