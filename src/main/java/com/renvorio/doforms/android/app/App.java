package com.renvorio.doforms.android.app;

import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.StartUpSignUpActivity;
import com.renvorio.doforms.android.activities.ZebraActivity;
import app.config.DataCenterConfig;
import com.renvorio.doforms.android.services.DispatchDataService;
import com.renvorio.doforms.android.services.GeofenceMonitorService;
import com.renvorio.doforms.android.services.SendPendingDataService;
import com.renvorio.doforms.android.services.TrackingService;
import com.renvorio.doforms.android.utilities.ActivityTracker;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.CsvHelper;
import com.renvorio.doforms.android.utilities.DispatchStatusSender;
import com.renvorio.doforms.android.utilities.KeyStoreCrypto;
import com.renvorio.doforms.android.utilities.IntegrityChecker;
import com.renvorio.doforms.android.utilities.GCMUtils;
import com.renvorio.doforms.android.utilities.LogcatWatcher;
import com.renvorio.doforms.android.utilities.SendStatusToGps;
import com.renvorio.doforms.android.utilities.StringUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import paths.StoragePaths;

/**
 * The Application: sets up storage paths, the crash handler, the logcat watchers, the exit-info
 * (ANR) report, the main-thread watchdog, the integrity check and the background services.
 */
public class App extends Application {

    private static final String TAG = "App";

    public static App instance;

