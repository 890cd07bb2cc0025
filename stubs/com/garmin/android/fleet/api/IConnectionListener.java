/* Stand-in for Garmin's Fleet API IConnectionListener (vendor, not served). */
package com.garmin.android.fleet.api;

public interface IConnectionListener<T> {
    void onServiceConnected(T provider);

    void onServiceDisconnected(T provider);
}
