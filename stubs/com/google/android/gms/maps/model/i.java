/* Play services maps' panorama link (not served): the values its parcel carries. */
package com.google.android.gms.maps.model;

import android.os.Parcelable;
import app.parcel.MultiTypeParcelCreator;

public class i {
    public static final Parcelable.Creator CREATOR = new MultiTypeParcelCreator(28);
    public final String panoId;
    public final float bearing;

    public i(String panoId, float bearing) {
        this.panoId = panoId;
        this.bearing = bearing;
    }
}
