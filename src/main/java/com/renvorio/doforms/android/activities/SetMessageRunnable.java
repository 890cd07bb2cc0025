/*
 * Resets the progress dialog text to the please-wait string followed by a newline and a tab;
 * because it changes a view, it has to run on the UI thread.
 */
package com.renvorio.doforms.android.activities;

import com.renvorio.doforms.android.R;

final class SetMessageRunnable implements Runnable {

	final StartUpSignUpActivity outer;
	
	public SetMessageRunnable( StartUpSignUpActivity outer ) { this.outer = outer; }

	@Override
	public void run() {
		outer.progressDialog.setMessage(outer.getString(R.string.please_wait)+"\n\t");
	}

}
