/* Play services root telemetry configuration (Play services client internals, not served): the values its parcel carries. */
package com.google.android.gms.common.internal;

import android.os.Parcelable;
import app.parcel.MultiTypeParcelCreator;

public class n_2 {
    public static final Parcelable.Creator CREATOR = new MultiTypeParcelCreator(14);
    public final int version;
    public final boolean methodInvocationTelemetryEnabled;
    public final boolean methodTimingTelemetryEnabled;
    public final int batchPeriodMillis;
    public final int maxMethodInvocationsInBatch;

    public n_2(int version, boolean methodInvocationTelemetryEnabled, boolean methodTimingTelemetryEnabled, int batchPeriodMillis, int maxMethodInvocationsInBatch) {
        this.version = version;
        this.methodInvocationTelemetryEnabled = methodInvocationTelemetryEnabled;
        this.methodTimingTelemetryEnabled = methodTimingTelemetryEnabled;
        this.batchPeriodMillis = batchPeriodMillis;
        this.maxMethodInvocationsInBatch = maxMethodInvocationsInBatch;
    }
}
