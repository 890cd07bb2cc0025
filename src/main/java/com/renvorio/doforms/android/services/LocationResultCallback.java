/*
 * Receives fused location results and passes the last fix of each result to
 * GeofenceMonitorService.onLocationChanged on a new thread, so this callback returns at once. That
 * synchronized method handles the fixes one at a time.
 */
package com.renvorio.doforms.android.services;

import android.util.Log;

import com.google.android.gms.location.LocationResult;

class LocationResultCallback extends com.google.android.gms.location.LocationCallback {
    final GeofenceMonitorService service;

    public LocationResultCallback(GeofenceMonitorService service) {
        this.service = service;
    }

    private void handleLocationResult(LocationResult locationResult){
        service.onLocationChanged(service, locationResult.getLastLocation());
    }

    @Override
    public void onLocationResult(LocationResult locationResult) {
        Log.d(GeofenceMonitorService.TAG, "onLocationResult");
        new Thread(() -> handleLocationResult(locationResult)).start();
    }
}
