/* Play services sign-in account response result (Play services client internals, not served): the values its parcel carries. */
package app.result;

import app.core.ConnectionInfo;

public class AccountResponseResult {
    public final int versionCode;
    public final ConnectionInfo connectionInfo;
    public final com.google.android.gms.common.internal.z_2 response;

    public AccountResponseResult(int versionCode, ConnectionInfo connectionInfo, com.google.android.gms.common.internal.z_2 response) {
        this.versionCode = versionCode;
        this.connectionInfo = connectionInfo;
        this.response = response;
    }
}
