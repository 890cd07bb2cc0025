/*
 * Deferred part of activity creation. It logs the launch action and SDK level, then on Android 10
 * (Q) and newer either requests runtime permissions or initializes from the saved state.
 * Permissions are requested only when the intent has an action and the activity reports that it
 * needs them; below Q nothing more happens here.
 */
package com.renvorio.doforms.android.activities;

import android.os.Build;
import android.util.Log;

final class OnCreateRunnable implements Runnable {
	
	final StartUpSignUpActivity outer;
	
	public OnCreateRunnable( StartUpSignUpActivity outer ) { this.outer = outer; }

	@Override
	public void run() {
		Log.i(outer.logTag, "onCreateInRunnable action:" + outer.getIntent().getAction() );

		com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppendedValueFirst( Build.VERSION.SDK_INT, outer.logTag,
				new StringBuilder("onCreate action:").append(outer.getIntent().getAction()).append(", SDK:") );
		
		int version = Build.VERSION.SDK_INT;
		if (  version >=  Build.VERSION_CODES.Q ) {
			
			// An intent with no action skips the permission check and initializes directly.
			if ( outer.getIntent().getAction() != null ) {
				if(outer.needsPermissionRequest()) {
					outer.permissionRequestTime = System.currentTimeMillis();
					Log.i(outer.logTag, "onCreate requestPermissions " + outer.permissionRequestTime);
					// The answer comes back through the activity's permission result callback with
					// request code 10001.
					outer.requestPermissions(outer.permissions, 10001);
				} else {
					Log.i(outer.logTag, "onCreate init");
					outer.initialize(outer.savedInstanceState);
				}
			} else {
				Log.i(outer.logTag, "onCreate init");
				outer.initialize(outer.savedInstanceState);
			}

		}
	}

}
