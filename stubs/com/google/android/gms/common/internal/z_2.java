/* Play services resolve-account response (Play services client internals, not served): the values its parcel carries. */
package com.google.android.gms.common.internal;

import android.os.IBinder;
import android.os.Parcelable;
import app.core.ConnectionInfo;
import app.parcel.MultiTypeParcelCreator;

public class z_2 {
    public static final Parcelable.Creator CREATOR = new MultiTypeParcelCreator(13);
    public final int versionCode;
    public final IBinder accountAccessor;
    public final ConnectionInfo connectionResult;
    public final boolean saveDefaultAccount;
    public final boolean fromCrossClientAuth;

    public z_2(int versionCode, IBinder accountAccessor, ConnectionInfo connectionResult, boolean saveDefaultAccount, boolean fromCrossClientAuth) {
        this.versionCode = versionCode;
        this.accountAccessor = accountAccessor;
        this.connectionResult = connectionResult;
        this.saveDefaultAccount = saveDefaultAccount;
        this.fromCrossClientAuth = fromCrossClientAuth;
    }
}
