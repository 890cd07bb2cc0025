/*
 * Click handler that only forwards its stored activity to the static animateBottomMenu method,
 * whatever view raised the click.
 */
package com.renvorio.doforms.android.tablet.activities;

import android.view.View;
import android.view.View.OnClickListener;

class AnimateBottomMenuListener3 implements OnClickListener {
	private final FormEntryTabletActivity tabletActivity;

	public AnimateBottomMenuListener3(FormEntryTabletActivity context) {
		tabletActivity = context;
	}

	
	@Override
	public void onClick(View v) {
		FormEntryTabletActivity.animateBottomMenu(tabletActivity);
	}
}
