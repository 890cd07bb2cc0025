/* Stand-in for Play services' Geofence under the name the code uses (play-services-location is not served). */
package geofence;

public interface GeofenceEntry extends com.google.android.gms.location.Geofence {
}
