/*
 * When the network changes and is available, and GCMUtils reports that dispatch data still needs
 * downloading, downloads the dispatch data and starts a draft record check. Otherwise it only logs
 * both conditions.
 */
package com.renvorio.doforms.android.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.obvovan.ptouch.sdk.printdemo.SharedHelpers;
import com.renvorio.doforms.android.activities.NavBarStyleMainActivity;
import com.renvorio.doforms.android.utilities.GCMUtils;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.StringUtils;

public class NetworkChangeReceiver extends BroadcastReceiver {
	public static final String TAG = NetworkChangeReceiver.class.getSimpleName();

	@Override
	public void onReceive(final Context context, final Intent intent) {
		
		// Both conditions must hold, so a network change alone does not trigger a download.
		if (AppUtils.isNetworkAvailable(context) && GCMUtils.isNeededReDownload() ) {
				
		
		Log.i(TAG, "onReceive recall downloadDispatchData and check Draf record");

			GCMUtils.downloadDispatchData(context);

			NavBarStyleMainActivity.CheckDraftRecordTask checkDraftRecordTask = new NavBarStyleMainActivity.CheckDraftRecordTask(context);
			checkDraftRecordTask.execute();

			
		} else {
			// Logs the network state and the re-download flag, to show which condition failed.
			SharedHelpers.logDebugAppended(new StringBuilder("onReceive network:").append(AppUtils.isNetworkAvailable(context)).append(", dispatch failed:"),
					GCMUtils.isNeededReDownload(), TAG);
		
		}
	}


}
