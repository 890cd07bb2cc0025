package com.renvorio.doforms.android.app;

import paths.StoragePaths;

import android.os.Process;
import android.util.Log;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.LogcatWatcher;

/**
 * Starts a second watcher that writes to "<app name>_action_logcat.log" in the log folder,
 * filtered with AppUtils.logcatFilter.
 */
class App$5 implements Runnable {
    final App this$0;

    public App$5(App app) {
        this.this$0 = app;
    }

    @Override
    public void run() {
        String logcatLog = StoragePaths.logcatDir + this.this$0.getString(R.string.app_name)
                + "_action_logcat.log";
        org.raltalor.collect.android.utilities.FileUtils.ensureDirectory(StoragePaths.logcatDir);
        this.this$0.actionLogcatWatcher = new LogcatWatcher(logcatLog, AppUtils.logcatFilter);
        if (this.this$0.actionLogcatWatcher != null) {
            Log.i("App", "onCreate start writing Northwind action logcat : PID:" + Process.myPid());
            // Started with null, unlike the main watcher, which is given the app.
            this.this$0.actionLogcatWatcher.startLogcat(null);
        }
    }
}
