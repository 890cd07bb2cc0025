/* Play services location's status result (Play services client internals, not served): the values its parcel carries. */
package app.parcel;

import com.google.android.gms.common.api.Status;

public class StatusResult {
    public final Status status;

    public StatusResult(Status status) {
        this.status = status;
    }
}
