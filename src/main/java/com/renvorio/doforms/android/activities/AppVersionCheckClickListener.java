/*
 * Handles a button on the new-app-version dialog. It stores whether automatic version checking
 * stays on, as the inverse of the "do not show again" box, then moves to the main screen in
 * start-up mode or finishes the activity otherwise.
 */
package com.renvorio.doforms.android.activities;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

import com.renvorio.doforms.android.R;

final class AppVersionCheckClickListener implements DialogInterface.OnClickListener {
	
	final StartUpSignUpActivity outer;
	
	public AppVersionCheckClickListener( StartUpSignUpActivity outer ) { this.outer = outer; }

	@Override
	public void onClick(DialogInterface dialog, int id) {
		CheckBox donotShowAgain = (CheckBox) outer.newAppVerDialog
				.findViewById(R.id.chkDonotShowAgain);
		// If the dialog has no such checkbox, nothing is stored and only the navigation step below
		// runs.
		boolean checkAppVersion = false;
		if (donotShowAgain != null) {
			// A ticked box stores false. For example, if the box is checked, checkAppVersion is
			// false and automatic checks are turned off.
			checkAppVersion = donotShowAgain.isChecked() ? false : true;
			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(outer);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(
					"automatic_app_ver_checking",
					checkAppVersion);
			// commit writes synchronously, so the setting is saved before the activity navigates
			// away or finishes.
			editor.commit();
			android.device.StringHelpers.logInfoValueLast("createNewAppVerAlertDialog. checkAppVersion: ", outer.logTag, checkAppVersion);

		}
		if ( outer.startUp ) {
			outer.goToMainScreen();
		} else {
			outer.finish();
		}
	}

}
