/*
 * Handles messages for the tablet form activity. A null message or a what code other than 2 does
 * nothing. Code 2 clears hasError and schedules a FlipRefreshRunnable to run 100 ms later.
 */
package com.renvorio.doforms.android.tablet.activities;

import android.os.Handler;
import android.os.Message;

class FlipHandler extends Handler {
	final FormEntryTabletActivity tabletActivity;

	public FlipHandler(FormEntryTabletActivity context) {
		tabletActivity = context;
	}

	
	@Override
	public void handleMessage(Message m) {
		if (m != null) {
			switch (m.what) {
				case 1:
				break;
				case 2:
					tabletActivity.hasError = false;
					// A new no-argument Handler is bound to the current thread's looper, so the
					// refresh runs later on this same thread.
					Handler handler = new Handler();
					handler.postDelayed(new FlipRefreshRunnable(FlipHandler.this), 100);
				break;
			}
		}
	}
}
