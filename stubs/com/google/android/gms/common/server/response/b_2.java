/* Play services safe-parcel response (Play services client internals, not served): the values its parcel carries. */
package com.google.android.gms.common.server.response;

import android.os.Parcel;

public class b_2 {
    public final int versionCode;
    public final Parcel parcel;
    public final f_2 fieldMappingDictionary;

    public b_2(int versionCode, Parcel parcel, f_2 fieldMappingDictionary) {
        this.versionCode = versionCode;
        this.parcel = parcel;
        this.fieldMappingDictionary = fieldMappingDictionary;
    }
}
