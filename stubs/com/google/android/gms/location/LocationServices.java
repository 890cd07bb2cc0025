/* Stand-in for Play services' LocationServices (not served): the location clients, handing on to android.location. */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class LocationServices {
    public static final Api API = new Api("LocationServices.API");
    /** The older client-bound form of the fused provider. */
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }

    public static SettingsClient getSettingsClient(Context context) {
        return new SettingsClient(context);
    }

    /** Stand-in for FusedLocationProviderApi: the fused provider reached through a GoogleApiClient. */
    public static final class FusedLocationProviderApi {
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, PendingIntent intent) {
            getFusedLocationProviderClient(client.getContext()).requestLocationUpdates(request, intent);
        }

        public void removeLocationUpdates(GoogleApiClient client, PendingIntent intent) {
            getFusedLocationProviderClient(client.getContext()).removeLocationUpdates(intent);
        }
    }
}
