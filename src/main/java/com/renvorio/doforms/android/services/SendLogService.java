package com.renvorio.doforms.android.services;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.tasks.SupportLogSendTask;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.StringUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import paths.StoragePaths;

/**
 * Automatic (remote) log: while the "automaticsendlog" setting is on, the app's logcat file is
 * zipped and sent to the data center's submissionlog every hour, like a support log sent by hand.
 * Settings starts and stops it when the setting changes.
 */
public class SendLogService extends Service {
    private static final String LOG_TAG = "SendLogService";
    /** One hour between two automatic logs. */
    public static final long SEND_PERIOD = 60L * 60L * 1000L;

    Timer timer;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(LOG_TAG, "onStartCommand");
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        if (!sharedPref.getBoolean("automaticsendlog", true)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if (timer == null) {
            timer = new Timer(LOG_TAG);
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    sendLog();
                }
            }, SEND_PERIOD, SEND_PERIOD);
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d(LOG_TAG, "onDestroy");
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onDestroy();
    }

    /** Zips the current logcat file and sends it; false when there is no log to send. */
    boolean sendLog() {
        String logFile = StoragePaths.logcatDir + getString(R.string.app_name) + "_logcat.log";
        if (!new File(logFile).exists()) {
            Log.i(LOG_TAG, "sendLog: no log file " + logFile);
            return false;
        }
        try {
            String timeDate = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
            String zipFile = StoragePaths.logcatDir + "copy_of_" + getString(R.string.app_name)
                    + "_logcat_" + timeDate + ".zip";
            StringUtils.zipFiles(zipFile, new String[]{logFile});
            SupportLogSendTask task = new SupportLogSendTask();
            task.url = AppUtils.getDataCenterUrl(this) + "/submissionlog";
            task.logDate = new Date();
            task.description = "Automatic log";
            task.email = "";
            task.context = this;
            task.setCallback(result -> Log.i(LOG_TAG, "sendLog result: " + result));
            task.execute((Object[]) new String[]{zipFile});
            return true;
        } catch (Exception e) {
            Log.e(LOG_TAG, "sendLog failed", e);
            return false;
        }
    }
}
