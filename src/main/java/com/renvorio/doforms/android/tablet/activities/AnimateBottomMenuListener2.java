/*
 * Click handler that ignores which view was clicked and passes its stored activity to the static
 * animateBottomMenu method.
 */
package com.renvorio.doforms.android.tablet.activities;

import android.view.View;
import android.view.View.OnClickListener;

class AnimateBottomMenuListener2 implements OnClickListener {
	private final FormEntryTabletActivity tabletActivity;

	public AnimateBottomMenuListener2(FormEntryTabletActivity context) {
		tabletActivity = context;
	}

	
	@Override
	public void onClick(View v) {
		FormEntryTabletActivity.animateBottomMenu(tabletActivity);
	}
}
