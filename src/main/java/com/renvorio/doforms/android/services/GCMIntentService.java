/*
 * Handles GCM callbacks. Incoming messages carrying a "reqID" extra request the dispatch status
 * result for that ID through AppUtils. Other messages download dispatch data, but only when a
 * mobile key is present. A successful registration stores the ID, calls getMobileKey and marks the
 * device registered on the server. An empty registration ID, or any error, leaves an empty stored
 * ID, and an empty registration also switches the "use_gcm" preference off.
 */
package com.renvorio.doforms.android.services;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.GCMUtils;
import com.renvorio.doforms.android.utilities.StringUtils;

public class GCMIntentService extends GCMBaseIntentService {
	private static final String TAG = "GCMIntentService";
    static final String UPDATE_STATUS_REQ_ID = "reqID";
	
    public GCMIntentService(){
        super("YOUR_GCM_SENDER_ID");
    }

	@Override
	protected void onMessage(Context context, Intent intent) {
		String mobileKey = GCMUtils.getMobileKey(context);
        Log.d(TAG, "onMessage:" + intent + " data:" + intent.getData() + " mobileKey:" + mobileKey);
        // The status-result check comes first, so a message with "reqID" is handled even when the
        // mobile key is empty.
        if(isUpdateStatusResult(intent)){
        	Bundle bundle = intent.getExtras();
            String id = bundle.getString(UPDATE_STATUS_REQ_ID);
        	AppUtils.getInstance().getDispatchStatusResult(id);
        } else if(!StringUtils.isNullOrEmpty(mobileKey)){
        	GCMUtils.downloadDispatchData(context);
        }
	}
	
	 /**
	  * Tests only that the key exists, so an extra present with a null value still counts and
	  * reaches getString as null.
	  */
	 private boolean isUpdateStatusResult(Intent intent){
		 if (intent != null) {
             Bundle bundle = intent.getExtras();
             if (bundle != null) {
                 if(bundle.containsKey(UPDATE_STATUS_REQ_ID)){
		             return true;
		         }
             }
		 }
		 return false;
	}

	@Override
	protected void onError(Context context, String errorId) {
		Log.d(TAG, "onError:" + errorId);
		GCMUtils.setRegistrationId("");
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.d(TAG, "onRegistered : " + registrationId);
		GCMUtils.setRegistrationId(registrationId);

        // This check runs after the ID is stored, so an empty ID is still saved before "use_gcm"
        // is turned off and the device is not marked registered.
        if(StringUtils.isNullOrEmpty(registrationId)){
            Log.w(TAG, "Registered unsuccessful!");
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            boolean isEnable = settings.getBoolean("use_gcm", false);
            // Writes only when the flag is currently on, so no commit happens when it is already
            // off.
            if(isEnable == true){
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("use_gcm", false);
                editor.commit();
            }
            return;
        }

		GCMUtils.getMobileKey(context);
		GCMRegistrar.setRegisteredOnServer(this, true);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.d(TAG, "onUnregistered:" + registrationId);
	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
		Log.d(TAG, "onDeletedMessages:" + total);
	}

}
