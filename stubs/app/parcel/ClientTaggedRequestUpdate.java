/* Play services location's tagged request update (Play services client internals, not served): the values its parcel carries. */
package app.parcel;

import android.os.IBinder;

public class ClientTaggedRequestUpdate {
    public final int operation;
    public final ClientTaggedRequest request;
    public final IBinder listener;
    public final IBinder callback;

    public ClientTaggedRequestUpdate(int operation, ClientTaggedRequest request, IBinder listener, IBinder callback) {
        this.operation = operation;
        this.request = request;
        this.listener = listener;
        this.callback = callback;
    }
}
