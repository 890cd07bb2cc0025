/*
 * Starts location tracking when the receiver fires. This happens only when active flag 3 is set
 * and GPS tracking is on. The TrackingService intent is marked as a tracking event and carries
 * this receiver's tag. On Android Q or later, it is started as a foreground service only if
 * background location is granted. On earlier versions it is started as a plain service if fine or
 * coarse location is granted.
 */
package com.renvorio.doforms.android.broadcastreceiver;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.renvorio.doforms.android.activities.StartUpSignUpActivity;
import com.renvorio.doforms.android.services.TrackingService;
import com.renvorio.doforms.android.utilities.AppUtils;

import app.config.DataCenterConfig;

public class OnBootReceiver extends BroadcastReceiver {
    private static final String TAG = OnBootReceiver.class.getSimpleName();

    @SuppressLint("NewApi")
    @Override
    public void onReceive(Context context, Intent intent) {

        boolean _permitted = false;

        // With flag 3 off, tracking stays off and the method does nothing.
        if (DataCenterConfig.activeFlags[3]) {
        	
            _permitted = AppUtils.isGPSTrackingOn(context);

        }

        Log.d(TAG, "onReceive - trackingReady:" + _permitted  + " intent:" + intent);

        if (_permitted) {

            Intent i = new Intent(context, TrackingService.class);

            i.putExtra("com.renvorio.doforms.android.services.trackingevent", true);

            i.putExtra("action_from", TAG);

            // From Q onward, starting requires background location permission.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                int result0 = ContextCompat.checkSelfPermission(context,
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION);

                if (PackageManager.PERMISSION_GRANTED == result0) {
                    Log.i(TAG, "onReceive PERMISSION_GRANTED startForegroundService");

                    context.startForegroundService(i);

                }
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    Intent broadcastIntent = new Intent(context, StartUpSignUpActivity.class);
                    broadcastIntent.setAction(Intent.ACTION_BOOT_COMPLETED);
                    broadcastIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(broadcastIntent);
                }

            } else {
                // Before Q, either fine or coarse permission is enough.
                int result0 = ContextCompat.checkSelfPermission(context,
                        Manifest.permission.ACCESS_FINE_LOCATION);
                int result1 = ContextCompat.checkSelfPermission(context,
                        Manifest.permission.ACCESS_COARSE_LOCATION);

                if (PackageManager.PERMISSION_GRANTED == result0 || PackageManager.PERMISSION_GRANTED == result1) {

                    Log.i(TAG, "onReceive PERMISSION_GRANTED startService");

                    context.startService(i);

                }
            }

        }
    }
}
