/*
 * Dialog item handler that picks a save action by comparing the chosen label with the activity's
 * string resources. The actions are saveForm(false), saveForm(true), or one of two send paths that
 * open a dialog.
 */
package com.renvorio.doforms.android.tablet.activities;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

import com.renvorio.doforms.android.R;

class SaveOptionsListener implements OnClickListener {
	private final FormEntryTabletActivity tabletActivity;
	private final CharSequence[] items;

	public SaveOptionsListener(FormEntryTabletActivity context, CharSequence[] items) {
		tabletActivity = context;
		this.items = items;
	}

	
	@Override
	public void onClick(DialogInterface dialog, int i) {
		// A label that matches none of the four strings leads to no action.
		if (items[i].equals(tabletActivity.getString(R.string.save_for_later))) {
			tabletActivity.saveForm(false);
		} else if (items[i].equals(tabletActivity.getString(R.string.finalize_for_send))) {
			tabletActivity.saveForm(true);
		} else if (items[i].equals(tabletActivity.getString(R.string.widget_save_and_send))) {
			// Both send options set closingForm before their dialog shows.
			tabletActivity.closingForm = true;
			
			tabletActivity.showDialog(9);
		} else if (items[i].equals(tabletActivity.getString(R.string.save_send_and_new))) {
			tabletActivity.closingForm = true;
				
			// Save, send and new also sets mSaveAndSendAndNew and shows dialog 16 instead of 9.
			tabletActivity.mSaveAndSendAndNew = true;
			tabletActivity.showDialog(16);
		}
	}
}
