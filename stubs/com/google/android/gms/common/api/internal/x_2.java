/*
 * Stand-in for Play services' availability error task (Play services client internals, not served):
 * the context whose error notification it handles.
 */
package com.google.android.gms.common.api.internal;

import android.content.Context;

public class x_2 {
    public final Context d;

    public x_2(Context context) {
        d = context;
    }
}
