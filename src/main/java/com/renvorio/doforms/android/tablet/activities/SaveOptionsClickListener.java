/*
 * Click handler that builds a save menu with four items, stores it in alertDialog2 and shows it.
 * The chosen item goes to SaveChoiceListener together with the items array.
 */
package com.renvorio.doforms.android.tablet.activities;

import android.app.AlertDialog;
import android.view.View;

import com.renvorio.doforms.android.R;

class SaveOptionsClickListener implements View.OnClickListener {

	private final FormEntryTabletActivity tabletActivity;

	SaveOptionsClickListener(FormEntryTabletActivity tabletActivity) {
		this.tabletActivity = tabletActivity;
	}

	@Override
	public void onClick(View v) {
		// SaveChoiceListener gets this same array, so reordering or renaming items changes what
		// it receives.
		CharSequence[] items = {
				tabletActivity.getString(R.string.save_and_continue),
				tabletActivity.getString(R.string.save_for_later),
				tabletActivity.getString(R.string.finalize_for_send),
				tabletActivity.getString(R.string.widget_save_and_send)
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(tabletActivity);
		builder.setTitle(tabletActivity.getString(R.string.save_form));
		builder.setItems(items, new SaveChoiceListener(tabletActivity, items));
		// Storing the dialog on the activity replaces any earlier alertDialog2 reference, and the
		// message updaters also write through this field.
		tabletActivity.alertDialog2 = builder.create();

		tabletActivity.alertDialog2.show();
	}
}
