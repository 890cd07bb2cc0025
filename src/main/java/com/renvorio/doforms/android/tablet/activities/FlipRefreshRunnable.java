/*
 * Delayed refresh run by FlipHandler: it redraws the full question list, invalidates the full
 * widget view and the footer container, then removes dialog 13.
 */
package com.renvorio.doforms.android.tablet.activities;

import android.util.Log;

import com.renvorio.doforms.android.R;

class FlipRefreshRunnable implements Runnable {
	private final FlipHandler outer;

	public FlipRefreshRunnable(FlipHandler context) {
		outer = context;
	}

	
	@Override
	public void run() {
		outer.tabletActivity.showQuestionsInFullWidget();
		outer.tabletActivity.findViewById(R.id.widget_full_view).invalidate();
		
		// The footer may be absent from the current layout, and findViewById then returns null.
		if (outer.tabletActivity.findViewById(R.id.form_view_footer_container) != null) {
			outer.tabletActivity.findViewById(R.id.form_view_footer_container).invalidate();
		}
		outer.tabletActivity.removeDialog(13);
		Log.i("FormEntryTabletActivity", "removeDialog PROCESSING_DIALOG A2");
	}
}
