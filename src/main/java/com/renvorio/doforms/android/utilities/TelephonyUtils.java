/*
 * Singleton wrapper around the system telephony service that answers four questions: whether the
 * mobile network type is beyond GPRS, whether it is exactly GPRS, what the line's phone number is,
 * and whether a SIM is ready. The two network-type checks return false without the phone-state
 * permission, and the number lookup returns null on any exception.
 */
package com.renvorio.doforms.android.utilities;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

public class TelephonyUtils {
  
  private static final String TAG = TelephonyUtils.class.getSimpleName();
  
  private static TelephonyUtils instance = new TelephonyUtils();

  private TelephonyUtils() {}

  public static TelephonyUtils getInstance() {
    return instance;
  }

  public boolean is3GReady(Context context) {
    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
            != PackageManager.PERMISSION_GRANTED) {
      return false;
    }
    TelephonyManager mTelephonyManager = (TelephonyManager) context
      .getSystemService(Context.TELEPHONY_SERVICE);
    int mType = mTelephonyManager.getNetworkType();
    
    // A numeric comparison of the type constants: unknown (0) and GPRS give false, while EDGE and
    // every larger constant give true.
    return (mType > TelephonyManager.NETWORK_TYPE_GPRS);
  }
  
  public boolean isGPRSReady(Context context) {
    boolean isGPRSReady = false;

    boolean permissionGranted = (ActivityCompat
            .checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED);

    Log.i(TAG, "isGPRSReady context: " + context.getClass().getSimpleName() +
            ", isPermGranted:" + permissionGranted);
    if (permissionGranted) {
      TelephonyManager mTelephonyManager
              = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
      int mType = mTelephonyManager.getNetworkType();

      // Only the exact GPRS type counts; unknown and every other type give false.
      if (mType == TelephonyManager.NETWORK_TYPE_GPRS)
        isGPRSReady = true;
    }

    return isGPRSReady;
  } 
  
  public String getPhoneNumber(Context context) {
	    // getLine1Number can throw when the caller lacks the needed permission; the exception is
	    // printed and null returned, the same result as when no number is known.
	    try {
			TelephonyManager tMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			if (tMgr.getLine1Number() != null) {
				return tMgr.getLine1Number().toString();
			} else {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	    
	    return null;
	  
  }

  public boolean isTelephonyEnabled(Context context) {
    TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(
            Context.TELEPHONY_SERVICE));
    // A missing telephony service or any SIM state other than ready gives false.
    if (telephonyManager != null && telephonyManager.getSimState()== TelephonyManager.SIM_STATE_READY){
      return true;
    }
    return false;
  }
}
