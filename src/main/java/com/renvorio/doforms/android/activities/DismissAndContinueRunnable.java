/*
 * Dismisses managed dialog 3, then continues either to the version check in start-up mode or to
 * loading mobile notices otherwise.
 */
package com.renvorio.doforms.android.activities;

final class DismissAndContinueRunnable implements Runnable {
	
	final StartUpSignUpActivity outer;
	
	public DismissAndContinueRunnable( StartUpSignUpActivity outer ) { this.outer = outer; }

	@Override
	public void run() {
		// Activity.dismissDialog throws IllegalArgumentException if dialog 3 was never shown; the
		// exception is caught and printed, and the continue step after it is skipped.
		try {
			outer.dismissDialog(3);
			if ( outer.startUp ) {
				outer.checkAppVersion();
			} else {
				outer.loadMobileNotices();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
