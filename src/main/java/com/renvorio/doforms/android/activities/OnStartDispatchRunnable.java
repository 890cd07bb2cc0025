/*
 * On start, unless the intent's boolean extra keyed by the log tag is true, it looks through up to
 * ten running tasks for one whose top activity is the main navigation screen or the signup process
 * screen. If none matches, it sends a back key press, first down and then up, to the activity.
 */
package com.renvorio.doforms.android.activities;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;

import java.util.List;

final class OnStartDispatchRunnable implements Runnable {

	final StartUpSignUpActivity outer;
	public OnStartDispatchRunnable(StartUpSignUpActivity outer) {
		this.outer = outer;
	}
	
	@Override
	public void run() {
		if ( outer.getIntent().getBooleanExtra( outer.logTag, false) ) {
			Log.d(outer.logTag, "onStart return due to re-check isTheFirstTimeOpenApplication = true");
			return;
		}

		Log.d(outer.logTag, "onStart dispatchKeyEvent");
		ActivityManager am = (ActivityManager) outer.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> runningTasksInfo = am.getRunningTasks(10);				
			
		boolean bFound = false;
			
		for (ActivityManager.RunningTaskInfo info : runningTasksInfo) {
			Log.i(outer.logTag, 
					"generateNotification" + 
					" numActivities:" + info.numActivities + 
					", baseActivity:" + info.baseActivity.getPackageName() + 
					", topActivity:" + info.topActivity.getClassName() );						
					
			// Class names are compared as literal strings, so moving or renaming either activity
			// makes this check fail without any error.
			if ( 
					"com.renvorio.doforms.android.activities.NavBarStyleMainActivity".equals(info.topActivity.getClassName()) || 
					"com.renvorio.doforms.android.activities.signup.SignupProcessActivity".equals(info.topActivity.getClassName()) ) {
				bFound = true;
				break;
			}
				
		}
		com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoValueLast("onStart dispatchKeyEvent bFound:", outer.logTag, bFound);
		// Activity's default back handling acts on the up event of a tracked down event, so both
		// events are dispatched.
		if ( !bFound ) {
			KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
			outer.dispatchKeyEvent(event);
			event = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
			outer.dispatchKeyEvent(event);
		}
	}

}
