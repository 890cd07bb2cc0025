package com.renvorio.doforms.android.listeners;

import java.util.ArrayList;

/** Result of sending geofence data (GeofenceSendTask, SendGeofenceDataTask). */
public interface GeofenceSendListener {
    void sendComplete(ArrayList<String> result);
}
