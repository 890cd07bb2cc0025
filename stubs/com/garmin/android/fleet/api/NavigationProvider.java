/*
 * Stand-in for Garmin's Fleet API NavigationProvider (vendor, not served). There is no Garmin
 * navigation service here: binding connects at once, and each show/navigate request is only
 * reported (logged), which is all it can do with its input.
 */
package com.garmin.android.fleet.api;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

public final class NavigationProvider {
    private static final NavigationProvider INSTANCE = new NavigationProvider();
    private IConnectionListener<NavigationProvider> listener;

    private NavigationProvider() {
    }

    public static NavigationProvider getInstance() {
        return INSTANCE;
    }

    public synchronized void bindService(Context context, IConnectionListener<NavigationProvider> connectionListener)
            throws ServiceNotAvailableException, AlreadyBoundException {
        if (listener != null) {
            throw new AlreadyBoundException("NavigationProvider is already bound");
        }
        listener = connectionListener;
        connectionListener.onServiceConnected(this);
    }

    public synchronized void unbindService(IConnectionListener<NavigationProvider> connectionListener) {
        if (listener == connectionListener) {
            listener = null;
            connectionListener.onServiceDisconnected(this);
        }
    }

    public void showLocation(SemicirclePoint point) throws RemoteException, APICallException {
        report("showLocation", point);
    }

    public void startNavigation(SemicirclePoint point) throws RemoteException, APICallException {
        report("startNavigation", point);
    }

    private synchronized void report(String action, SemicirclePoint point) throws APICallException {
        if (listener == null) {
            throw new APICallException("NavigationProvider is not bound");
        }
        Log.i("NavigationProvider", action + " " + point);
    }
}
