/*
 * Runs on the UI thread to finish one of two background jobs, chosen by kind. After migration it
 * dismisses the progress dialog, then either restarts the app through an alarm or runs the
 * completion callback, and clears StartUpSignUpActivity.migrating. After a test-account lookup it
 * applies branding and, when not branded, custom layout settings from the JSON, then posts a
 * UiActionRunnable of kind 4 back to the host.
 */
package com.renvorio.doforms.android.activities;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.renvorio.doforms.android.utilities.UiActionRunnable;

import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;

import org.json.JSONObject;

public final class UiThreadTask implements Runnable {

    /**
     * Holds the progress dialog for kind 0 and the context for kind 1; run() casts it back to the
     * matching type.
     */
    public final Object resource;
    public final Object extra;
    public final DoFormsBaseActivity host;
    /**
     * Kind 0 uses it as migration success, kind 1 as withBranding.
     */
    public final boolean restart;
    public final int kind; //0 migration, 1 test account settings

    public UiThreadTask(StartUpSignUpActivity host, ProgressDialog progressDialog, boolean migrationSuccess, Runnable runOnComplete) {
        this.kind = 0;
        this.host = host;
        this.resource = progressDialog;
        this.restart = migrationSuccess;
        this.extra = runOnComplete;
    }

    public UiThreadTask(TestAccountActivity host, Context context, JSONObject jsonResult, boolean restart) {
        this.kind = 1;
        this.host = host;
        this.resource = context;
        this.extra = jsonResult;
        this.restart = restart;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 1:
                {
                    updateSettings((TestAccountActivity) this.host,
                            (Context) this.resource,
                            (JSONObject) this.extra,
                            this.restart);
                }break;

            case 0:
                {
                    bootUpAfterMigration((StartUpSignUpActivity) this.host,
                            (ProgressDialog) this.resource,
                            this.restart,
                            (Runnable) this.extra);
                }break;
        }
    }

    private static void bootUpAfterMigration(StartUpSignUpActivity host, ProgressDialog progressDialog, boolean migrationSuccess, Runnable runOnComplete)
    {
        Log.i(host.logTag, "onCreate runOnUiThread");
        progressDialog.dismiss();
        // Success restarts the app; failure continues start-up through runOnComplete.
        if (migrationSuccess)
            restartdoForms(host);
        else
            runOnComplete.run();
        // Cleared on both paths once the UI step has run.
        StartUpSignUpActivity.migrating = false;
    }

    // Schedules the launch activity to start again and then exits the app.
    private static void restartdoForms(Activity activity) {
        Log.i("CommonUtils", "restartdoForms");
        try {
            Intent launchIntentForPackage = activity.getPackageManager()
                    .getLaunchIntentForPackage(activity.getPackageName());
            // With no launch intent nothing is scheduled and the app does not exit.
            if (launchIntentForPackage != null) {
                launchIntentForPackage.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The alarm fires 1 ms after now on the wall-clock RTC, so the launch activity
                // starts again after the app exits.
                PendingIntent pendingIntent = PendingIntent.getActivity(activity, 223344,
                        launchIntentForPackage, PendingIntent.FLAG_IMMUTABLE);
                ((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE))
                        .set(AlarmManager.RTC, System.currentTimeMillis() + 1L, pendingIntent);
                AppUtils.exitApp();
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void updateSettings(TestAccountActivity host, Context context, JSONObject clusterSettings, boolean withBranding) {
        try {
            AppUtils.instance.updateBrandingOptions(context, clusterSettings);
            Log.i("TestAccountActivity", "applyTestAccountResult updateBrandingOptions");
            // Branding is always updated; custom layout items are updated only when withBranding
            // is false.
            if (!withBranding) {
                CustomLayoutUtils.INSTANCE.applyJsonSettings(context);
                Log.i("TestAccountActivity", "applyTestAccountResult updateCustomLayoutItems");
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        // This is posted even when applying the settings throws, because the catch above swallows
        // the exception.
        host.runOnUiThread(new UiActionRunnable(host, 4));
    }
}
