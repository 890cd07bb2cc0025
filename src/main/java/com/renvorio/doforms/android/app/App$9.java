package com.renvorio.doforms.android.app;

import paths.StoragePaths;

import android.os.Process;
import android.util.Log;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.LogcatWatcher;

/**
 * Starts the main logcat watcher, writing to "<app name>_logcat.log" in the log folder, and
 * records each step in logText.
 */
class App$9 implements Runnable {
    final App this$0;

    public App$9(App app) {
        this.this$0 = app;
    }

    @Override
    public void run() {
        App app = this.this$0;
        app.logText = android.device.a.k(new StringBuilder(), app.logText, "\nstartLogcat");
        String logcatOutFile = StoragePaths.logcatDir + this.this$0.getString(R.string.app_name) + "_logcat.log";
        org.raltalor.collect.android.utilities.FileUtils.ensureDirectory(StoragePaths.logcatDir);
        App app2 = this.this$0;
        app2.logText = android.device.a.l(new StringBuilder(), app2.logText, "\nstartLogcat outfile:", logcatOutFile);
        int myPid = Process.myPid();
        LogcatWatcher watcher = new LogcatWatcher();
        // Fields are set directly: not running yet, no filter, no extra options, and the current
        // process id.
        watcher.running = false;
        watcher.filter = null;
        watcher.outFile = logcatOutFile;
        watcher.extraOptions = "";
        watcher.pid = myPid;
        this.this$0.logcatWatcher = watcher;
        if (this.this$0.logcatWatcher != null) {
            Log.i("App", "startLogcat start writing logcat : PID:" + Process.myPid());
            App app3 = this.this$0;
            app3.logText += "\nstartLogcat  start writing logcat : PID:" + Process.myPid();
            // Unlike the action watcher, this one is started with the app as its argument.
            this.this$0.logcatWatcher.startLogcat(this.this$0);
        }
    }
}
