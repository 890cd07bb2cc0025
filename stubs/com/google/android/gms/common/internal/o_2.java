/* Play services telemetry data (Play services client internals, not served): the values its parcel carries. */
package com.google.android.gms.common.internal;

import java.util.ArrayList;

public class o_2 {
    public final int apiVersion;
    public final ArrayList methodInvocations;

    public o_2(int apiVersion, ArrayList methodInvocations) {
        this.apiVersion = apiVersion;
        this.methodInvocations = methodInvocations;
    }
}
