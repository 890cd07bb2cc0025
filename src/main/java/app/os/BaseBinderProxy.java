package app.os;

import android.os.IBinder;
import android.os.IInterface;

/**
 * Base of the typed proxies over a remote binder: keeps the binder and its interface descriptor.
 */
public class BaseBinderProxy implements IInterface {
    private final IBinder remote;
    private final String descriptor;

    public BaseBinderProxy(IBinder remote, String descriptor, int type) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }
}
