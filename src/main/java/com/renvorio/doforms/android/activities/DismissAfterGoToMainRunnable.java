/*
 * Navigates to the main screen first and dismisses the given dialog only afterwards, so the dialog
 * stays visible until navigation has begun.
 */
package com.renvorio.doforms.android.activities;

import android.app.AlertDialog;

final class DismissAfterGoToMainRunnable implements Runnable {
	
	final AlertDialog dialog;
	
	final StartUpSignUpActivity outer;
	
	public DismissAfterGoToMainRunnable(StartUpSignUpActivity outer, AlertDialog dialog) {
		this.outer = outer;
		this.dialog = dialog;
	}

	@Override
	public void run() {
		outer.goToMainScreen();
		dialog.dismiss();
	}

}
