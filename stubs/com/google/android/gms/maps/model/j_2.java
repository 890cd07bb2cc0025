/* Play services maps' street view panorama location (not served): the values its parcel carries. */
package com.google.android.gms.maps.model;

public class j_2 {
    public final i[] links;
    public final LatLng position;
    public final String panoId;

    public j_2(i[] links, LatLng position, String panoId) {
        this.links = links;
        this.position = position;
        this.panoId = panoId;
    }
}
