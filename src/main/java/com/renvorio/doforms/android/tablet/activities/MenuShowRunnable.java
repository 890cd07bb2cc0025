/*
 * Makes the bottom menu container visible and logs it. Because it changes a view, it has to run on
 * the UI thread.
 */
package com.renvorio.doforms.android.tablet.activities;

import android.util.Log;
import android.view.View;

import com.renvorio.doforms.android.R;

class MenuShowRunnable implements Runnable {
	private final FormEntryTabletActivity tabletActivity;

	public MenuShowRunnable(FormEntryTabletActivity context) {
		tabletActivity = context;
	}

	
	@Override
	public void run() {
		tabletActivity.findViewById(R.id.bottom_menu_container).setVisibility(View.VISIBLE);
		Log.i("FormEntryTabletActivity", "hideMenuButtonsIfKeyboard VISIBLE");
	}
}
