package com.renvorio.doforms.android.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

class LocationReceiver extends BroadcastReceiver {
    final GeofenceMonitorService service;

    public LocationReceiver(GeofenceMonitorService service) {
        this.service = service;
    }

    private void handleLocation(Location loc) {
        service.onLocationChanged(service, loc);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(GeofenceMonitorService.TAG, "LOCATION CHANGED");
        Location loc = (Location) intent.getParcelableExtra("LOCATION");
        // Runs on its own thread so onReceive returns quickly. onLocationChanged takes the fixes
        // one at a time.
        new Thread(() -> handleLocation(loc)).start();
    }
}
