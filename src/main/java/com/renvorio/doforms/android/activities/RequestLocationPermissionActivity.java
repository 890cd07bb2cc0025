/*
 * Requests fine, coarse and foreground-service location from a transparent screen as soon as it
 * opens. If any of the three is held afterwards, it captures a location through AppUtils. It then
 * clears the AppUtils pending-request flag and closes.
 */
package com.renvorio.doforms.android.activities;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.AppUtils;

public class RequestLocationPermissionActivity extends Activity {
    public final String tag = this.getClass().getSimpleName();

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dummy_layout_transparent);
        requestPermissions(new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.FOREGROUND_SERVICE_LOCATION}, 456);
        Log.i(tag, "onCreate requestPermissions ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION FOREGROUND_SERVICE_LOCATION");
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i(tag, "onRequestPermissionsResult");
        if (requestCode == 456) {
            // Passes when at least one of the three permissions is held, not only when all are.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.FOREGROUND_SERVICE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                Log.i(tag, "onRequestPermissionsResult PERMISSION_GRANTED");
                try {
                    // A SecurityException from the location call is caught and printed, so the
                    // activity still reaches the flag reset and finish below.
                    AppUtils.instance.captureLocation2();
                } catch (SecurityException e) {
                    // User has not granted permission
                    e.printStackTrace();
                }
            } else {
                Log.i(tag, "onRequestPermissionsResult PERMISSION_DENIED");
            }
        }
        // Runs for every request code, so the flag is cleared and the screen closes even when the
        // result is not for 456.
        AppUtils.instance.permissionRequestPending = false;
        finish();
    }
}
