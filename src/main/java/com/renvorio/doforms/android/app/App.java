package com.renvorio.doforms.android.app;

import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.renvorio.doforms.android.activities.ZebraActivity;
import app.config.DataCenterConfig;
import com.renvorio.doforms.android.services.DispatchDataService;
import com.renvorio.doforms.android.services.GeofenceMonitorService;
import com.renvorio.doforms.android.services.SendPendingDataService;
import com.renvorio.doforms.android.services.TrackingService;
import com.renvorio.doforms.android.utilities.ActivityTracker;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.KeyStoreCrypto;
import com.renvorio.doforms.android.utilities.IntegrityChecker;
import com.renvorio.doforms.android.utilities.GCMUtils;
import com.renvorio.doforms.android.utilities.LogcatWatcher;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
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

    /** Start-up steps, written to the restore log (App$6). */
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
        Thread.setDefaultUncaughtExceptionHandler(new App$1(this, Thread.getDefaultUncaughtExceptionHandler()));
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
        background.execute(new App$6(this));
        startDaemon(new App$9(this), "Logcat-Thread");
        if (AppUtils.logcatFilter != null) {
            startDaemon(new App$5(this), "ActionLogcat-Thread");
        }
    }

    /**
     * Re-sends what earlier runs left pending (status to GPS, dispatch statuses, modified data)
     * and starts the tracking, dispatch and pending-send services as the settings allow.
     */
    public void startBackgroundServices() {
        Log.i(TAG, "startBackgroundServices");
        background.execute(new App$2(this));
        background.execute(new App$3(this));
        background.execute(new App$4(this));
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

    /** On Zebra devices, copies the DataWedge profile two seconds later (App$7). */
    public void initZebraSupport() {
        if (ZebraActivity.isZebraDevice(this)) {
            dataWedgeProfile = getString(com.renvorio.doforms.android.R.string.app_name);
            handler.postDelayed(new App$7(this), 2000);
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
}
