package com.renvorio.doforms.android.activities;

import android.app.Notification;
import android.content.pm.ServiceInfo;

import com.renvorio.doforms.android.services.GeofenceMonitorService;
import com.renvorio.doforms.android.services.TrackingService;

/**
 * Starts the tracking and geofence monitor services in the foreground
 * with the location foreground service type.
 */

public abstract class ServiceForegroundHelper {

    /** Starts the tracking service in the foreground as a location service. */
    public static void startTrackingForeground(TrackingService service, Notification notify) {
        // Both services use notification id 2 with the location type. This three-argument
        // startForeground overload needs API 29 or later.
        service.startForeground(2, notify,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
    }

    /** Starts the geofence monitor service in the foreground as a location service. */
    public static void startGeofenceForeground(GeofenceMonitorService service, Notification notify) {
        service.startForeground(2, notify,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
    }
}
