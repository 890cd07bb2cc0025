/*
 * Reacts to the app coming to the foreground. On each ON_START event it asks AppUtils whether
 * GeofenceMonitorService is running. If that service is not running and the app has set
 * startGeofenceServiceRunnable, it runs that runnable to start the service. All other lifecycle
 * events are ignored, so the check repeats every time the app starts again.
 */
package com.renvorio.doforms.android.app;

import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.renvorio.doforms.android.services.GeofenceMonitorService;
import com.renvorio.doforms.android.services.SendLogService;
import com.renvorio.doforms.android.utilities.AppUtils;

public final class AppLifecycleObserver implements LifecycleEventObserver {
	
	public final App app;
	
	public AppLifecycleObserver(App app) {

		this.app = app;
		
	}

	@Override
	public final void onStateChanged(final LifecycleOwner source, final Lifecycle.Event event) {
		
		if (event == Lifecycle.Event.ON_START) {
			
			Log.i("App", "onCreate Lifecycle.Event.ON_START");
			
	        String packageClass = SendLogService.class.getName();
	        
	        AppUtils.instance.isServiceRunning(app, packageClass);

	        packageClass = GeofenceMonitorService.class.getName();
	        
	        if (!AppUtils.instance.isServiceRunning(app, packageClass)) {
	        	
	        	// The runnable may be null, so the service is started only once the app has set
	        	// it.
	        	if (app.startGeofenceServiceRunnable != null) {
	        		
	        		Log.i("App", "onCreate startGeofenceServiceRunnable run");
	        		
	        		app.startGeofenceServiceRunnable.run();
	        		
	        	}
	        	
	        }
	        
		}

	}
	
}
