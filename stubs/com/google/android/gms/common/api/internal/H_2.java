/*
 * Stand-in for Play services' API manager entry of one client (Play services client internals, not
 * served): the client it holds, and its step run on the manager's thread.
 */
package com.google.android.gms.common.api.internal;

import com.google.android.gms.common.api.Api;

public abstract class H_2 {
    public final Api.Client c;

    protected H_2(Api.Client client) {
        c = client;
    }

    public abstract void g();
}
