/* Play services maps' street view panorama link (not served): the values its parcel carries. */
package com.google.android.gms.maps.model;

public class f_2 {
    public final LatLng position;
    public final String panoId;
    public final String description;

    public f_2(LatLng position, String panoId, String description) {
        this.position = position;
        this.panoId = panoId;
        this.description = description;
    }
}
