/*
 * Binds to the fleet API navigation provider in onCreate. Once connected, it reads intent extras
 * to either show a point or start navigation to it, then closes itself ten seconds later. The
 * bound flag links onCreate to onDestroy: it is set only when binding did not throw, and onDestroy
 * unbinds only in that case. Binding failures are reported with a toast or a log entry and leave
 * the screen open with nothing to do.
 */
package com.renvorio.doforms.android.activities;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.garmin.android.fleet.api.APICallException;
import com.garmin.android.fleet.api.AlreadyBoundException;
import com.garmin.android.fleet.api.IConnectionListener;
import com.garmin.android.fleet.api.NavigationProvider;
import com.garmin.android.fleet.api.SemicirclePoint;
import com.garmin.android.fleet.api.ServiceNotAvailableException;
import com.renvorio.doforms.android.R;

/**
 * Activity that binds to the Fleet API Navigation Provider and shows or
 * navigates to a location passed in the intent.
 */
public class GarminActivity extends Activity implements
		IConnectionListener<NavigationProvider> 
{
	private static final String TAG = "GarminActivity";
	/**
	 * True only after bindService returned without an exception; an AlreadyBoundException leaves
	 * it false, so onDestroy will not unbind.
	 */
	public boolean bound = false;	
	/**
	 * Value used when the intent has no NAV_OPTIONS extra; only option 1 triggers any action.
	 */
	public final static int defaultOption = 0;
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public final void onCreate(Bundle savedInstanceState) 
	{
		Log.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.garmin_activity);
				
		try {
	        Log.i(TAG, "onCreate(): Binding to Navigation Provider Service");
	        NavigationProvider.getInstance().bindService(this, this);
	        bound = true;
	    } catch (ServiceNotAvailableException e) {
	        Log.i(TAG, "onCreate(): ServiceNotAvailableException caught while binding");
	        Toast.makeText(this, "Error:\nFleet API service not available.", Toast.LENGTH_LONG).show();
	    } catch (AlreadyBoundException e) {
	        Log.i(TAG, "onCreate(): AlreadyBoundException caught while binding");
	    } catch (SecurityException e) {
	        Log.i(TAG, "onCreate(): SecurityException caught while binding");
	        Toast.makeText(this, "SecurityException while binding: " + e.getMessage(), Toast.LENGTH_LONG).show();
	    }
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public final void onDestroy() 
	{
		Log.i(TAG, "onDestroy");
		super.onDestroy();
		if (bound) {
			Log.i(TAG, "onDestroy unbindService");
			NavigationProvider.getInstance().unbindService(this);
		}
	}

	/* (non-Javadoc)
	 * @see com.garmin.android.fleet.api.IConnectionListener#onServiceConnected(com.garmin.android.fleet.api.BaseProvider)
	 */
	@Override
	public final void onServiceConnected(NavigationProvider provider) 
	{
		Log.i(TAG, "onServiceConnected called");
		
		int option = getIntent().getIntExtra("NAV_OPTIONS", defaultOption);
		Log.i(TAG, "onServiceConnected option:" + option);
		if(option == 1)
		{
			// Missing coordinates default to 0.0; the key is spelled LONGTITUDE, so senders must
			// use that exact name.
			Double lat = getIntent().getDoubleExtra("LATITUDE", 0.0);
			Double longtitude = getIntent().getDoubleExtra("LONGTITUDE", 0.0);
			int action = getIntent().getIntExtra("ACTION", 0);
			Log.i(TAG, "onServiceConnected action:" + action + ", lat:" + lat + ", longitude:" + longtitude);

			// The provider takes semicircle units, so both degree values are converted first.
			SemicirclePoint point = new SemicirclePoint(SemicirclePoint.degreesToSemicircles(lat),
														SemicirclePoint.degreesToSemicircles(longtitude));
			try {
				// ACTION 0, which is also the default, only shows the point; any other value
				// starts navigation to it.
				if(action == 0)
					NavigationProvider.getInstance().showLocation(point);
				else
					NavigationProvider.getInstance().startNavigation(point);

			} catch (RemoteException e) {
				Log.i(TAG, "onServiceConnected RemoteException caught");
				Toast.makeText(this, "Remote Exception:\nFailed to Show Location.", Toast.LENGTH_LONG).show();
			} catch (APICallException e) {
				Log.i(TAG, "onServiceConnected APICallException caught", e);
				Toast.makeText(this, "Failed to Show Location: " + e.getMessage(), Toast.LENGTH_LONG).show();
			}

			// Close this screen after ten seconds
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					try
					{
						Log.i(TAG, "onServiceConnected finish");
						finish();
					}
					catch(Exception e)
					{
						Log.e(TAG, e.toString());
					}
				}
			}, 10000);
		}
	}

	/* (non-Javadoc)
	 * @see com.garmin.android.fleet.api.IConnectionListener#onServiceDisconnected(com.garmin.android.fleet.api.BaseProvider)
	 */
	@Override
	public final void onServiceDisconnected(NavigationProvider provider) 
	{
		Log.i(TAG, "onServiceDisconnected called");

	}
	
}
