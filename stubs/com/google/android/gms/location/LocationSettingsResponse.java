/* Stand-in for Play services' LocationSettingsResponse (not served): which location providers are on. */
package com.google.android.gms.location;

public final class LocationSettingsResponse {
    private final boolean gps;
    private final boolean network;

    LocationSettingsResponse(boolean gps, boolean network) {
        this.gps = gps;
        this.network = network;
    }

    public boolean isGpsUsable() {
        return gps;
    }

    public boolean isNetworkLocationUsable() {
        return network;
    }
}
