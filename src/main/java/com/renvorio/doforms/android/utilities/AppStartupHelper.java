/*
 * Asks the system for a network that has internet access and runs over Wi-Fi or cellular, and logs
 * when such a network becomes available. The shared instance keeps the last context passed in and
 * uses one callback object for its request.
 */
package com.renvorio.doforms.android.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.util.Log;

public final class AppStartupHelper {

    public static final AppStartupHelper instance = new AppStartupHelper();
    public Context context;

    public ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            Log.d("D", "requestNetwork2 onAvailable:");
        }
    };

    public void requestNetwork2(Context context) {
        this.context = context;
        // Transport types added to one request are alternatives, so either Wi-Fi or cellular
        // satisfies it, while the internet capability is required in both cases.
        NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .build();
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        manager.requestNetwork(request, networkCallback);
    }
}
