/*
 * Opens a form entry screen from a link in two passes chosen by mode. Mode 0 creates a mode-1 copy
 * of itself. It runs that copy at once if no form entry activity is tracked; otherwise it finishes
 * the running one and posts the copy on the main looper one second later. The mode-1 pass gives up
 * if a form entry activity is still found. Otherwise it starts the given intent, behind a new
 * StartUpSignUpActivity task when none is alive, then stores the project and form as defaults in
 * the "FirstStartPress" preferences and clears the first-start flag.
 */
package com.renvorio.doforms.android.activities;

import android.app.Activity;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.renvorio.doforms.android.utilities.ActivityTracker;
import com.renvorio.doforms.android.utilities.AppUtils;

import org.raltalor.collect.android.activities.FormEntryActivity;

public final class OpenFormRunnable implements Runnable {

    private static final String TAG = "DummyFormEntryHSActivity";

    public final DummyFormEntryHSActivity activity;

    public final Intent intent;

    public final String projectName;

    public final String formName;

    public final int mode;

    public void run() {
        // Mode 0 closes a running form first, any other mode opens the form
        switch (mode) {
        case 0: {
        // The copy keeps the same arguments but uses mode 1, so its run goes to the default branch
        // and cannot loop back here.
        final OpenFormRunnable runner = new OpenFormRunnable(activity, intent, projectName, formName, 1);

        FormEntryActivity feha = ActivityTracker.instance.findFormEntryHSActivity();
        if (feha == null) {
            runner.run();
        } else {
            Log.i(TAG, "openFormFromLink finish activity");
            feha.finish(); // Stop the running form entry screen
            final Handler handler = new Handler(Looper.getMainLooper());
            // If the old screen is still tracked after 1,000 ms, the check in the mode-1 pass
            // returns early and the form is not opened.
            handler.postDelayed(runner, 1000); // open the form once it has closed
        }

        break;
        }
        default: try {
            Log.i(TAG, "openFormFromLink startTask");

            // block open form from link when FormEntryActivity is running
            if (ActivityTracker.instance.findFormEntryHSActivity() != null) {
                return;
            }

            // replace exists stack activities
            Activity startupActivity = ActivityTracker.instance.findActivity(StartUpSignUpActivity.class);
            // With no StartUpSignUpActivity alive, the task is cleared and rebuilt with that
            // activity under the form, so Back from the form lands on it.
            if (startupActivity == null) {
                Intent parentIntent = new Intent(activity, StartUpSignUpActivity.class);
                parentIntent.setAction(Intent.ACTION_MAIN);
                parentIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                parentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                parentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(activity);
                stackBuilder.addNextIntent(parentIntent);
                stackBuilder.addNextIntent(intent);
                stackBuilder.startActivities();

                Log.i(TAG, "openFormFromLink startTask startActivities");
            } else {
                Log.i(TAG, "openFormFromLink startTask startActivity");
                activity.startActivity(intent);
            }

            // Any other mode reaches this point only after the form's intent has been started.
            final SharedPreferences appInfoPreferences = activity.getSharedPreferences("FirstStartPress", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = appInfoPreferences.edit();
            editor.putBoolean("firststart", false);
            editor.putString("defaultproject", projectName);
            editor.putString("defaultform", formName);
            editor.apply();
            // Keeps the in-memory first-start flag in step with the stored preference.
            AppUtils.instance.firstStart = false;
        } catch (Exception error) {
            // Any failure while starting the activity or saving the preferences is logged and not
            // rethrown.
            Log.e(TAG, "openFormFromLink startTask startActivity error", error);
        }
        return;
        }
    }

    public OpenFormRunnable(final DummyFormEntryHSActivity activity, final Intent intent, final String projectName, final String formName, final int mode) {
        this.mode = mode;
        this.activity = activity;
        this.intent = intent;
        this.projectName = projectName;
        this.formName = formName;
    }
}
