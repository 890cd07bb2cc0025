/* Play services field mapping dictionary (Play services client internals, not served): the values its parcel carries. */
package com.google.android.gms.common.server.response;

import android.os.Parcelable;
import app.parcel.MultiTypeParcelCreator;
import java.util.ArrayList;

public class f_2 {
    public static final Parcelable.Creator CREATOR = new MultiTypeParcelCreator(20);
    public final int versionCode;
    public final String rootClassName;
    public final ArrayList fieldMappings;

    public f_2(int versionCode, String rootClassName, ArrayList fieldMappings) {
        this.versionCode = versionCode;
        this.rootClassName = rootClassName;
        this.fieldMappings = fieldMappings;
    }
}
