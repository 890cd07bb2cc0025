/*
 * Click handler whose only effect is a log line, so clicks on the view it is attached to trigger
 * no form action.
 */
package com.renvorio.doforms.android.tablet.activities;

import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;

class CurrentViewClickListener implements OnClickListener {
	private final FormEntryTabletActivity tabletActivity;

	public CurrentViewClickListener(FormEntryTabletActivity context) {
		tabletActivity = context;
	}

	
	@Override
	public void onClick(View v) {
		Log.i("FormEntryTabletActivity", "mCurrentView onClick do nothing");
	}
}
