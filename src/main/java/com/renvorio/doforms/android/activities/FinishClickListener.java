/*
 * Any button on the attached dialog finishes the whole activity.
 */
package com.renvorio.doforms.android.activities;

import android.content.DialogInterface;

final class FinishClickListener implements DialogInterface.OnClickListener {

	final StartUpSignUpActivity outer;
	
	public FinishClickListener( StartUpSignUpActivity outer ) { this.outer = outer; }

	@Override
	public void onClick(DialogInterface dialog, int which) {
		outer.finish();
	}

}
