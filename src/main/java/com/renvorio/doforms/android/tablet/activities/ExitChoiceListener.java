/*
 * The positive button logs and then calls close(true, false), and the neutral button rebuilds the
 * dialog through createExitDialog. Any other button, including the negative one, matches no case
 * and does nothing.
 */
package com.renvorio.doforms.android.tablet.activities;

import android.content.DialogInterface;
import android.util.Log;

/**
 * Handles the buttons of the exit dialog.
 */
class ExitChoiceListener implements DialogInterface.OnClickListener {

	private final FormEntryTabletActivity tabletActivity;

	ExitChoiceListener(FormEntryTabletActivity tabletActivity) {
		this.tabletActivity = tabletActivity;
	}

	@Override
	public void onClick(DialogInterface dialog, int i) {
		switch (i) {
			case DialogInterface.BUTTON_POSITIVE:
				Log.i("FormEntryTabletActivity","onClick exit[1/2]_button - YES");
				tabletActivity.close(true, false);
				break;
			case DialogInterface.BUTTON_NEUTRAL:
				tabletActivity.createExitDialog();
				break;
		}
	}
}
