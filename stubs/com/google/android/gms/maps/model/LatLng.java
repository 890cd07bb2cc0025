/* Play services maps' latitude/longitude (not served): the values its parcel carries. */
package com.google.android.gms.maps.model;

import android.os.Parcelable;
import app.parcel.MultiTypeParcelCreator;

public class LatLng {
    public static final Parcelable.Creator CREATOR = new MultiTypeParcelCreator(25);
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
