/* Stand-in for Play services' LocationSettingsResponse (not served): the settings suit the request. */
package com.google.android.gms.location;

public final class LocationSettingsResponse {
    LocationSettingsResponse() {
    }
}
