/*
 * Dialog click handler that writes into a GeoPointActivity's public lastLocation and calls its
 * returnLocationResult and finish. On the positive button it takes the first provider's last known
 * location, or else rebuilds one from the LocationPrefsFile strings, and returns it only when its
 * accuracy is positive. The negative button clears the fix and finishes the activity.
 */
package org.raltalor.collect.android.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;

/**
 * Returns the last known location to the calling application
 */
class LastKnownLocationClickListener implements DialogInterface.OnClickListener {
    final GeoPointActivity activity;

    public LastKnownLocationClickListener(GeoPointActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            java.util.List<String> providers = lm.getAllProviders();
            for (String provider : providers) {
                try {
                    // The first provider with a stored location wins, and a provider that throws
                    // SecurityException is skipped.
                    if (lm.getLastKnownLocation(provider) != null) {
                        activity.lastLocation = lm.getLastKnownLocation(provider);
                        break;
                    }
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }
            // The saved strings default to "0", so with nothing stored the accuracy is 0 and no
            // result is returned.
            if (activity.lastLocation == null) {
                SharedPreferences sharedpreferences = activity.getSharedPreferences("LocationPrefsFile", Context.MODE_PRIVATE);
                //recovering last known location
                activity.lastLocation = new Location("gps");
                activity.lastLocation.setAccuracy(new Float(sharedpreferences.getString("lastAccuracy", "0")).floatValue());
                activity.lastLocation.setAltitude(new Double(sharedpreferences.getString("lastAltitute", "0")).doubleValue());
                activity.lastLocation.setLatitude(new Double(sharedpreferences.getString("lastLatitude", "0")).doubleValue());
                activity.lastLocation.setLongitude(new Double(sharedpreferences.getString("lastLongitude", "0")).doubleValue());
                if (activity.lastLocation.getAccuracy() > 0) {
                    activity.returnLocationResult();
                }
            } else if (activity.lastLocation.getAccuracy() > 0) {
                activity.returnLocationResult();
            }
    	    activity.finish();
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
        	// Clearing the fix before finishing leaves no location on the activity.
        	activity.lastLocation = null;
            activity.finish();
        }
	}

}
