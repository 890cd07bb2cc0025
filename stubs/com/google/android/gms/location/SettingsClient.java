/*
 * Stand-in for Play services' SettingsClient (not served): the settings suit the requests when a
 * provider they can use is enabled in android.location (GPS for high accuracy, else GPS or network).
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class SettingsClient {
    /** Play services' LocationSettingsStatusCodes.RESOLUTION_REQUIRED. */
    public static final int RESOLUTION_REQUIRED = 6;
    private final Context context;

    SettingsClient(Context context) {
        this.context = context;
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean needGps = false;
        for (LocationRequest r : request.getLocationRequests()) {
            needGps |= r.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY;
        }
        boolean ok = needGps ? gps : (gps || network);
        return ok ? Task.forResult(new LocationSettingsResponse())
                : Task.forException(new ApiException(RESOLUTION_REQUIRED, "location settings do not suit the request"));
    }
}
