/*
 * Handles batched location results delivered with the PROCESS_UPDATES action. Every location in
 * the batch is logged together with its extras. Only the list's last location is broadcast again
 * under LOCATION_CHANGED, in the LOCATION extra. An empty or missing result broadcasts nothing.
 */
package com.renvorio.doforms.android.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.device.StringHelpers;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.location.LocationResult;
import com.renvorio.doforms.android.services.TrackingService;

import java.util.List;

public class LocationUpdatesBroadcastReceiver 
	extends BroadcastReceiver {
	
	/**
	 * Extra key under which the rebroadcast location is stored.
	 */
	public static final String LOCATION = "LOCATION";
	
	/**
	 * Joins to "com.renvorio.doforms.android.action.PROCESS_UPDATES". Intents with any other action are
	 * ignored.
	 */
	public static String ACTION_PROCESS_UPDATES =
			"com.renvorio.doforms.android.action" + ".PROCESS_UPDATES";
	
	public static String LOCATION_CHANGED =
			"com.renvorio.doforms.android.LOCATION_CHANGED";
	
	private static final String TAG = "LocationUpdatesBroadcastReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_PROCESS_UPDATES.equals(action)) {
				
				LocationResult result = null;
				
				// Extra key that holds the fused location result.
				if (intent.hasExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT")) {
					result = (LocationResult) intent.getParcelableExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT");
				}
				

				if (result != null) {
					List<Location> locations = result.getLocations();
					
					
					Log.i(TAG, "onReceive size:" + locations.size());
					
					Location last = null;

						if (locations.size() > 0) {
							// Only this final element is rebroadcast, and the earlier ones are
							// only logged.
							last = locations.get(locations.size() - 1);

							for (final Location l : locations) {
								String logExana = "";
								
								
								if ( l.getExtras() != null) {
									
									// Appends every extras entry to one log string for this
									// location.
									for (final String key : l.getExtras().keySet()) {
										final Object value =  l.getExtras().get(key);
										
										logExana = StringHelpers.newBuilder(logExana)
												.append(key + " " + value.toString()).toString();
										
									}
									
								}
								
								Log.i(TAG, "onReceive " + TrackingService.logForLoc(l, "")+"," + logExana);
								
							}
							
							if (last != null) {
								Intent localIntent = new Intent(LOCATION_CHANGED);
								
								localIntent.putExtra(LOCATION, last);

								context.sendBroadcast(localIntent);
							}
						}

					
				}
				
			}
		}
	}
}
