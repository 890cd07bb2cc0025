/*
 * Watches for an internet-capable Wi-Fi or cellular network and restarts three pending-data
 * senders whenever that network's capabilities change. The single shared instance holds the last
 * context given to registerNetworkCallback or setContext, and the callback runs the senders with
 * that context, so one of those calls must come before a capability change arrives.
 * unregisterNetworkCallback removes the same callback object that registration added.
 */
package com.renvorio.doforms.android.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.util.Log;

public class NetworkUtils {
  
  private static final String TAG = NetworkUtils.class.getSimpleName();

  private Context mContext;
  
  /**
   * Created eagerly; getInstance always returns this one object, so the stored context and the
   * callback are shared by every caller that uses it.
   */
  private static final NetworkUtils instance = new NetworkUtils();

  public static NetworkUtils getInstance() {
    return instance;
  }

  public void registerNetworkCallback(Context context) {
      mContext = context;
      // The request needs the internet capability, and the two transports are alternatives, so a
      // network of either kind satisfies it.
      NetworkRequest request = new NetworkRequest.Builder()
              .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
              .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
              .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
              .build();
      ConnectivityManager connectivityManager = context.getSystemService(ConnectivityManager.class);
      connectivityManager.requestNetwork(request, networkCallback);
  }
  public void unregisterNetworkCallback(Context context)   {
      ConnectivityManager connectivityManager = context.getSystemService(ConnectivityManager.class);
      connectivityManager.unregisterNetworkCallback(networkCallback);
  }

  private ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
      @Override
      public void onAvailable(Network network) {
          super.onAvailable(network);
          Log.d(TAG,"onAvailable");
      }

      @Override
      public void onLost(Network network) {
          super.onLost(network);
          Log.d(TAG,"onLost");
      }

      @Override
      public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
          super.onCapabilitiesChanged(network, networkCapabilities);
          // This event can fire many times for one network, so a sender is started only when
          // auto-send of pending data is on and its own isSending flag is false, which keeps a
          // busy sender from being started twice.
          Log.d(TAG,"onCapabilitiesChanged: ModifyDataUtils.isSending: " + ModifyDataUtils.isSending + " GeofenceUtils.isSending: " + GeofenceUtils.isSending + " DispatchStatusUtils.isSending: " + DispatchStatusUtils.isSending);
          if (AppUtils.getInstance().isAutoSendPendingData(mContext)) {
            if (!ModifyDataUtils.isSending) {
              ModifyDataUtils.getInstance().modifyData(mContext,null);
            }
            if (!GeofenceUtils.isSending) {
              GeofenceUtils.getInstance().uploadStatusToGps(mContext,null);
            }
            if (!DispatchStatusUtils.isSending) {
              DispatchStatusUtils.getInstance().sendDispatchStatus(mContext,null);
            }
          }
      }
  };

  public void setContext(Context context) {
    mContext = context;
  }
}
