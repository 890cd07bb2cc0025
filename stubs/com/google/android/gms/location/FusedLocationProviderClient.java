/*
 * Stand-in for Play services' FusedLocationProviderClient (not served), handing on to
 * android.location: updates come from the GPS provider (and the network provider where it is
 * enabled) at the request's interval, to a LocationCallback on its Looper or to a PendingIntent
 * (extra EXTRA_LOCATION_RESULT), as the fused provider delivers them.
 */
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import com.google.android.gms.tasks.Task;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
    private static final Map<Object, LocationListener> LISTENERS = new HashMap<>();
    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    private LocationManager manager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @SuppressLint("MissingPermission")
    public Task<Location> getLastLocation() {
        LocationManager lm = manager();
        Location best = null;
        for (String provider : lm.getProviders(true)) {
            Location l = lm.getLastKnownLocation(provider);
            if (l != null && (best == null || l.getTime() > best.getTime())) {
                best = l;
            }
        }
        return Task.forResult(best);
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        return register(callback, request, location -> callback.onLocationResult(
                LocationResult.create(Collections.singletonList(location))), looper);
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, PendingIntent intent) {
        return register(intent, request, location -> {
            Intent fill = new Intent().putExtra(LocationResult.EXTRA_LOCATION_RESULT,
                    LocationResult.create(Collections.singletonList(location)));
            try {
                intent.send(context, 0, fill);
            } catch (PendingIntent.CanceledException e) {
                removeLocationUpdates(intent);
            }
        }, Looper.getMainLooper());
    }

    @SuppressLint("MissingPermission")
    private Task<Void> register(Object key, LocationRequest request, LocationListener listener, Looper looper) {
        LocationManager lm = manager();
        try {
            synchronized (LISTENERS) {
                LocationListener old = LISTENERS.put(key, listener);
                if (old != null) {
                    lm.removeUpdates(old);
                }
            }
            Looper loop = looper != null ? looper : Looper.getMainLooper();
            boolean any = false;
            for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (lm.getAllProviders().contains(provider)
                        && (provider.equals(LocationManager.GPS_PROVIDER) || request.getPriority() != LocationRequest.PRIORITY_HIGH_ACCURACY)) {
                    lm.requestLocationUpdates(provider, request.getFastestInterval(), 0f, listener, loop);
                    any = true;
                }
            }
            return any ? Task.forResult(null) : Task.forException(new IllegalStateException("no location provider"));
        } catch (SecurityException e) {
            synchronized (LISTENERS) {
                LISTENERS.remove(key);
            }
            return Task.forException(e);
        }
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        return unregister(callback);
    }

    public Task<Void> removeLocationUpdates(PendingIntent intent) {
        return unregister(intent);
    }

    private Task<Void> unregister(Object key) {
        LocationListener listener;
        synchronized (LISTENERS) {
            listener = LISTENERS.remove(key);
        }
        if (listener != null) {
            manager().removeUpdates(listener);
        }
        return Task.forResult(null);
    }
}
