package com.renvorio.doforms.android.app;

import paths.StoragePaths;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.renvorio.doforms.android.activities.StartUpSignUpActivity;
import com.renvorio.doforms.android.services.SendPendingDataService;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.StringUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Process-wide crash handler. It logs the throwable to logcat and appends it to error.txt, then
 * decides whether to pass it on to the handler that was installed before this one.
 */
class App$1 implements Thread.UncaughtExceptionHandler {
    final App this$0;
    /**
     * The previous default handler. The final branch calls it, and the inline comment there marks
     * that call as the one that kills the app.
     */
    final Thread.UncaughtExceptionHandler val$defaultHandler;

    public App$1(App app, Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {
        this.this$0 = app;
        this.val$defaultHandler = uncaughtExceptionHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        try {
            // Prepend an element carrying the app's version code to the stack trace
            try {
                StackTraceElement[] trace = e.getStackTrace();
                // One extra slot, so the version element goes first and the original frames follow
                // in their original order.
                StackTraceElement[] traceElements = new StackTraceElement[trace.length + 1];
                String reportTag = AppUtils.getReportTag(this$0.getApplicationContext());
                String versionTag = AppUtils.getVersionName(this$0.getApplicationContext());
                PackageManager packageManager = this$0.getApplicationContext().getPackageManager();
                String packageName = this$0.getApplicationContext().getPackageName();
                int version = packageManager.getPackageInfo(packageName, 0).versionCode;
                traceElements[0] = new StackTraceElement(reportTag, versionTag, "versioncode", version);
                System.arraycopy(trace, 0, traceElements, 1, trace.length);
                e.setStackTrace(traceElements);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            e.printStackTrace();
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            File file = new File(StoragePaths.logcatDir + "error.txt");
            Log.e("error", "cause: " + e.getCause() + ", message: " + sw.toString());
            // Opened in append mode, so each crash adds to error.txt instead of replacing earlier
            // entries.
            BufferedWriter bW = new BufferedWriter(new FileWriter(file, true));
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy HH:mm:ss");
            bW.write("Date: " + sdf.format(new Date().getTime())
                    + ", Version Acme: "
                    + this$0.getPackageManager().getPackageInfo(
                    this$0.getPackageName(),
                    0).versionName + ", Version OS: "
                    + Build.VERSION.RELEASE);
            bW.newLine();
            bW.write(sw.toString());
            bW.newLine();
            bW.flush();
            bW.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // The cause may be missing
            String causeText = e.getCause() != null ? e.getCause().toString() : "";
            // These checks are in finally, so they run even when building the trace or writing
            // error.txt failed. This branch restarts the startup screen and never calls the
            // previous handler.
            if (causeText.contains("java.lang.IllegalStateException: Not allowed" +
                    " to start service Intent")) {
                Log.i("App", "uncaughtException NOT USE SYSTEM DEFAULT HANDLER due to RuntimeException class:"
                        + e.getClass());
                Intent startupIntent = new Intent(this$0, StartUpSignUpActivity.class);
                startupIntent.setAction(Intent.ACTION_BOOT_COMPLETED);
                startupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this$0.startActivity(startupIntent);
            } else if (causeText.contains("ForegroundServiceStartNotAllowedException")) {
                Log.i("App", "uncaughtException ForegroundServiceStartNotAllowedException");
                AppUtils.instance.resetForegroundState(this$0);

                App.recordCrash(this$0, "desc: " + (e.getCause() != null ? e.getCause().toString() : e.getMessage()));
                try {
                    // The previous handler is not called here either. The thread just waits 5
                    // seconds before the handler returns.
                    Thread.sleep(5000);
                } catch (InterruptedException e_t) {
                    e_t.printStackTrace();
                }
            } else {
                App.recordCrash(this$0, "desc: " + (e.getCause() != null ? e.getCause().toString() : e.getMessage()));
                // Cleared before the previous handler gets the crash.
                SendPendingDataService.isSendingPendingRecords = false;
                String crashedId = AppUtils.instance.getCrashedRecordId(this$0);
                // The previous handler runs only when no crashed id is stored. Otherwise the crash
                // is only logged.
                if (StringUtils.isNullOrEmpty(crashedId)) {
                    this.val$defaultHandler.uncaughtException(thread, e);//Kill the app
                } else {
                    android.device.a.v("uncaughtException NOT USE SYSTEM DEFAULT HANDLER du" +
                            "e to crashed id:", crashedId, "App");
                }
            }
            // Runs after every branch; in the last branch it runs only once the previous handler
            // has returned.
            AppUtils.instance.flushLogs();
        }
    }
}
