/*
 * Runs as a foreground service that checks device positions against geofences stored in the local
 * database, records enter and exit events, and uploads those events along with pending form
 * records. Location fixes reach onLocationChanged from background threads started by
 * LocationResultCallback and LocationReceiver; it compares each fix with the cached
 * geofenceInfList and writes events through FileDbAdapter. A one-shot Timer task reschedules
 * itself every two minutes. Each run reloads the geofences, starts a GeofenceSendTask and starts
 * an InstanceUploaderTask for pending records. The static flags isSendingGeofenceData and
 * isSendingPendingRecords are set before a send starts and cleared when it is skipped or fails, or
 * in sendComplete and uploadingComplete when it finishes. Tracking broadcasts decide whether the
 * geofence cache is reloaded or emptied.
 */
package com.renvorio.doforms.android.services;

import paths.StoragePaths;

import com.renvorio.doforms.android.listeners.GeofenceSendListener;


import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.ServiceForegroundHelper;
import com.renvorio.doforms.android.broadcastreceiver.GeofenceBroadcastReceiver;
import com.renvorio.doforms.android.broadcastreceiver.LocationUpdatesBroadcastReceiver;
import com.renvorio.doforms.android.tasks.GeofenceSendTask;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.Geofence;
import com.renvorio.doforms.android.utilities.GeofenceEvent;
import com.renvorio.doforms.android.utilities.StringUtils;

import app.upload.UploadListener;



import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.elrovex.core.model.utils.DateUtils;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.tasks.InstanceUploaderTask;
import org.raltalor.collect.android.utilities.FileUtils;


/**
 * Receives completion callbacks from GeofenceSendTask (sendComplete) and InstanceUploaderTask
 * (uploadingComplete, progressUpdate). The two send chains trigger each other through these
 * callbacks and the shared static flags.
 */
public class GeofenceMonitorService extends Service implements OnCompleteListener, GeofenceSendListener, GoogleApiClient.ConnectionCallbacks, UploadListener {

    /**
     * Requested fix interval in milliseconds, used by both startLocationUpdates and
     * createLocationRequest.
     */
    private static final long UPDATE_INTERVAL = 1000;
    /**
     * Used only by createLocationRequest; startLocationUpdates uses FASTEST_INTERVAL (2000 ms)
     * instead.
     */
    private static final long FASTEST_UPDATE_INTERVAL = 500;

    static final String TAG = GeofenceMonitorService.class.getSimpleName();

    /**
     * In-memory copy of the geofence table. updateGeofenceList fills it, onLocationChanged reads
     * and prunes it, and the tracking receivers clear it. All of these run under the service's
     * monitor.
     */
    private List<Geofence> geofenceInfList;

    /**
     * Filled lazily by getInstance only; onCreate does not assign it.
     */
    private static GeofenceMonitorService instance = null;
    private LocationRequest mLocationRequest;

    public static String GEOFENCE_EXIT;
    /**
     * This service both listens for and sends this action, so a successful upload in
     * uploadingComplete also triggers its own geofence reload.
     */
    public static String GEOFENCE_CHANGED;

    private ArrayList<com.google.android.gms.location.Geofence> mGeofenceList;
    /**
     * Cached by getGeofencePendingIntent and reset to null in onCreate.
     */
    private PendingIntent mGeofencePendingIntent;

    private GoogleApiClient mGoogleApiClient;
    /**
     * Static guard that is set true before sendGeofenceData runs. It is cleared when the send is
     * skipped or throws, or later in sendComplete.
     */
    public static boolean isSendingGeofenceData;

    /**
     * Replaced with a fresh object after each upload completes and in onCreate, so every upload
     * run executes a new task object.
     */
    private InstanceUploaderTask mInstanceUploaderTask;

    /**
     * The object that sendGeofenceData configures and executes. sendComplete swaps in a new one,
     * and onDestroy sets it to null.
     */
    private GeofenceSendTask sendGeofenceDataTask;
    public static boolean isSendingPendingRecords;

    /**
     * startTimer overwrites this with 120 before every schedule, so runs are spaced 120 seconds
     * apart rather than 5.
     */
    public int TIMER_PERIOD = 5; // seconds
    /**
     * Applied as maxWaitTime only in createLocationRequest, which lets fixes be batched for up to
     * 3 seconds.
     */
    private static final long MAX_WAIT_TIME = 3000;

    static {
        GEOFENCE_EXIT = "com.renvorio.doforms.android.GEOFENCE_EXIT";
        GEOFENCE_CHANGED = "com.renvorio.doforms.android.GEOFENCE_CHANGED";
    }

    /**
     * onCreate replaces this Timer, and onDestroy cancels it and sets it to null, which makes any
     * later startTimer call do nothing.
     */
    private static Timer timer = new Timer();

    /**
     * Called when a GeofenceSendTask finishes. It releases the geofence-send guard, detaches and
     * replaces the finished task, then chains a pending-record upload unless one is already
     * running.
     */
    @Override
    public void sendComplete(ArrayList<String> str_msgJsons) {
        Log.i(TAG, "sendComplete");
        isSendingGeofenceData = false;
        Log.i(TAG, "Set isSendingGeofenceData = FALSE");
        // reset the task
        if (sendGeofenceDataTask != null) {
            if (sendGeofenceDataTask.listener != null) {
                sendGeofenceDataTask.listener = null;
            }
        }
        sendGeofenceDataTask = new GeofenceSendTask();
        // Check-and-set of the shared flag, matching the same pattern in mainTask, so this chained
        // upload does not start a second one alongside a timer-started upload.
        if (!isSendingPendingRecords) {
            isSendingPendingRecords = true;
            uploadPendingForGeofenceData();
        }
    }

