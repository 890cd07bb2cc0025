/*
 * Positive-button handler for a storage dialog: without mounted external storage the activity
 * finishes, and with storage mounted it goes on to the version check only when storage space is
 * reported as available.
 */
package com.renvorio.doforms.android.activities;

import android.content.DialogInterface;

import org.raltalor.collect.android.utilities.FileUtils;

final class ExternalStorageClickListener implements DialogInterface.OnClickListener {
	
	final StartUpSignUpActivity outer;
	
	public ExternalStorageClickListener( StartUpSignUpActivity outer ) { this.outer = outer; }

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			boolean sdCardReady = FileUtils.isExternalStorageMounted();
			if (!sdCardReady) {
				outer.finish();
			} else {
				// When no space is available, nothing happens and the activity stays on the
				// current screen.
				if (FileUtils.isSdCardSpaceAvailable()) 
					outer.checkAppVersion();	
			}
		}
	}

}
