/* Play services client identity (Play services client internals, not served): the values its parcel carries. */
package com.google.android.gms.common.internal;

import android.os.Parcelable;
import app.parcel.MultiTypeParcelCreator;

public class c_2 {
    public static final Parcelable.Creator CREATOR = new MultiTypeParcelCreator(9);
    public final int uid;
    public final String packageName;

    public c_2(int uid, String packageName) {
        this.uid = uid;
        this.packageName = packageName;
    }
}
