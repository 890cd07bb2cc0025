/*
 * Carries either a storage-migration job or a loading-finish job as one Runnable, and kind decides
 * which static handler run() calls. Migration work sets InternalStorageMigrator.inProgress while
 * it runs, then posts a UiThreadTask with the outcome to the owner's UI thread. Loading work
 * closes the runner's dialog if it is showing, runs the optional UI callback and logs the elapsed
 * time.
 */
package com.renvorio.doforms.android.activities;

import android.app.ProgressDialog;
import android.util.Log;

import com.renvorio.doforms.android.utilities.ElapsedTimer;
import com.renvorio.doforms.android.utilities.InternalStorageMigrator;
import com.renvorio.doforms.android.utilities.LoadingTaskRunner;

import org.raltalor.collect.android.widgets.ActionRunnable;


/**
 * One Runnable for two kinds of background work, chosen by kind. run() casts each field to the
 * type that kind expects, so a mismatched field throws ClassCastException.
 */
public final class DeferredTask implements Runnable {

    public final Object owner;
    public final Object payload;
    public final Object callback;
    public final Object extra;
    /**
     * Any value other than 0 or 1 makes run() do nothing.
     */
    public final int kind; // 0 migration work, 1 loading work

    public DeferredTask(Object owner, Object payload, Object extra, Object callback, int kind)
    {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
        this.extra = extra;
        this.callback = callback;
    }

    /**
     * Constructor for loading work: the label goes to payload, the UI callback to callback and the
     * timer to extra, which matches the casts in run().
     */
    public DeferredTask(LoadingTaskRunner owner, String actionLabel, ActionRunnable onUiReady, ElapsedTimer loadingTimer)
    {
        this.kind = 1;
        this.owner = owner;
        this.payload = actionLabel;
        this.callback = onUiReady;
        this.extra = loadingTimer;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 1:
            {
                processLoadingWork((LoadingTaskRunner) owner,
                        (String) payload,
                        (ActionRunnable) callback,
                        (ElapsedTimer) extra);
                break;
            }
            case 0:
            {
                processMigrationWork((StartUpSignUpActivity) owner,
                        (InternalStorageMigrator) payload,
                        (ProgressDialog) extra,
                        (Runnable) callback);
                break;
            }
        }
    }

    private static void processMigrationWork(StartUpSignUpActivity owner, InternalStorageMigrator internalStorageMigrator, ProgressDialog migrationProgressDialog, Runnable runOnComplete) {
        Log.i(owner.logTag, "onCreate migrateToInternalStorage");
        boolean migrationSuccess = false;
        // The flag is cleared in finally, so a migration that throws still resets it; the
        // exception then propagates and no UI task is posted.
        InternalStorageMigrator.inProgress = true;

        try {
            migrationSuccess = internalStorageMigrator.migrateToInternalStorage();
        }
        finally {
            InternalStorageMigrator.inProgress = false;
        }
        // The result goes to UiThreadTask kind 0, which dismisses the dialog and then either
        // restarts the app or runs runOnComplete.
        owner.runOnUiThread(new UiThreadTask(owner, migrationProgressDialog, migrationSuccess, runOnComplete));
    }

    private static void processLoadingWork(LoadingTaskRunner loadingTaskRunner, String s, ActionRunnable onUiReady, ElapsedTimer loadingTimer) {
        if (loadingTaskRunner.loadingDialog.isShowing())
            loadingTaskRunner.loadingDialog.dismiss();

        android.device.StringHelpers.logDebug("runWithLoading UI task of ", s, "y");
        // A null callback is skipped, but loadingTimer must not be null.
        if (onUiReady != null)
            onUiReady.run();

        loadingTimer.logElapsed();
    }

}
