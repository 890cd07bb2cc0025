/* Play services location's request update (Play services client internals, not served): the values its parcel carries. */
package app.parcel;

import android.app.PendingIntent;
import android.os.IBinder;

public class LocationRequestUpdate {
    public final int operation;
    public final InternalLocationRequest request;
    public final IBinder listener;
    public final IBinder callback;
    public final PendingIntent pendingIntent;
    public final IBinder resultCallback;
    public final String tag;

    public LocationRequestUpdate(int operation, InternalLocationRequest request, IBinder listener, IBinder callback, PendingIntent pendingIntent, IBinder resultCallback, String tag) {
        this.operation = operation;
        this.request = request;
        this.listener = listener;
        this.callback = callback;
        this.pendingIntent = pendingIntent;
        this.resultCallback = resultCallback;
        this.tag = tag;
    }
}
