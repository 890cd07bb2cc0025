/*
 * Binder proxy that passes the binder, descriptor and type to BaseBinderProxy while typed as a
 * ButtonClickHandler.
 */
package app.lifecycle;

import android.os.IBinder;

import app.os.BaseBinderProxy;

/**
 * Binder proxy typed as a ButtonClickHandler.
 */
public final class RemoteCallbackProxy extends BaseBinderProxy implements ButtonClickHandler {
    public RemoteCallbackProxy(IBinder binder, String descriptor, int type) {
        super(binder, descriptor, type);
    }
}
