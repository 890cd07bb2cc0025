/* Play services connection info (Play services client internals, not served): the values its parcel carries. */
package com.google.android.gms.common.internal;

import android.os.Bundle;
import app.core.FeatureInfo;

public class M_2 {
    public Bundle a;
    public FeatureInfo[] c;
    public int d;
    public e_2 f;
}
