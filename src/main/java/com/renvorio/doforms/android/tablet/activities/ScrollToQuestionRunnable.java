/*
 * Runnable that stores a question view and a force-scroll flag when it is built. When it runs, it
 * hands both to the activity's scrollToCurrentQuestion.
 */
package com.renvorio.doforms.android.tablet.activities;

import android.view.View;

class ScrollToQuestionRunnable implements Runnable {
	private final FormEntryTabletActivity tabletActivity;
	private final View questionView;
	private final boolean forceScroll;

	public ScrollToQuestionRunnable(FormEntryTabletActivity context, View view, boolean forceScroll2) {
		tabletActivity = context;
		questionView = view;
		forceScroll = forceScroll2;
	}

	
	@Override
	public void run() {
		tabletActivity.scrollToCurrentQuestion(questionView, forceScroll);
	}
}
