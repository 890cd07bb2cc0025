/* Stand-in for Garmin's Fleet API SemicirclePoint (vendor, not served): a position in semicircles (2^31 per 180 degrees). */
package com.garmin.android.fleet.api;

public class SemicirclePoint {
    private final int latitude;
    private final int longitude;

    public SemicirclePoint(int latitude, int longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public static int degreesToSemicircles(double degrees) {
        return (int) Math.round(degrees * (2147483648.0 / 180.0));
    }

    public static double semicirclesToDegrees(int semicircles) {
        return semicircles * (180.0 / 2147483648.0);
    }

    public int getLatitude() {
        return latitude;
    }

    public int getLongitude() {
        return longitude;
    }

    @Override
    public String toString() {
        return semicirclesToDegrees(latitude) + "," + semicirclesToDegrees(longitude);
    }
}
