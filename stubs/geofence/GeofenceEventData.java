/* Stand-in for Play services' GeofencingEvent under the name the code uses (not served): one geofence transition. */
package geofence;

import android.location.Location;
import java.util.List;

public final class GeofenceEventData {
    /** -1 when the event carries no error. */
    public final int errorCode;
    /** Geofence.GEOFENCE_TRANSITION_*, or -1. */
    public final int transition;
    public final List<GeofenceEntry> triggeringGeofences;
    public final Location triggeringLocation;

    @SuppressWarnings("unchecked")
    public GeofenceEventData(int errorCode, int transition, List geofences, Location location) {
        this.errorCode = errorCode;
        this.transition = transition;
        this.triggeringGeofences = geofences;
        this.triggeringLocation = location;
    }
}
