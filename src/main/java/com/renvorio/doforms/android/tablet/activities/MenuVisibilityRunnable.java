/*
 * Sets the bottom menu container's visibility from the activity's mbSingleWidget flag. The menu is
 * shown when the flag is false and set to GONE, taking no layout space, when it is true.
 */
package com.renvorio.doforms.android.tablet.activities;

import android.util.Log;
import android.view.View;

import com.renvorio.doforms.android.R;

class MenuVisibilityRunnable implements Runnable {
	private final FormEntryTabletActivity tabletActivity;

	public MenuVisibilityRunnable(FormEntryTabletActivity context) {
		tabletActivity = context;
	}

	
	@Override
	public void run() {
		// The flag is read when the runnable runs, not when it is built.
		View menu_container = tabletActivity.findViewById(R.id.bottom_menu_container);
		if (!tabletActivity.mbSingleWidget) {
			menu_container.setVisibility(View.VISIBLE);
			Log.i("FormEntryTabletActivity", "hideMenuButtonsIfKeyboard VISIBLE due to FormView");
		} else {
			menu_container.setVisibility(View.GONE);
			Log.i("FormEntryTabletActivity", "hideMenuButtonsIfKeyboard GONE");
		}
	}
}
