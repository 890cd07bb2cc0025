/*
 * Points the GCM receiver, by class name, at the service that handles incoming messages.
 */
package com.renvorio.doforms.android.broadcastreceiver;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class MyGCMBroadcastReceiver extends GCMBroadcastReceiver {
	@Override
	public String getGCMIntentServiceClassName(Context context) {
		return "com.renvorio.doforms.android.services.GCMIntentService";
	}
}