    /**
     * Registered in onCreate for the tracking-event action. On each broadcast it rereads the
     * tracking preference and either reloads the geofence cache or empties it.
     */
    private BroadcastReceiver broadcastTrackingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Log.i(TAG, "broadcastTracking: " + intent );

            boolean isTrackingEvent = intent.getBooleanExtra("com.renvorio.doforms.android.services.trackingevent", false);
            if (isGPSTrackingOn()) {
                Log.i(TAG, "broadcastTracking: GPS Tracking started: add geofences" + intent);
                addGeofences();
            } else {
                Log.i(TAG, "broadcastTracking: GPS Tracking off: remove geofences" + intent);
                // Locks the same monitor as the synchronized updateGeofenceList and
                // onLocationChanged, so the clear cannot interleave with their use of the list.
                synchronized (GeofenceMonitorService.this) { geofenceInfList.clear(); }
            }
        }
    };

    /**
     * Pulls the "LOCATION" extra from each broadcast and passes it to onLocationChanged on a new
     * thread.
     */
    private BroadcastReceiver broadcastLocationChangedReceiver = new LocationReceiver(this);

    /**
     * Builds the broadcast target for PendingIntent-based fused updates. Because each call
     * produces an equal intent (same component, action and request code 0),
     * removeFusedLocationUpdates matches the PendingIntent that requestFusedLocationUpdates
     * registered.
     */
    private PendingIntent getPendingIntent() {
        Intent intent = new Intent(this, LocationUpdatesBroadcastReceiver.class);
        intent.setAction(LocationUpdatesBroadcastReceiver.ACTION_PROCESS_UPDATES);
        return PendingIntent.getBroadcast(this, 0, intent,
                PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Returns the cached PendingIntent, creating it on first use with request code 0 for
     * GeofenceBroadcastReceiver.
     */
    private PendingIntent getGeofencePendingIntent() {
        Log.w(TAG, "getGeofencePendingIntent");
        if (mGeofencePendingIntent != null) {
            return mGeofencePendingIntent;
        }
        mGeofencePendingIntent = PendingIntent.getBroadcast(this, 0,
                new Intent(this, GeofenceBroadcastReceiver.class), PendingIntent.FLAG_IMMUTABLE);
        return mGeofencePendingIntent;
    }

    /**
     * Wraps the given Play Services geofences in a single GeofencingRequest with a fixed
     * initial-trigger setting.
     */
    private GeofencingRequest getGeofencingRequest(List<com.google.android.gms.location.Geofence> geofences) {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        builder.setInitialTrigger(1);
        builder.addGeofences(geofences);
        return builder.build();
    }

    /**
     * Upload progress is ignored; only the final result matters here.
     */
    @Override
    public void progressUpdate(int i, int i1) {
    }

    /**
     * Callback from InstanceUploaderTask. Each row is {path, status, record key}. All database
     * changes run in one transaction on a fresh adapter. Successful rows also delete their form
     * folder, their dispatched geofences and pending-geofence records, and may be backed up. The
     * finally block always closes the adapter and clears isSendingPendingRecords. Example: rows
     * with statuses "non-media sent", "upload_failed" and any other value give success 1, fail 1,
     * and the mixed-result toast.
     */
    @Override
    public void uploadingComplete(ArrayList<String[]> result) {
        Log.d(TAG, "uploadingComplete , result:" + Arrays.deepToString(result.toArray()));
        FileDbAdapter fda = new FileDbAdapter(this);
        fda.open();
        fda.beginTransaction2();
        int successCount = 0;
        int failCount = 0;
        List<String> dirToDelete = new ArrayList<String>();
        ArrayList<String> deleteSmsKeyList = new ArrayList<>();

        try {
            if (mInstanceUploaderTask != null) {
                mInstanceUploaderTask.setListener(null);
            }
            if (result.size() > 0) {
                for (int i = 0, size = result.size(); i < size; i++) {
                    // Status table: "non-media sent" is saved as submitted_non_media and
                    // "upload_cancelled" returns to complete, neither counted. "big_file" is
                    // skipped entirely. "upload_deleted", "invalid_data", "media_invalid_data",
                    // "upload_failed", "upload_completed_failed" and "media sent failed" each
                    // count as a failure, with different record updates.
                    if (result.get(i)[1].equals("non-media sent")) {
                        //save file path and message json to non-media DB
                        fda.insertFile(result.get(i)[0], "submitted_non_media", result.get(i)[2]);
                    } else if (result.get(i)[1].equals("upload_deleted")) {
                        fda.saveFileRecord(result.get(i)[0], "");
                        failCount++;
                    } else if (result.get(i)[1].equals("big_file")) {
                        continue;
                    } else if (result.get(i)[1].equals("upload_cancelled")) {
                        fda.insertFile(result.get(i)[0], "complete", result.get(i)[2]);
                    } else if (result.get(i)[1].equals("invalid_data")) {
                        Log.d(TAG, "uploadingComplete ACTION_INVALID_DATA path:" + result.get(i)[0]);
                        fda.insertFile(result.get(i)[0], "complete", result.get(i)[2]);
                        failCount++;
                    } else if (result.get(i)[1].equals("media_invalid_data")) {
                        Log.d(TAG, "uploadingComplete ACTION_MEDIA_INVALID_DATA path:" + result.get(i)[0]);
                        failCount++;
                    } else if (result.get(i)[1].equals("upload_failed")) {
                        failCount++;
                    } else if(result.get(i)[1].equals("upload_completed_failed")) {
                        fda.saveFileRecord(result.get(i)[0], result.get(i)[2]);
                        failCount++;
                    } else if(result.get(i)[1].equals("media sent failed")){
                        fda.saveFileRecord(result.get(i)[0], result.get(i)[2]);
                        failCount++;
                    } else {
                        dirToDelete.add(result.get(i)[0]);
                        deleteSmsKeyList.add(result.get(i)[2]);
                        fda.insertFile(result.get(i)[0], "", result.get(i)[2]);
                        successCount++;

                        //for Geofence Pending mechanism
                        fda.deleteDispatchedGeofences(result.get(i)[2]);
                        String whereClause = "record_key = ?";
                        Log.e("FileDbAdapter", whereClause + " " + result.get(i)[2]);
                        fda.baseAdapter.deleteDb("geofence_pending_record", whereClause, new String[]{result.get(i)[2]});

                        Log.i(TAG, "Send broadcast : " + GEOFENCE_CHANGED);
                        // Sent once per successful row. When tracking is on, the service's own
                        // receiver reloads the geofence cache in response.
                        sendBroadcast(new Intent(GEOFENCE_CHANGED));

                        if (AppUtils.instance.isPurgeBackupEnabled(this)) {
                            // backup the sent form before its folder is deleted
                            try {
                                String folder = result.get(i)[0];
                                Cursor fileDetails = fda.queryFileDetails(folder, null);
                                if (fileDetails.getCount() > 0) {
                                    String srcDir = AppUtils.getBackupPath(folder, StoragePaths.appPath);
                                    if (srcDir != null) {
                                        fda.insertFile2(srcDir, "backup", "", fileDetails.getString(fileDetails.getColumnIndex("project_id")), fileDetails.getString(fileDetails.getColumnIndex("project_name")),
                                                fileDetails.getString(fileDetails.getColumnIndex("form_id")), fileDetails.getString(fileDetails.getColumnIndex("form_name")),
                                                fileDetails.getString(fileDetails.getColumnIndex("form_key")), "");
                                        // The caregiver update runs only when the app is built
                                        // under this one package name.
                                        if (this.getPackageName().equals("com.renvorio.bayada.android")) {
                                            fda.updateCaregiverInfo(folder, srcDir);
                                        }
                                    }
                                } else {
                                    Log.e(TAG, "folder not exists: " + folder);
                                }
                                fileDetails.close();
                            } catch (Exception e) {
                                Log.e(TAG, "backup sent form before deleting error ");
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // Folders are deleted only after the loop, so the backup step above can still read
                // them. The parent of each file path is removed, for example
                // ".../instances/f1/f1.xml" removes ".../instances/f1".
                for (String item : dirToDelete) {
                    FileUtils.deleteDirectory(item.substring(0, item.lastIndexOf("/")));
                }

                fda.cleanFilesByType(this, "instance");
            }
        } catch (Exception e) {
            Log.e(TAG, "null pointer due to cancelling");
        }
        // Re-marks pending geofence records and commits. Sent media is deleted by key only after
        // the commit succeeds. The finally block guarantees the adapter is closed and the upload
        // guard released even if the commit throws.
        try {
            fda.markPendingForGeofence();
            fda.commitTransaction();
            if (mInstanceUploaderTask != null) {
                Log.d(TAG, "uploadingComplete deleteSmsKeyList.size:" + deleteSmsKeyList.size());
                for (String smsKey : deleteSmsKeyList) {
                    mInstanceUploaderTask.deleteMediaFileSent(smsKey);
                }
            }
        } finally {
            fda.clearCache();
            fda.close2();
            Log.i(TAG, "Set isSendingPendingRecords = FALSE");
            isSendingPendingRecords = false;
        }
        Log.e(TAG, "Service Task done: " + "at uploadingComplete success: " + successCount + ", failed: " + failCount);

        // The cache is reloaded only on success, because only successful rows delete geofences
        // from the database. Throwables from the refresh are printed and swallowed so the summary
        // below still runs.
        if (successCount > 0 || failCount > 0) {
            try{
                if (successCount > 0) {
                    updateGeofenceList();
                }
                sendBroadcast(new Intent("com.renvorio.doforms.android.services.send.displayevent"));
            } catch (OutOfMemoryError oute) {
                oute.printStackTrace();
            } catch (StackOverflowError stoe) {
                stoe.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error err) {
                err.printStackTrace();
            }
        }
        sendBroadcast(successCount, failCount);

        // Gives the next uploadPendingForGeofenceData call an unused task object.
        mInstanceUploaderTask = new InstanceUploaderTask();
    }

    /**
     * Shows a summary toast and then always sends the display-event broadcast. A toast appears
     * only when something succeeded: (2,1) gives the mixed message, (2,0) the success message, and
     * (0,3) shows no toast.
     */
    private void sendBroadcast(int successCount, int failCount) {
        String toastMessage = "";
        if (successCount > 0 && failCount > 0) {
            toastMessage = this.getString(R.string.send_successfully_failed, successCount, failCount);
        } else if (successCount > 0 && failCount == 0) {
            toastMessage = this.getString(R.string.send_successfully, successCount);
        }
        if (!toastMessage.equals("")) {
            Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
        }

        sendBroadcast(new Intent("com.renvorio.doforms.android.services.send.displayevent"));
    }

    /**
     * One-shot timer job. Each run refreshes geofences when tracking is on, starts the geofence
     * and pending-record sends when they are not already running, and finally schedules the next
     * run.
     */
    public class mainTask extends TimerTask {
        private mainTask() {
        }

        @Override
        public void run() {
            try {
                Log.e(TAG, "Service Task runs: ");
                // Skips the body if a previous run has not finished. The finally block resets the
                // flag even after an Error.
                if (!runingFlag) {
                    runingFlag = true;

                    if (!isGPSTrackingOn()) {
                        Log.e(TAG, "Service Task runs: do no thing due to GPS tracking is off");
                    } else {
                        addGeofences();
                    }

                    // The geofence send is attempted whether or not tracking is on, so events that
                    // are already stored are still uploaded.
                    if (!isSendingGeofenceData) {
                        isSendingGeofenceData = true;
                        sendGeofenceData();
                    }

                    if (!isSendingPendingRecords) {
                        isSendingPendingRecords = true;
                        uploadPendingForGeofenceData();
                    }
                }
            } catch (OutOfMemoryError oute) {
                oute.printStackTrace();
            } catch (StackOverflowError stoe) {
                stoe.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                runingFlag = false;
            }
            Log.e(TAG, "Service Task done: ");
            // The finally block has just cleared runingFlag, so this test passes and the next run
            // is scheduled 120 seconds later.
            if (!runingFlag) {
                startTimer();
            }
        }
    }

    /**
     * Schedules a single run 120 × 1000 = 120000 ms from now. Each call adds another task to the
     * same Timer, so every call from onStart, onStartCommand and mainTask starts or continues its
     * own chain of runs.
     */
    private void startTimer() {
        TIMER_PERIOD = 2 * 60;
        if (timer != null) {
            Log.e(TAG, "startTimer" + " TIMER_PERIOD(sec): " + TIMER_PERIOD);
            timer.schedule(new mainTask(), TIMER_PERIOD * 1000);
        }
    }

    /**
     * True while a mainTask run is in progress.
     */
    boolean runingFlag = false;
    /**
     * Fastest fix interval in milliseconds used by startLocationUpdates.
     */
    private long FASTEST_INTERVAL = 2 * 1000; /* 2 secs */

    /**
     * The caller must set isSendingPendingRecords first. This method clears it on each path that
     * does not reach the uploader, while uploadingComplete clears it after a hand-off. It selects
     * pending records whose send-dispatch delay has passed, locks them, commits and closes the
     * database, then executes the uploader with their paths.
     */
    private void uploadPendingForGeofenceData() {
        FileDbAdapter fda = new FileDbAdapter(this);
        // true once the adapter has been closed and the upload task took over
        boolean dbReleased = false;
        try {
            fda.open();
            fda.beginTransaction2();
            Log.i(TAG, "uploadPendingForGeofenceData: unlockPendingFiles");
            fda.markPendingForGeofence();
            // When the connection is missing or slow, or when only cellular is available and
            // Wi-Fi-only sending is set, nothing is sent and the guard is released. The finally
            // block then closes the adapter.
            if (StringUtils.isNoWifiOrSlow(this)) {
                Log.i(TAG, "uploadPendingForGeofenceData: no wifi or slow speed");
                isSendingPendingRecords = false;
                Log.i(TAG, "Set isSendingPendingForGeofenceRecords = FALSE");
            } else if (AppUtils.instance.isSendOverWifiOnly(this) && AppUtils.isCellularConnected(this)) {
                Log.i(TAG, "uploadPendingForGeofenceData: not send due to [SendOverWifiOnly]");
                isSendingPendingRecords = false;
                Log.i(TAG, "Set isSendingPendingForGeofenceRecords = FALSE");
            } else {
                // Sized to the number of pending rows. Rows held back by their delay leave
                // trailing null slots: with three pending rows and one too recent, the array is
                // {p1, p2, null}.
                String[] pendingToSend = new String[0];
                Cursor cursor = fda.fetchPendingFilesWithLocks(false, false);
                if (cursor != null && cursor.getCount() > 0) {
                    try {
                        Log.i(TAG, "uploadPendingForGeofenceData: " + "pending count: " + cursor.getCount());
                        pendingToSend = new String[cursor.getCount()];
                        int index = 0;
                        while (!cursor.isAfterLast()) {
                            String recordKey = cursor.getString(cursor.getColumnIndex("sms_key"));
                            Log.i(TAG, "uploadPendingForGeofenceData: recordKey: " + recordKey);
                            // Converts the delay from minutes to milliseconds with int arithmetic.
                            // For example, 15 gives 900000, and values above 35791 minutes
                            // overflow an int.
                            int maxSendDispatchAfter = fda.getMaxSendDispatchAfter(recordKey) * 60 * 1000;
                            // A positive delay sends the record only once its age reaches the
                            // delay. With 15 minutes, a record created 20 minutes ago (1200000 ms)
                            // is sent, while one created 10 minutes ago is held back. A zero or
                            // negative delay sends at once.
                            if (maxSendDispatchAfter > 0) {
                                String createDate = cursor.getString(cursor.getColumnIndex("createdate"));
                                // Parses createdate in the device's default time zone. A malformed
                                // value throws ParseException, which the Exception handler below
                                // turns into an abort.
                                Date date = new SimpleDateFormat("yyyyMMddHHmmss").parse(createDate);
                                long diffInMillis = Calendar.getInstance().getTimeInMillis() - date.getTime();
                                if (maxSendDispatchAfter <= diffInMillis) {
                                    pendingToSend[index] = cursor.getString(cursor.getColumnIndex("path"));
                                    index++;
                                    Log.i(TAG, "uploadPendingForGeofenceData: with send dispatch after munites condition: " + pendingToSend[index-1] );
                                } else {
                                    Log.i(TAG, "uploadPendingForGeofenceData: do not send");
                                }
                            } else {
                                pendingToSend[index] = cursor.getString(cursor.getColumnIndex("path"));
                                index++;
                                Log.i(TAG, "uploadPendingForGeofenceData: All departed Geofences exit --> send: " + pendingToSend[index-1]);
                            }
                            cursor.moveToNext();
                        }
                        // The selected files are locked and the transaction committed before the
                        // adapter is closed and set to null, so the uploader runs without this
                        // database handle open.
                        fda.lockPendingForGeofenceFiles();
                        cursor.close();
                        cursor = null;
                        Log.i(TAG, "uploadPendingForGeofenceData: Locked Pending files ");
                        fda.commitTransaction();
                        fda.clearCache();
                        fda.close2();
                        fda = null;
                    } catch (Error err) {
                        Log.i(TAG, "uploadPendingForGeofenceData: Exception " + err.toString());
                        if (cursor != null) {
                            cursor.close();
                        }
                        fda.markPendingForGeofence();
                        fda.commitTransaction();
                        Log.i(TAG, "uploadPendingForGeofenceData: finalize DB 2A");
                        Log.i(TAG, "Set isSendingPendingRecords = FALSE");
                        isSendingPendingRecords = false;
                        return;
                    } catch (Exception e) {
                        Log.i(TAG, "isSendingPendingRecords: Exception " + e.toString());
                        if (cursor != null) {
                            cursor.close();
                        }
                        fda.markPendingForGeofence();
                        fda.commitTransaction();
                        Log.i(TAG, "isSendingPendingRecords: finalize DB 2B");
                        Log.i(TAG, "Set isSendingPendingRecords = FALSE");
                        isSendingPendingRecords = false;
                        return;
                    }
                    // From here on fda has been closed and set to null, so the outer finally must
                    // not touch it again.
                    dbReleased = true;
                    try {
                        Log.i(TAG, "uploadPendingForGeofenceData: finalize DB");

                        boolean networkAvailable = false;
                        WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                        if (wm.isWifiEnabled()) {
                            networkAvailable = true;
                        } else {
                            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                            int networkType = tm.getNetworkType();
                            if (networkType > TelephonyManager.NETWORK_TYPE_GPRS) {
                                networkAvailable = true;
                            }
                        }

                        // The uploader posts to the data-center URL plus "/submission", sends
                        // media, and reports back to this service through uploadingComplete.
                        String submissionUrl = AppUtils.getDataCenterUrl(this) + "/submission";
                        mInstanceUploaderTask.sUrl = submissionUrl;
                        mInstanceUploaderTask.sendMedia = true;
                        mInstanceUploaderTask.setListener(this);
                        mInstanceUploaderTask.context = this;
                        mInstanceUploaderTask.execute(pendingToSend);
                        Log.i(TAG, "uploadPendingForGeofenceData: Done");
                    } catch (Error err) {
                        Log.i(TAG, "uploadPendingForGeofenceData: Exception " + err.toString());
                        Log.i(TAG, "Set isSendingPendingRecords = FALSE");
                        isSendingPendingRecords = false;
                    } catch (Exception e1) {
                        Log.i(TAG, "isSendingPendingRecords: Exception " + e1.toString());
                        Log.i(TAG, "Set isSendingPendingRecords = FALSE");
                        isSendingPendingRecords = false;
                    }
                } else {
                    // With no pending rows the cursor is closed and the guard released. The outer
                    // finally closes the adapter.
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                        cursor = null;
                    }
                    Log.i(TAG, "uploadPendingForGeofenceData: there is no pending record !");
                    Log.i(TAG, "Set isSendingPendingRecords = FALSE");
                    isSendingPendingRecords = false;
                }
            }
        } catch (Error err) {
            err.printStackTrace();
            isSendingPendingRecords = false;
        } catch (Exception e0) {
            e0.printStackTrace();
            isSendingPendingRecords = false;
        } finally {
            if (!dbReleased) {
                fda.clearCache();
                fda.close2();
                Log.i(TAG, "uploadPendingForGeofenceData: finalize DB 3");
            }
        }
    }

    /**
     * Lazily builds and caches an object with the constructor. It is not necessarily the instance
     * the system started, because onCreate does not set this field.
     */
    public static GeofenceMonitorService getInstance() {
        if (instance == null) {
            instance = new GeofenceMonitorService();
        }
        return instance;
    }

    /**
     * Returning null means this service can only be started, not bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Creates both task objects before anything can send, starts fused updates, registers both
     * receivers, then builds the geofence cache. Fixes that arrive before geofenceInfList exists
     * are ignored by the null check in onLocationChanged.
     */
    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");

        mInstanceUploaderTask = new InstanceUploaderTask();
        sendGeofenceDataTask = new GeofenceSendTask();
        startLocationUpdates();

        registerReceiver(broadcastTrackingReceiver, new IntentFilter("com.renvorio.doforms.android.services.trackingevent"), Context.RECEIVER_EXPORTED);

        // Reloads or empties the geofence cache on GEOFENCE_CHANGED, which uploadingComplete sends
        // after each successful record.
        geofencesChangedBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i(TAG, GEOFENCE_CHANGED);
                if (isGPSTrackingOn()) {
                    Log.e(TAG, "GPS tracking is ON. Add geofences " + intent);
                    addGeofences();
                } else {
                    Log.e(TAG, "GPS tracking is OFF. Do NOT ADD geofences " + intent);
                    synchronized (GeofenceMonitorService.this) { geofenceInfList.clear(); }
                }
            }
        };

        registerReceiver(geofencesChangedBroadcastReceiver, new IntentFilter(GEOFENCE_CHANGED), Context.RECEIVER_EXPORTED);

        geofenceInfList = new ArrayList<>();
        // Forces the geofence PendingIntent to be rebuilt for this service instance.
        mGeofencePendingIntent = null;
        if (isGPSTrackingOn()) {
            Log.i(TAG, "GPS tracking is ON: Add geofences");
            addGeofences();
        } else {
            Log.i(TAG, "GPS tracking is OFF: Do not add geofences");
        }
        // Replaces the static Timer, because a previous instance's onDestroy may have cancelled it
        // and set it to null.
        timer = new Timer();
    }

    /**
     * Only reloads the in-memory list from the database; no geofences are registered with Play
     * Services here.
     */
    private void addGeofences() {
        updateGeofenceList();
    }

    BroadcastReceiver geofencesChangedBroadcastReceiver;

    /**
     * Cancels the timer and sets it to null, so later startTimer calls do nothing. It then
     * unregisters both receivers and disconnects the API client if one was built.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        runingFlag = false;

        if (broadcastTrackingReceiver != null) {
            unregisterReceiver(broadcastTrackingReceiver);
        }

        if (geofencesChangedBroadcastReceiver != null) {
            unregisterReceiver(geofencesChangedBroadcastReceiver);
        }

        if (mGoogleApiClient != null)
            mGoogleApiClient.disconnect();

        // onCreate's startLocationUpdates: fixes no longer reach the destroyed service
        LocationServices.getFusedLocationProviderClient(this).removeLocationUpdates(mLocationCallback);

        sendGeofenceDataTask = null;
    }

    /**
     * Schedules another timer run each time this is invoked.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        Log.d(TAG, "onStart");

        startTimer();
    }

    /**
     * Tracking counts as on when the "tracking" preference, read as a string of minutes, is above
     * zero. The missing default "0", a non-numeric value such as "abc" (NumberFormatException), or
     * a non-string stored value all give false.
     */
    private boolean isGPSTrackingOn() {
        boolean isTrackingOn = false;
        try {
            SharedPreferences sharePrefs = PreferenceManager.getDefaultSharedPreferences(this);
            int minute = Integer.parseInt(sharePrefs.getString("tracking",
                    "0"));
            isTrackingOn = minute > 0 ? true : false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i(TAG, "isGPSTrackingOn: " + (isTrackingOn ? "TRUE" : "FALSE"));
        return isTrackingOn;
    }

    /**
     * Promotes the service to the foreground (through the helper on Android Q and later, otherwise
     * with notification id 2), then schedules another timer run. START_REDELIVER_INTENT asks the
     * system to restart the service with the last intent if it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        Notification notification = AppUtils.instance.generateServiceNotification(this, "");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ServiceForegroundHelper.startGeofenceForeground(this, notification);
        } else {
            startForeground(2, notification);
        }
        startTimer();
        //reconnect
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }
        return Service.START_REDELIVER_INTENT;

    }

    /**
     * Synchronized with onLocationChanged and the receivers' clears. It empties the cache and
     * reloads every distinct row of the geofence table. A row whose columns cannot be read is
     * skipped by the inner catch, and the rest still load. The read-only adapter is released in
     * the finally block.
     */
    private synchronized void updateGeofenceList() {
        if (geofenceInfList != null) {
            geofenceInfList.clear();
        }
        FileDbAdapter fda = new FileDbAdapter(getApplicationContext());
        Cursor cursor = null;
        try {
            fda.openReadOnly();
            cursor = fda.baseAdapter.queryDb(true, "geofence", null, null, null, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
            }
            // The count check is needed because the do-while body reads a row before isAfterLast
            // is first tested.
            if (cursor != null && cursor.getCount() > 0) {
                do {
                    try {
                        String geofenceKey = cursor.getString(cursor.getColumnIndex("geofence_key"));
                        double longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
                        double latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
                        int geofenceRadius = cursor.getInt(cursor.getColumnIndex("radius"));
                        Geofence geofence = new Geofence();
                        geofence.geofenceKey = geofenceKey;
                        geofence.name = cursor.getString(cursor.getColumnIndex("name"));
                        geofence.address = cursor.getString(cursor.getColumnIndex("address"));
                        geofence.geofenceType = cursor.getString(cursor.getColumnIndex("geofence_type"));
                        geofence.latitude = latitude;
                        geofence.longitude = longitude;
                        geofence.radius = geofenceRadius;
                        geofence.recordKey = cursor.getString(cursor.getColumnIndex("record_key"));
                        geofence.mobileUnitKey = cursor.getString(cursor.getColumnIndex("mobile_unit_key"));
                        Boolean holdingUntilDepart = Boolean.valueOf(cursor.getString(cursor.getColumnIndex("holding_until_depart")));
                        int sendDispatchAfter = cursor.getInt(cursor.getColumnIndex("send_dispatch_after"));
                        geofenceInfList.add(geofence);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    cursor.moveToNext();
                } while (!cursor.isAfterLast());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            } finally {
                fda.release();
            }
        }
    }

    /**
     * Requests high-accuracy fixes every 1000 ms, with a fastest interval of 2000 ms, delivered to
     * mLocationCallback on the calling thread's looper. The settings check is issued, but its
     * result is not awaited.
     */
    public void startLocationUpdates() {
        Log.d(TAG, "startLocationUpdates");
        mLocationRequest = new LocationRequest();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        mLocationRequest.setInterval(UPDATE_INTERVAL);
        mLocationRequest.setFastestInterval(FASTEST_INTERVAL);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        LocationSettingsRequest locationSettingsRequest = builder.build();

        // check the location settings
        LocationServices.getSettingsClient(this).checkLocationSettings(locationSettingsRequest);

        LocationServices.getFusedLocationProviderClient(this)
                .requestLocationUpdates(mLocationRequest, mLocationCallback,
                        Looper.myLooper());
    }

    /**
     * PendingIntent-based alternative that uses mGoogleApiClient. A SecurityException from missing
     * location permission is only printed.
     */
    public void requestFusedLocationUpdates() {
        try {
            Log.i(TAG, "requestFusedLocationUpdates");
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest,
                    getPendingIntent());
        } catch (SecurityException unlikely) {
            unlikely.printStackTrace();
        }
    }

    /**
     * Uses an equal PendingIntent from getPendingIntent, so it cancels the updates that
     * requestFusedLocationUpdates registered.
     */
    public void removeFusedLocationUpdates() {

        Log.i(TAG, "removeFusedLocationUpdates");
        LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, getPendingIntent());
    }

    /**
     * Created when the object is constructed, before onCreate. The same object is passed to both
     * requestLocationUpdates and removeLocationUpdates, so removal matches the registration.
     */
    LocationCallback mLocationCallback = new LocationResultCallback(this);

    @Override
    public void onConnected(Bundle bundle) {
        Log.d(TAG, "onConnected");
    }

    /**
     * Builds the client at most once. It also replaces mLocationRequest with a request that uses a
     * 500 ms fastest interval and a 3-second maximum wait.
     */
    private void buildGoogleApiClient() {
        Log.i(TAG, "buildGoogleApiClient");
        if (mGoogleApiClient != null) {
            return;
        }
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addApi(LocationServices.API)
                .build();
        createLocationRequest();
    }

    private void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL);
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.maxWaitTime = MAX_WAIT_TIME;
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Synchronized so fixes from the separate threads started by LocationReceiver and
     * LocationResultCallback are processed one at a time, in step with geofence reloads. For each
     * cached geofence it compares distance with radius and the stored entered state. It records an
     * enter or exit event on a change and starts a geofence send when any event was stored.
     */
    public synchronized void onLocationChanged(Context c, Location loc) {
        try {
            Location mCurrentLocation = loc;

            if (mCurrentLocation != null) {
                double lat = mCurrentLocation.getLatitude();
                double longt = mCurrentLocation.getLongitude();
                float accuracy = mCurrentLocation.getAccuracy();
                double altitude = mCurrentLocation.getAltitude();
                Log.i(TAG, "Current Location: Lat: " + lat + " Long: " + longt + " Accuracy: " + accuracy + " Altitude: " + altitude);
                Calendar mCal = Calendar.getInstance();
                Date curDate = Calendar.getInstance().getTime();
                // UTC offset in minutes including daylight saving. For example, a -5 h zone with
                // +1 h DST gives (-18000000 + 3600000) / 60000 = -240.
                int timeZoneInMin = (mCal.get(Calendar.ZONE_OFFSET) + mCal.get(Calendar.DST_OFFSET)) / 60000;
                List<String> mgeofencesKeyList = new ArrayList<>();
                List<Geofence> mRemovedGeofenceInfList = new ArrayList<>();
                if (geofenceInfList != null && geofenceInfList.size() > 0) {
                    FileDbAdapter fileDbAdapter = new FileDbAdapter(c);
                    fileDbAdapter.open();
                    for (int i = 0; i < geofenceInfList.size(); i++) {
                        Geofence geoInf = geofenceInfList.get(i);
                        if (mCurrentLocation.getAccuracy() > geoInf.radius) { // precision is less than radius size let's the location skip
                            // bypass
                            continue;
                        }
                        String geofenceKey = geoInf.geofenceKey;
                        Cursor cursorGeofence = fileDbAdapter.getGeofenceCursor(geofenceKey);
                        // The entered state comes from the database rather than the cache, so it
                        // persists across reloads and restarts.
                        boolean isGeofenceEntered = false;
                        if (cursorGeofence != null) {
                            isGeofenceEntered = cursorGeofence.getCount() > 0;
                            cursorGeofence.close();
                        }
                        double distance = mCurrentLocation.distanceTo(geoInf.toLocation());

                        Log.i(TAG, "Geofence " + (i + 1) + ":" +  geoInf.address + " - "+ geofenceKey + " ; isGeofenceEntered = " + isGeofenceEntered + ";Distance: (" + loc.getLatitude() + "," + loc.getLongitude() + ")->(" + geoInf.toLocation().getLatitude() + "," + geoInf.toLocation().getLongitude() + "):" + distance + " ; Radius: " + geoInf.radius);

                        // check Enter Geofence
                        if (distance <= geoInf.radius && !isGeofenceEntered) {
                            // A dispatched geofence that already has an exited_geofence row is not
                            // entered again, so no event and no enter row are written.
                            if (geoInf.geofenceType.equals("dispatched") && geoInf.recordKey != null) {
                                //only start add Geofence event when needed
                                String where= "geofence_key"
                                        + "=?";
                                Cursor exitedGeoCursor = fileDbAdapter.baseAdapter.queryDb(true,"exited_geofence", null, where, new String[]{geoInf.geofenceKey}, null,null,null);

                                if(exitedGeoCursor!=null)exitedGeoCursor.moveToFirst();
                                if(exitedGeoCursor !=null && exitedGeoCursor.getCount() > 0){
                                    Log.i(TAG, "Dispatched Geofence has already DEPARTED!");
                                    exitedGeoCursor.close();
                                    continue;
                                }
                                if(exitedGeoCursor!=null)exitedGeoCursor.close();
                            }
                            GeofenceEvent geofenceEvent = new GeofenceEvent();
                            geofenceEvent.geofenceKey = geofenceKey;
                            geofenceEvent.type = "enter";
                            geofenceEvent.longitude = loc.getLongitude();
                            geofenceEvent.latitude = loc.getLatitude();
                            geofenceEvent.altitude = loc.getAltitude();
                            geofenceEvent.accuracy = loc.getAccuracy();
                            geofenceEvent.offset = timeZoneInMin;
                            geofenceEvent.eventDate = DateUtils.formatDateToTimeStamp(curDate);
                            boolean result = fileDbAdapter.insertGeofenceEvent(geofenceEvent);
                            Log.i(TAG, "Add Enter Geofence Event: result =  " + result + ";" + geofenceEvent.toString());
                            if (result) {
                                mgeofencesKeyList.add(geofenceKey);
                            }
                            // The enter row is written even if the event insert failed; only
                            // stored events count toward starting a send.
                            fileDbAdapter.insertEnterGeofence(DateUtils.formatDateToTimeStamp(curDate), geofenceKey);
                        } else if (distance > geoInf.radius && isGeofenceEntered) {
                            GeofenceEvent geofenceEvent = new GeofenceEvent();
                            geofenceEvent.geofenceKey = geoInf.geofenceKey;
                            geofenceEvent.type = "exit";
                            geofenceEvent.longitude = loc.getLongitude();
                            geofenceEvent.latitude = loc.getLatitude();
                            geofenceEvent.altitude = loc.getAltitude();
                            geofenceEvent.accuracy = loc.getAccuracy();
                            geofenceEvent.offset = timeZoneInMin;
                            boolean result;
                            geofenceEvent.eventDate = DateUtils.formatDateToTimeStamp(curDate);
                            result = fileDbAdapter.insertGeofenceEvent(geofenceEvent);
                            Log.i(TAG, "Add Exit Geofence Event: result =  " + result + ";" + geofenceEvent.toString());
                            if (result) {
                                mgeofencesKeyList.add(geofenceKey);
                            }
                            // Clearing the enter row lets a later fix inside the radius produce a
                            // new enter event.
                            fileDbAdapter.deleteEnterGeofence(geofenceKey);

                            Log.i(TAG, "Exit Geofence " + geoInf.toString());
                            // The exited_geofence row written here is what blocks the re-entry
                            // checked above for dispatched geofences.
                            if (geoInf.geofenceType.equals("dispatched") && geoInf.recordKey != null) {
                                Log.i(TAG, "Exit Dispatched Geofence");
                                fileDbAdapter.insertExitGeofence(DateUtils.formatDateToTimeStamp(curDate), geofenceKey, geoInf.recordKey);
                            }

                            // Removal is deferred until after the index loop, because removing
                            // inside it would shift the list and skip the next geofence. The
                            // exited geofence stays out of the cache until the next reload.
                            mRemovedGeofenceInfList.add(geoInf);
                        }
                    }
                    fileDbAdapter.close2();
                    if (mRemovedGeofenceInfList.size() > 0) {
                        geofenceInfList.removeAll(mRemovedGeofenceInfList);
                    }

                    // A send starts only when at least one event was stored, and only if no
                    // geofence send is already running.
                    if (mgeofencesKeyList.size() > 0) {
                        if (!isSendingGeofenceData) {
                            isSendingGeofenceData = true;
                            sendGeofenceData();
                        }
                    }
                }
            } else {
                Log.i(TAG, "Location is null");
            }
        } catch (Exception e) {
            // Any failure releases the geofence-send guard so the timer can start a send later.
            isSendingGeofenceData = false;
            e.printStackTrace();
        }
    }

    /**
     * Logs the completion of a Play Services task; a failed task is not acted on.
     */
    @Override
    public void onComplete(Task task) {
        Log.w(TAG, "onComplete ");
        if (task.isSuccessful()) {
            Log.w(TAG, "onComplete Successful");
        }
    }

    /**
     * The caller must set isSendingGeofenceData first. The guard is released when sending is
     * skipped for a slow or missing connection, when Wi-Fi-only sending blocks cellular, or when
     * anything throws. Otherwise the current sendGeofenceDataTask runs and reports back through
     * sendComplete.
     */
    private void sendGeofenceData() {
        Log.i(TAG, "sendGeofenceData: Start");
        try {
            if (StringUtils.isNoWifiOrSlow(this)) {
                Log.i(TAG, "sendGeofenceData: no wifi or slow speed");
                isSendingGeofenceData = false;
                Log.i(TAG, "Set isSendingGeofenceData = FALSE");
            }  else if (AppUtils.instance.isSendOverWifiOnly(this) && AppUtils.isCellularConnected(this)) {
                Log.i(TAG, "sendGeofenceData: not send due to [SendOverWifiOnly]");
                isSendingGeofenceData = false;
                Log.i(TAG, "Set isSendingGeofenceData = FALSE");
            } else {
                sendGeofenceDataTask.listener = this;
                sendGeofenceDataTask.context = getApplicationContext();
                sendGeofenceDataTask.execute();
            }
        } catch (Error err) {
            err.printStackTrace();
            isSendingGeofenceData = false;
            Log.i(TAG, "Set isSendingGeofenceData = FALSE");
        } catch (Exception e1) {
            e1.printStackTrace();
            isSendingGeofenceData = false;
            Log.i(TAG, "Set isSendingGeofenceData = FALSE");
        }
    }
}
