/*
 * Runs a background polling loop for dispatch data while the service is started. Each start reads
 * the "dispatch" preference as a delay in seconds and schedules a single TimerTask. When that task
 * finishes it calls startTimer again, so runs chain one after another rather than firing at a
 * fixed rate. A run counts forms or downloads dispatch entries and counts pending reminders; when
 * either is positive it plays the notification sound and broadcasts BROADCAST_ACTION with a count,
 * then shows a toast for positive form counts. onDestroy cancels and nulls the shared timer, after
 * which startTimer schedules nothing and the chain stops.
 */
package com.renvorio.doforms.android.services;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.AppUtils;

import java.util.Timer;
import java.util.TimerTask;

import org.raltalor.collect.android.preferences.ServerPreferences;

public class DispatchDataService extends Service {

	private static final String TAG ="DispatchDataService";
	public static final String BROADCAST_ACTION ="com.renvorio.doforms.android.services.displayevent";
	public static final String BROADCAST_VALUE_ACTION ="com.renvorio.doforms.android.services.valueevent";
	public static final String KEY_COUNT = "count";
	public static final String KEY_ITEM_ID = "itemId";
	public static final String KEY_DOWNLOAD_FAILED = "download_failed";
	public static final String KEY_DOWNLOAD_RECORD_COUNT = "download_record_count";
	/**
	 * Static, but onCreate replaces it with a fresh Timer and onDestroy cancels and nulls it;
	 * startTimer schedules only while it is non-null.
	 */
	private static Timer timer = new Timer();
	Intent intent;
    MediaPlayer player;
	
	/**
	 * Delay in seconds from the end of one run to the start of the next, reloaded from preferences
	 * on every startTimer call; zero or less schedules nothing.
	 */
	public int TIMER_PERIOD=0;
    
	boolean runFlag=false; // guards against overlapping task runs
	/**
	 * The task most recently scheduled, kept so a later startTimer call can cancel it before
	 * scheduling a replacement.
	 */
	private TimerTask pendingTask;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		Log.d(TAG, "onCreate");
		intent = new Intent(BROADCAST_ACTION);
		timer = new Timer();
		
		try{
		     player = MediaPlayer.create(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		}catch(Exception e){
			 e.printStackTrace();
		     // Falls back to the sound bundled in res/raw when the device's default notification
		     // sound can't be loaded.
		     player = MediaPlayer.create(this, R.raw.notification);
		}
	}
	
	private synchronized void startTimer() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		TIMER_PERIOD = ServerPreferences.ZERO_VALUE;
		TIMER_PERIOD = Integer.valueOf(sharedPreferences.getString("dispatch", "60"));
		if (timer!=null && TIMER_PERIOD>0) {
			Log.d(TAG,"startTimer TIMER_PERIOD(sec): "+TIMER_PERIOD);
			// onStart may be called many times; cancelling the earlier task keeps repeated starts
			// within one period from piling up extra runs.
			if (pendingTask!=null) pendingTask.cancel();
			pendingTask = new mainTask();
			// One-shot schedule in milliseconds: the default "60" gives a run 60000 ms later.
			timer.schedule(pendingTask, TIMER_PERIOD*1000);
		}
	}
	
	@Override
	public void onDestroy() {  
		Log.d(TAG, "onDestroy");
		if (timer!=null) {
			timer.cancel(); 
			timer=null;
		}
		runFlag=false;
	}
	
	@Override
	public void onStart(Intent intent, int startid) {
		Log.d(TAG, "onStart");
		startTimer();
	}

	private void showToast(final int successCount) {
		if ( successCount<=0 ) {
			return;
		}
		// Timer threads have no Looper, so the toast is posted to the main thread's Looper.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Toast.makeText(DispatchDataService.this, getString(R.string.dispatch_successfully2,
						successCount, 0), 
						Toast.LENGTH_LONG).show();
			}
		});
	}
	
	public class mainTask extends TimerTask {
		private mainTask() {}

		public void run() {
			try {
				Log.e(TAG, "Service Task runs: ");
				// Work happens only when AppUtils reports this app's own package as current and no
				// other run has set runFlag.
				if ( AppUtils.getCurrentPackageName(DispatchDataService.this).equals(
											DispatchDataService.this.getPackageName()) && !runFlag)
				{
					runFlag=true;
					int count = 0;

					if (AppUtils.isImmediatelyDownloadDispatch(DispatchDataService.this)) {
						count = AppUtils.instance.countFormsToDispatch();
					} else {
						count = AppUtils.instance.downloadDispatchEntries(this.getClass().getName(), new java.util.ArrayList());
					}

					int reminders = AppUtils.instance.countDispatchNotifications();

					if (count>0 ||reminders>0) {
                        try{
      					    player.start();
    					}catch (OutOfMemoryError |StackOverflowError e) {
    					      e.printStackTrace();
    					}catch (Exception e) {
					          e.printStackTrace();
   				        }catch (Error e) {
      					      e.printStackTrace();
    					}
						Log.d(TAG, "Send broadcast");
						final Intent intent0 = new Intent(DispatchDataService.BROADCAST_ACTION);
						// Reports the form count when there is one, else the reminder count: a
						// count of 0 with 3 reminders broadcasts 3.
						intent0.putExtra(KEY_COUNT, Integer.valueOf(count>0?count: reminders));
						sendBroadcast(intent0);
					}
					Log.d(TAG, "downloadDispatchData: "+count);
					showToast(count);
				}
			} catch (OutOfMemoryError |StackOverflowError e) { 
				  e.printStackTrace();
			} catch (Exception e) { 
		        e.printStackTrace(); 
		    } catch (Error e){
			      e.printStackTrace();
			} finally{
				// Cleared whatever happens, so an exception in one run doesn't block later runs.
				runFlag=false;
			}
			
			Log.e(TAG, "Service Task done: ");
			// Rescheduling after the work makes the interval run from the end of each run; once
			// onDestroy has nulled the timer this schedules nothing.
			startTimer();
		}
	}

}
