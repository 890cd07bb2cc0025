package com.renvorio.doforms.android.services;

import M.f_2;

import android.util.Log;

import com.google.android.gms.location.LocationResult;

class LocationResultCallback extends f_2 {
    final GeofenceMonitorService service;

    public LocationResultCallback(GeofenceMonitorService service) {
        this.service = service;
    }

    private void handleLocationResult(LocationResult locationResult){
        service.onLocationChanged(service, locationResult.j());
    }

    @Override
    public void onLocationResult(LocationResult locationResult) {
        Log.d(GeofenceMonitorService.TAG, "onLocationResult");
        new Thread(() -> handleLocationResult(locationResult)).start();
    }
}
