/*
 * Handles the outcome of requesting an integrity token for App. On success, the token, the device
 * phone number and an empty third argument go to an IntegrityVerifyTask whose callback is
 * App$10$1. On failure, the app is closed after one second unless the error is an
 * IntegrityServiceException with code -8, which is only logged.
 */
package com.renvorio.doforms.android.app;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.renvorio.doforms.android.tasks.IntegrityVerifyTask;
import com.renvorio.doforms.android.utilities.ActivityTracker;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.IntegrityChecker;
import com.google.android.play.core.integrity.IntegrityServiceException;

class App$10 implements IntegrityChecker.IntegrityCallback {
    final App this$0;

    public App$10(App app) {
        this$0 = app;
    }

    @Override
    public void onFailure(Exception e) {
        Log.i("App", "checkIntegrity: onFailure " + e.getMessage());

        // Code -8 is logged and the app keeps running; any other failure, including exceptions of
        // other types, schedules finishApp.
        if (e instanceof IntegrityServiceException && ((IntegrityServiceException) e).getErrorCode() == -8) {
            Log.i("App", "checkIntegrity IntegrityServiceException");
        } else {
            Handler handler_t = new Handler(Looper.getMainLooper());
            handler_t.postDelayed(App$10::runCleanupAfterFailure, 1000);
        }
    }

    static void runCleanupAfterFailure() {
        ActivityTracker.instance.finishApp();
    }

    @Override
    public void onSuccess(String token) {
        Log.i("App", "checkIntegrity onSuccess: integrityToken received");
        try {
            // If building or starting the task throws, the exception is printed and swallowed, so
            // no verdict is stored and no close is scheduled.
            new IntegrityVerifyTask(this$0, new App$10$1(this)).execute(
                    token,
                    AppUtils.getPhoneNumber(this$0),
                    ""
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
