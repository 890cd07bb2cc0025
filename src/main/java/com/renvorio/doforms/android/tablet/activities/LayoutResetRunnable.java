/*
 * Runnable that LayoutAwareView posts one second after a layout pass. It logs bIsLayoutRefresh and
 * then clears it, which ends touch interception.
 */
package com.renvorio.doforms.android.tablet.activities;

class LayoutResetRunnable implements Runnable {

	private final LayoutAwareView layoutView;

	LayoutResetRunnable(LayoutAwareView layoutView) {
		this.layoutView = layoutView;
	}

	@Override
	public void run() {
		com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logDebugAppended(new StringBuilder("onLayout AFTER 1000 milisecs, bIsLayoutRefresh: "),
				layoutView.tabletActivity.bIsLayoutRefresh, "FormEntryTabletActivity");
		layoutView.tabletActivity.bIsLayoutRefresh = false;
	}
}
