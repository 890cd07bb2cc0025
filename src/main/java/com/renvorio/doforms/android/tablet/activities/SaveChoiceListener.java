/*
 * Dialog item handler that compares the chosen label, as text, with the activity's string
 * resources. It maps that label to close(true), saveForm(false) or saveForm(true).
 */
package com.renvorio.doforms.android.tablet.activities;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

import com.renvorio.doforms.android.R;

class SaveChoiceListener implements OnClickListener {
	private final FormEntryTabletActivity tabletActivity;
	private final CharSequence[] items;

	public SaveChoiceListener(FormEntryTabletActivity context, CharSequence[] items) {
		tabletActivity = context;
		this.items = items;
	}

	
	@Override
	public void onClick(DialogInterface dialog, int i) {
		if (items[i].equals(tabletActivity.getString(R.string.save_and_continue))) {
			tabletActivity.close(true);
		} else if (items[i].equals(tabletActivity.getString(R.string.save_for_later))) {
			tabletActivity.saveForm(false);
		} else if (items[i].equals(tabletActivity.getString(R.string.finalize_for_send))) {
			tabletActivity.saveForm(true);
		} else {
			// Any other label sets closingForm and shows dialog 9. The items must use the same
			// resource strings, or every choice lands here.
			tabletActivity.closingForm = true;
			tabletActivity.showDialog(9);
		}
	}
}
