/*
 * Dialog button handler that closes the dialog it was pressed in, whatever button index is passed,
 * and changes nothing in the activity.
 */
package com.renvorio.doforms.android.tablet.activities;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

class DismissDialogListener implements OnClickListener {
	private final FormEntryTabletActivity tabletActivity;

	public DismissDialogListener(FormEntryTabletActivity context) {
		tabletActivity = context;
	}

	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
