/* Play services validate-account request (Play services client internals, not served): the values its parcel carries. */
package com.google.android.gms.common.internal;

public class G_2 {
    public final int versionCode;

    public G_2(int versionCode) {
        this.versionCode = versionCode;
    }
}
