/*
 * Reacts only to the negative button: it removes managed dialog 4, so that dialog is rebuilt if
 * shown again, and loads mobile notices.
 */
package com.renvorio.doforms.android.activities;

import android.content.DialogInterface;

final class ContinueOnNegativeListener implements DialogInterface.OnClickListener {
	
	final StartUpSignUpActivity outer;
	
	public ContinueOnNegativeListener( StartUpSignUpActivity outer ) { this.outer = outer; }

	@Override
	public void onClick( DialogInterface dialog, int which ) {
		if (which == DialogInterface.BUTTON_NEGATIVE) {
			outer.removeDialog( 4 );
			outer.loadMobileNotices();
		}
	}

}
