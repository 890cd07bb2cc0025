/*
 * Stand-in for Play services' sign-in connection of the API manager (Play services client internals,
 * not served): j is told the connection's result.
 */
package com.google.android.gms.common.api.internal;

import com.google.android.gms.common.ConnectionResult;

public class Z_2 {
    public final ResultListener j;

    public Z_2(ResultListener listener) {
        j = listener;
    }

    public interface ResultListener {
        void a(ConnectionResult result);
    }
}