    /** Start-up steps, written to the restore log (WriteRestoreLogRunnable). */
    public String logText = "";
    public LogcatWatcher logcatWatcher;
    public LogcatWatcher actionLogcatWatcher;
    public Runnable startGeofenceServiceRunnable;
    public Intent geofenceServiceIntent;
    /** Name of the DataWedge profile copied on Zebra devices. */
    public String dataWedgeProfile;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService background = Executors.newSingleThreadExecutor();
    private boolean initializedAfterPermissions;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // AppUtils' helpers called without a context read this one.
        AppUtils.setGlobalContext(this);
        // the stored account and the GPS files are encrypted with the install's key store key
        KeyStoreCrypto.appContext = this;
        KeyStoreCrypto.assetContext = this;
        KeyStoreCrypto.instance = new KeyStoreCrypto(this);
        // Keeps the open screens, so finishApp (integrity failure, exit) can close them.
        ActivityTracker.register(this);
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this, Thread.getDefaultUncaughtExceptionHandler()));
        StoragePaths.init(this);
        logText = "onCreate PID:" + Process.myPid() + " appPath:" + StoragePaths.appPath;
        Log.i(TAG, logText);

        geofenceServiceIntent = new Intent(this, GeofenceMonitorService.class);
        startGeofenceServiceRunnable = new AppStartupRunnable(this, 1);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new AppLifecycleObserver(this));

        Thread exitInfo = new Thread(new AppStartupRunnable(this, 0), "ExitInfoReport");
        exitInfo.setDaemon(true);
        exitInfo.start();
        new MainThreadWatchdog(handler).start();

        if (hasPermission("android.permission.WRITE_EXTERNAL_STORAGE")) {
            initAfterPermissions();
        }
        checkIntegrity();
    }

    /** Asks Play Integrity for a token; App$10 sends it for verification or closes the app. */
    private void checkIntegrity() {
        Log.i(TAG, "checkIntegrity");
        try {
            new IntegrityChecker(this, GCMUtils.getProjectNumber(this)).performStandardCheck(new App$10(this));
        } catch (Exception e) {
            new App$10(this).onFailure(e);
        }
    }

    public boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Work that needs the storage permission: logcat watchers and the restore log. Runs once. */
    public void initAfterPermissions() {
        if (initializedAfterPermissions) {
            return;
        }
        initializedAfterPermissions = true;
        logText += "\ninitAfterPermissions";
        background.execute(new WriteRestoreLogRunnable(this));
        startDaemon(new StartLogcatRunnable(this), "Logcat-Thread");
        if (AppUtils.logcatFilter != null) {
            startDaemon(new StartActionLogcatRunnable(this), "ActionLogcat-Thread");
        }
    }

    /**
     * Re-sends what earlier runs left pending (status to GPS, dispatch statuses, modified data)
     * and starts the tracking, dispatch and pending-send services as the settings allow.
     */
    public void startBackgroundServices() {
        Log.i(TAG, "startBackgroundServices");
        background.execute(new UploadStatusToGpsRunnable(this));
        background.execute(new SendDispatchStatusRunnable(this));
        background.execute(new ModifyDataRunnable(this));
        try {
            Intent trackingIntent = new Intent(this, TrackingService.class);
            if (DataCenterConfig.activeFlags[3]) {
                startService(trackingIntent);
            } else {
                stopService(trackingIntent);
            }
            Intent dispatchIntent = new Intent(this, DispatchDataService.class);
            if (DataCenterConfig.isGcmAllowed(this)) {
                startService(dispatchIntent);
            } else {
                stopService(dispatchIntent);
            }
            Intent pendingIntent = new Intent(this, SendPendingDataService.class);
            if (!PreferenceManager.getDefaultSharedPreferences(this)
                    .getString("guaranteed_delivery_retry_interval", "2").equals("0")) {
                startService(pendingIntent);
            } else {
                stopService(pendingIntent);
            }
        } catch (IllegalStateException e) {
            // a background start is refused while the app is not in the foreground
            Log.e(TAG, "startBackgroundServices " + e);
        }
    }

    /** On Zebra devices, copies the DataWedge profile two seconds later (CopyDataWedgeProfileRunnable). */
    public void initZebraSupport() {
        if (ZebraActivity.isZebraDevice(this)) {
            dataWedgeProfile = getString(com.renvorio.doforms.android.R.string.app_name);
            handler.postDelayed(new CopyDataWedgeProfileRunnable(this), 2000);
        }
    }

    /** Restarts the geofence service so that it reloads the geofences. */
    public void refreshGeofences() {
        stopService(geofenceServiceIntent);
        if (startGeofenceServiceRunnable != null) {
            startGeofenceServiceRunnable.run();
        }
    }

    private static void startDaemon(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        thread.start();
    }

    /** Adds a crash description to the start log. */
    static void recordCrash(App app, String desc) {
        writeLog("crash pid:" + Process.myPid() + " " + desc);
    }

    /** Appends one dated line to the start log. */
    static synchronized void writeLog(String line) {
        if (StoragePaths.startLogPath == null) {
            return;
        }
        try {
            File file = new File(StoragePaths.startLogPath);
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            BufferedWriter writer = new BufferedWriter(new FileWriter(file, true));
            writer.write(new SimpleDateFormat("MM/dd/yy HH:mm:ss", Locale.US).format(new Date()) + " " + line);
            writer.newLine();
            writer.close();
        } catch (Exception e) {
            Log.e(TAG, "writeLog " + e);
        }
    }

    /** Saves the trace of an ANR exit into the logcat folder. */
    static void reportAnr(ApplicationExitInfo info) {
        try (InputStream in = info.getTraceInputStream()) {
            if (in == null) {
                return;
            }
            File dir = new File(StoragePaths.logcatDir);
            dir.mkdirs();
            File out = new File(dir, "anr_" + info.getTimestamp() + ".txt");
            try (OutputStream os = new FileOutputStream(out)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    os.write(buffer, 0, n);
                }
            }
            writeLog("ANR trace saved: " + out.getAbsolutePath());
        } catch (Exception e) {
            Log.e(TAG, "reportAnr " + e);
        }
    }

    /**
     * Posts a tick to the main thread every few seconds and logs when the main thread has not run
     * it in time. While it runs, LoadingExecutor/LoadingTaskRunner do long work off the main thread.
     */
    public static class MainThreadWatchdog extends Thread {
        private static final long INTERVAL_MS = 5000;
        private final Handler mainHandler;
        private volatile boolean ticked;

        public MainThreadWatchdog(Handler mainHandler) {
            super("MainThreadWatchdog");
            this.mainHandler = mainHandler;
            setDaemon(true);
        }

        @Override
        public void run() {
            while (!isInterrupted()) {
                ticked = false;
                mainHandler.post(() -> ticked = true);
                try {
                    Thread.sleep(INTERVAL_MS);
                } catch (InterruptedException e) {
                    return;
                }
                if (!ticked) {
                    Log.w(TAG, "main thread blocked for " + INTERVAL_MS + " ms");
                    writeLog("main thread blocked for " + INTERVAL_MS + " ms");
                }
            }
        }
    }

    /**
     * Process-wide crash handler. It logs the throwable to logcat and appends it to error.txt, then
     * decides whether to pass it on to the handler that was installed before this one.
     */
    static class CrashHandler implements Thread.UncaughtExceptionHandler {
        final App app;
        /**
         * The previous default handler. The final branch calls it, and the inline comment there marks
         * that call as the one that kills the app.
         */
        final Thread.UncaughtExceptionHandler defaultHandler;

        public CrashHandler(App app, Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {
            this.app = app;
            this.defaultHandler = uncaughtExceptionHandler;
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
                    String reportTag = AppUtils.getReportTag(app.getApplicationContext());
                    String versionTag = AppUtils.getVersionName(app.getApplicationContext());
                    PackageManager packageManager = app.getApplicationContext().getPackageManager();
                    String packageName = app.getApplicationContext().getPackageName();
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
                        + app.getPackageManager().getPackageInfo(
                        app.getPackageName(),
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
                    Intent startupIntent = new Intent(app, StartUpSignUpActivity.class);
                    startupIntent.setAction(Intent.ACTION_BOOT_COMPLETED);
                    startupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    app.startActivity(startupIntent);
                } else if (causeText.contains("ForegroundServiceStartNotAllowedException")) {
                    Log.i("App", "uncaughtException ForegroundServiceStartNotAllowedException");
                    AppUtils.instance.resetForegroundState(app);

                    App.recordCrash(app, "desc: " + (e.getCause() != null ? e.getCause().toString() : e.getMessage()));
                    try {
                        // The previous handler is not called here either. The thread just waits 5
                        // seconds before the handler returns.
                        Thread.sleep(5000);
                    } catch (InterruptedException e_t) {
                        e_t.printStackTrace();
                    }
                } else {
                    App.recordCrash(app, "desc: " + (e.getCause() != null ? e.getCause().toString() : e.getMessage()));
                    // Cleared before the previous handler gets the crash.
                    SendPendingDataService.isSendingPendingRecords = false;
                    String crashedId = AppUtils.instance.getCrashedRecordId(app);
                    // The previous handler runs only when no crashed id is stored. Otherwise the crash
                    // is only logged.
                    if (StringUtils.isNullOrEmpty(crashedId)) {
                        this.defaultHandler.uncaughtException(thread, e);//Kill the app
                    } else {
                        android.device.StringHelpers.logDebug("uncaughtException NOT USE SYSTEM DEFAULT HANDLER du" +
                                "e to crashed id:", crashedId, "App");
                    }
                }
                // Runs after every branch; in the last branch it runs only once the previous handler
                // has returned.
                AppUtils.instance.flushLogs();
            }
        }
    }

    /**
     * Uploads status to GPS for the app, passing null as the second argument.
     */
    static class UploadStatusToGpsRunnable implements Runnable {
        final App app;

        public UploadStatusToGpsRunnable(App app) {
            this.app = app;
        }

        @Override
        public void run() {
            SendStatusToGps.instance.uploadStatusToGps(this.app, null);
        }
    }

    /**
     * Sends the dispatch status for the app, passing null as the second argument.
     */
    static class SendDispatchStatusRunnable implements Runnable {
        final App app;

        public SendDispatchStatusRunnable(App app) {
            this.app = app;
        }

        @Override
        public void run() {
            DispatchStatusSender.INSTANCE.sendDispatchStatus(this.app, null);
        }
    }

    /**
     * Runs CsvHelper modifyData for the app, passing null as the second argument.
     */
    static class ModifyDataRunnable implements Runnable {
        final App app;

        public ModifyDataRunnable(App app) {
            this.app = app;
        }

        @Override
        public void run() {
            CsvHelper.instance.modifyData(this.app, null);
        }
    }

    /**
     * Starts a second watcher that writes to "<app name>_action_logcat.log" in the log folder,
     * filtered with AppUtils.logcatFilter.
     */
    static class StartActionLogcatRunnable implements Runnable {
        final App app;

        public StartActionLogcatRunnable(App app) {
            this.app = app;
        }

        @Override
        public void run() {
            String logcatLog = StoragePaths.logcatDir + this.app.getString(R.string.app_name)
                    + "_action_logcat.log";
            org.raltalor.collect.android.utilities.FileUtils.ensureDirectory(StoragePaths.logcatDir);
            this.app.actionLogcatWatcher = new LogcatWatcher(logcatLog, AppUtils.logcatFilter);
            if (this.app.actionLogcatWatcher != null) {
                Log.i("App", "onCreate start writing Northwind action logcat : PID:" + Process.myPid());
                // Started with null, unlike the main watcher, which is given the app.
                this.app.actionLogcatWatcher.startLogcat(null);
            }
        }
    }

    /**
     * Appends a restore-log entry. It holds the date, app and OS versions, process id, device id,
     * manufacturer, brand, model and then logText.
     */
    static class WriteRestoreLogRunnable implements Runnable {
        final App app;

        public WriteRestoreLogRunnable(App app) {
            this.app = app;
        }

        @Override
        public void run() {
            try {
                Log.i("App", "writeRestoreLog");
                AppUtils.instance.elapsedTimer.start("writeRestoreLog");
                if (!org.raltalor.collect.android.utilities.FileUtils.isExternalStorageMounted()) {
                    // Returns without writing anything, and this also skips the perfTimer.end() call
                    // at the bottom.
                    return;
                }
                String restoreLogUpdatedPath = StoragePaths.startLogPath;
                BufferedWriter bW;
                File f = new File(restoreLogUpdatedPath);
                // Roll the log over to a timestamped backup once it exceeds 1 MB
                if (f.exists() && f.length() > 1048576L) {
                    String newName1 = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(Calendar.getInstance().getTime());
                    String newName2 = restoreLogUpdatedPath.substring(0, restoreLogUpdatedPath.lastIndexOf(46));
                    // The return value is ignored. If the rename fails, the entry below is appended to
                    // the oversized file.
                    f.renameTo(new File(newName2 + "_" + newName1 + ".bak"));
                    Log.i("App", "writeRestoreLog re-create startlog due to size over limit");
                    // After a successful rename nothing is left at this path, so this starts a new,
                    // empty log under the original name.
                    bW = new BufferedWriter(new FileWriter(f, true));
                } else {
                    bW = new BufferedWriter(new FileWriter(f, true));
                }
                SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy HH:mm:ss");
                bW.newLine();
                bW.write("writeRestoreLog Date: " + sdf.format(new Date().getTime())
                        + ", Version Acme: "
                        + this.app.getPackageManager().getPackageInfo(
                        this.app.getPackageName(),
                        0).versionName + ", Version OS: "
                        + Build.VERSION.RELEASE + ", ID: " + Process.myPid() + "\nDeviceId:" + AppUtils.getDeviceID(this.app) + "\nMANUFACTURER:" + Build.MANUFACTURER + "\nBRAND:" + Build.BRAND + "\nMODEL:" + Build.MODEL);
                // Written straight after the header; no separator is added here.
                bW.write(this.app.logText);
                bW.newLine();
                bW.flush();
                bW.close();
            } catch (Exception e) {
                // Any failure here, including the package lookup, is only printed, and the timer is
                // still ended below.
                e.printStackTrace();
            }
            AppUtils.instance.elapsedTimer.end();
        }
    }

    /**
     * Copies the app's dataWedgeProfile into DataWedge when run; it reads no other input.
     */
    static class CopyDataWedgeProfileRunnable implements Runnable {
        final App app;

        public CopyDataWedgeProfileRunnable(App app) {
            this.app = app;
        }

        @Override
        public void run() {
            Log.d("App", "copyProfileToDataWedge delay 2000s ");
            ZebraActivity.copyProfileToDataWedge(this.app, this.app.dataWedgeProfile);
        }
    }

    /**
     * Starts the main logcat watcher, writing to "<app name>_logcat.log" in the log folder, and
     * records each step in logText.
     */
    static class StartLogcatRunnable implements Runnable {
        final App app;

        public StartLogcatRunnable(App app) {
            this.app = app;
        }

        @Override
        public void run() {
            App app = this.app;
            app.logText = android.device.StringHelpers.appendToString(new StringBuilder(), app.logText, "\nstartLogcat");
            String logcatOutFile = StoragePaths.logcatDir + this.app.getString(R.string.app_name) + "_logcat.log";
            org.raltalor.collect.android.utilities.FileUtils.ensureDirectory(StoragePaths.logcatDir);
            App app2 = this.app;
            app2.logText = android.device.StringHelpers.appendToString(new StringBuilder(), app2.logText, "\nstartLogcat outfile:", logcatOutFile);
            int myPid = Process.myPid();
            LogcatWatcher watcher = new LogcatWatcher();
            // Fields are set directly: not running yet, no filter, no extra options, and the current
            // process id.
            watcher.running = false;
            watcher.filter = null;
            watcher.outFile = logcatOutFile;
            watcher.extraOptions = "";
            watcher.pid = myPid;
            this.app.logcatWatcher = watcher;
            if (this.app.logcatWatcher != null) {
                Log.i("App", "startLogcat start writing logcat : PID:" + Process.myPid());
                App app3 = this.app;
                app3.logText += "\nstartLogcat  start writing logcat : PID:" + Process.myPid();
                // Unlike the action watcher, this one is started with the app as its argument.
                this.app.logcatWatcher.startLogcat(this.app);
            }
        }
    }
}
