/*
 * Binder proxy that passes the binder, descriptor and type to BaseBinderProxy while typed as an
 * ILifecycleBinder.
 */
package app.lifecycle;

import android.os.IBinder;

import app.os.BaseBinderProxy;

/**
 * Binder proxy typed as an ILifecycleBinder.
 */
public final class RemoteLifecycleProxy extends BaseBinderProxy implements ILifecycleBinder {
    public RemoteLifecycleProxy(IBinder binder, String descriptor, int type) {
        super(binder, descriptor, type);
    }
}
