/*
 * Performs one of two startup jobs chosen by mode. Mode 0 waits ten seconds and then, on Android R
 * or later, logs each process exit record newer than the timestamp saved in the "exit_info"
 * preferences and reports any ANR exits. It then saves the newest timestamp so later runs skip
 * records already seen. Every other mode starts the geofence service as a foreground service, but
 * only when the foreground-service-location, coarse and fine location permissions are all granted.
 * If the foreground start method is missing, it falls back to a plain startService.
 */
package com.renvorio.doforms.android.app;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.app.ForegroundServiceStartNotAllowedException;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;


import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public final class AppStartupRunnable implements Runnable {
	
	public final int mode;
	public final App app;
	
	public AppStartupRunnable(App app, int mode) {

		this.mode = mode;
		this.app = app;
		
	}
	
    @Override
    public final void run() {
    	
    	switch (mode) {
    
	    	case 0:
	    	
		        try {
		        	
		            // An interrupt ends the wait early and the exit check still runs.
		            TimeUnit.SECONDS.sleep(10);
		            
		        } catch (InterruptedException ignore) { }
		        
		        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
		        	
		        	try {
		        		
		    	        SharedPreferences appExitInfoPrefs = app.getSharedPreferences("exit_info", Context.MODE_PRIVATE);
		    	        
		    	        // The default 0 means that on the first run every record returned counts
		    	        // as new.
		    	        long exit_info_time = appExitInfoPrefs.getLong("last_exit_info_ts", 0);

		    			ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		    			
		    			long last_exit_info_ts = exit_info_time;

		    			// With pid 0 and maxNum 0 the system returns the records for all of this
		    			// package's processes, not just one.
		    			for (ApplicationExitInfo applicationExitInfo : am.getHistoricalProcessExitReasons(app.getPackageName(), 0, 0)) {
		    				
		    				// Skips records at or before the saved mark, so no exit is logged or
		    				// reported twice.
		    				if (applicationExitInfo.getTimestamp() <= exit_info_time) {
		    					
		    					continue;
		    					
		    				}
		    				
		    				// Keeps the newest timestamp seen. With a saved 1000 and new records
		    				// at 1500 and 1200, this ends at 1500.
		    				last_exit_info_ts = Math.max(last_exit_info_ts, applicationExitInfo.getTimestamp());
		    				
		    				App.writeLog("exitInfo pid:" + applicationExitInfo.getPid() + ", reason:" + applicationExitInfo.getReason()
		    						+ ", status:" + applicationExitInfo.getStatus() + ", importance:" + applicationExitInfo.getImportance() 
		    						+ ", time:" + new SimpleDateFormat("MM/dd/yy HH:mm:ss.SSS", Locale.US)
		    							.format(new Date(applicationExitInfo.getTimestamp())) + ", desc:" + applicationExitInfo.getDescription());
		    				
		    				if (applicationExitInfo.getReason() == ApplicationExitInfo.REASON_ANR) {

		    					App.reportAnr(applicationExitInfo);
		    					
		    				}
		    				
		    			}
		    			
		    			// Saved only after the loop finishes. If an exception is thrown first, the
		    			// old mark stays and the same records are read again next time.
		    			appExitInfoPrefs.edit().putLong("last_exit_info_ts", last_exit_info_ts).apply();
		    			
		    		} catch (final Exception e) {
		    			
		    			e.printStackTrace();
		    			
		    		}
		        	
		        }
	        
	        break;
    
	        default:
	        	
	        	try {
	        		
	        		// The non-short-circuit & calls all three checks, and the result is true only
	        		// when all three permissions are granted.
	        		boolean permitted = app.hasPermission("android.permission.FOREGROUND_SERVICE_LOCATION")
	        				& app.hasPermission("android.permission.ACCESS_COARSE_LOCATION")
	        				& app.hasPermission("android.permission.ACCESS_FINE_LOCATION");
	        		
	        		Log.i("App", "startStopGeofenceService: bPermit " + permitted);
	        		
	        		if (permitted) {
	        			
	        			app.startForegroundService(app.geofenceServiceIntent);
	        			
	        		}
	        		
	        	} catch (ForegroundServiceStartNotAllowedException e) {
	        		
	        		e.printStackTrace();
	        		
	        	} catch (NoSuchMethodError e) {
	        		
	        		e.printStackTrace();
	        		
	        		Log.e("App", "onCreate restart due to NoSuchMethodError");
	        		
	        		// Fallback for platforms without startForegroundService, using the same
	        		// geofence intent.
	        		app.startService(app.geofenceServiceIntent);
	        		
	        	}
	        	
	        break;
		        	
    	}
        
    }
    
}
