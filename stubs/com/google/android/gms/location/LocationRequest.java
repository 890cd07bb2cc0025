/* Stand-in for Play services' LocationRequest (play-services-location is not served): how often and how precisely to locate. */
package com.google.android.gms.location;

public class LocationRequest {
    /** Reads past a request's parcel; nothing here reads its values from one. */
    public static final android.os.Parcelable.Creator<LocationRequest> CREATOR =
            com.google.android.gms.maps.a.skipping(LocationRequest::new, LocationRequest[]::new);
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private int priority = 102;
    private long interval = 3600000L;
    private long fastestInterval = 600000L;
    /** Longest time updates may be held back and delivered together (the real field is maxWaitTime). */
    public long maxWaitTime;

    public LocationRequest setPriority(int value) {
        priority = value;
        return this;
    }

    public int getPriority() {
        return priority;
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        if (fastestInterval > millis) {
            fastestInterval = millis;
        }
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public long getFastestInterval() {
        return fastestInterval;
    }

    @Override
    public String toString() {
        return "LocationRequest[priority=" + priority + ", interval=" + interval + "ms, fastest=" + fastestInterval + "ms]";
    }
}
