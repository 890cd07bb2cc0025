/* Play services field map entry (Play services client internals, not served): the values its parcel carries. */
package com.google.android.gms.common.server.response;

import android.os.Parcelable;
import app.parcel.MultiTypeParcelCreator;

public class e_2 {
    public static final Parcelable.Creator CREATOR = new MultiTypeParcelCreator(19);
    public final int versionCode;
    public final String key;
    public final FastJsonResponse$Field value;

    public e_2(int versionCode, String key, FastJsonResponse$Field value) {
        this.versionCode = versionCode;
        this.key = key;
        this.value = value;
    }
}
