/* Play services get-service request (Play services client internals, not served): the values its parcel carries. */
package com.google.android.gms.common.internal;

import android.accounts.Account;
import android.os.Bundle;
import android.os.IBinder;
import app.core.FeatureInfo;
import com.google.android.gms.common.api.Scope;

public class f_2 {
    public static final Scope[] z = new Scope[0];
    public static final FeatureInfo[] A = new FeatureInfo[0];
    public final int a_2;
    public final int c;
    public final int d;
    public final String f;
    public final IBinder g;
    public final Scope[] i;
    public final Bundle j;
    public final Account m;
    public final FeatureInfo[] o;
    public final FeatureInfo[] p;
    public final boolean r;
    public final int t;
    public final boolean x;
    public final String y;

    public f_2(int a_2, int c, int d, String f, IBinder g, Scope[] i, Bundle j, Account m, FeatureInfo[] o, FeatureInfo[] p, boolean r, int t, boolean x, String y) {
        this.a_2 = a_2;
        this.c = c;
        this.d = d;
        this.f = f;
        this.g = g;
        this.i = i;
        this.j = j;
        this.m = m;
        this.o = o;
        this.p = p;
        this.r = r;
        this.t = t;
        this.x = x;
        this.y = y;
    }
}
