/* Play services field map pair (Play services client internals, not served): the values its parcel carries. */
package com.google.android.gms.common.server.response;

import android.os.Parcelable;
import app.parcel.MultiTypeParcelCreator;
import java.util.ArrayList;

public class d_2 {
    public static final Parcelable.Creator CREATOR = new MultiTypeParcelCreator(21);
    public final int versionCode;
    public final String className;
    public final ArrayList entries;

    public d_2(int versionCode, String className, ArrayList entries) {
        this.versionCode = versionCode;
        this.className = className;
        this.entries = entries;
    }
}
