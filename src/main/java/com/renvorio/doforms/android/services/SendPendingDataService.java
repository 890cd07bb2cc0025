/*
 * Runs a started Android service that repeatedly uploads pending records kept in the FileDbAdapter
 * database. A TimerTask checks the static isSendingPendingRecords guard and calls
 * uploadPendingData. That method reads and locks pending rows, sends modify, dispatch-status and
 * GPS records directly, and hands form instance paths to an InstanceUploaderTask. The task reports
 * back through uploadingComplete, which updates each file's row by result status, limits retries
 * per file via canRetrySending, deletes uploaded folders, notifies the user and schedules the next
 * run. Each run is one-shot: the next is scheduled only after the current cycle ends, with a delay
 * of TIMER_PERIOD seconds.
 */
package com.renvorio.doforms.android.services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.CsvHelper;
import com.renvorio.doforms.android.utilities.DispatchStatusSender;
import com.renvorio.doforms.android.utilities.DispatchStatusUtils.DispatchStatusData;
import com.renvorio.doforms.android.utilities.GeofenceUtils.StatusToGpsData;
import com.renvorio.doforms.android.utilities.ModifyDataUtils.ModifyData;
import com.renvorio.doforms.android.utilities.SendStatusToGps;
import com.renvorio.doforms.android.utilities.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.tasks.InstanceUploaderTask;
import org.raltalor.collect.android.utilities.FileUtils;

import paths.StoragePaths;
import app.upload.UploadListener;

/**
 * Implements UploadListener so that the InstanceUploaderTask it starts calls uploadingComplete
 * with one result row per file; progress updates are ignored.
 */
public class SendPendingDataService extends Service implements UploadListener {

    private static final String TAG = "SendPendingDataService";
    public static final String BROADCAST_SEND_ACTION = "com.renvorio.doforms.android.services.send.displayevent";
    public static final String BROADCAST_VALUE_ACTION = "com.renvorio.doforms.android.services.pendingvalueevent";
    public static final String KEY_COUNT = "count";
    /**
     * Static, so it is shared by every instance of the service; a fresh Timer is created before
     * each schedule because a cancelled Timer cannot take new tasks.
     */
    private static Timer timer = new Timer();
    private InstanceUploaderTask mInstanceUploaderTask;
    /**
     * Retry delay in seconds, read in onCreate; it stays 0 until then.
     */
    public int TIMER_PERIOD = 0;
    /**
     * Read by mainTask before each run; onDestroy sets it false, so a task that fires after
     * destruction uploads nothing.
     */
    boolean runFlag = false;
    Intent intent;
    /**
     * Guard that keeps two upload cycles from overlapping; it stays true from the start of a cycle
     * until the cycle ends in uploadPendingData or uploadingComplete.
     */
    public static boolean isSendingPendingRecords = false;
    /**
     * Plays a sound in uploadingComplete when at least one file was counted as sent or failed.
     */
    MediaPlayer player;

    @Override
    public IBinder onBind(Intent arg0) {
        // Returning null means clients cannot bind; the service is only started.
        return null;
    }

    public SendPendingDataService() {

    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        mInstanceUploaderTask = new InstanceUploaderTask();

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        String guaranteed_delivery_retry_interval = sp.getString("guaranteed_delivery_retry_interval", "2");
        // The preference holds minutes as a string, so the default "2" gives 2 * 60 = 120 seconds;
        // a value of 0 starts no first run below.
        TIMER_PERIOD = Integer.valueOf(guaranteed_delivery_retry_interval) * 60;  //convert minutes to seconds

        try {
            // If building a player for the system notification sound throws, the sound bundled as
            // a raw resource is used instead.
            player = MediaPlayer.create(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        } catch (Exception ex) {
            ex.printStackTrace();
            player = MediaPlayer.create(this, R.raw.notification);
        }

        timer = new Timer();
        StringBuilder builder = new StringBuilder("onCreate TIMER_PERIOD(sec): ");
        android.device.StringHelpers.logDebugAppendedValueFirst(TIMER_PERIOD, "SendPendingDataService", builder);
        if (TIMER_PERIOD > 0) {
            runFlag = true;
            // Calling run() directly executes the first cycle at once on the thread running
            // onCreate, not on the Timer thread.
            new mainTask().run();
        }

        this.runFlag = true;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        if (timer != null) {
            // Stops any pending delayed run; nulling the static field matters because later cycles
            // replace it with a new Timer.
            timer.cancel();
            timer = null;
        }

        if (mInstanceUploaderTask != null && mInstanceUploaderTask.getStatus() != AsyncTask.Status.FINISHED) {
            // Cancels an upload still in progress so it does not keep running after the service is
            // gone.
            mInstanceUploaderTask.cancel(true);
        }

        runFlag = false;
        Log.i(TAG, "Set isSendingPendingRecords = FALSE");
        isSendingPendingRecords = false;
    }

    /**
     * One cycle of the upload loop; it is scheduled once per delay rather than at a fixed rate,
     * and each cycle schedules the next.
     */
    public class mainTask extends TimerTask {
        private mainTask() {}

        @Override
        public void run() {
            Log.d(TAG, "Service Task runs: ");
            try {
                if (runFlag) {
                    Log.i(TAG, "isSendingPendingRecords = " + isSendingPendingRecords);
                    // The flag is set before uploading and is set back to false by every path that
                    // ends the cycle, so a run that fires while an upload is in progress does
                    // nothing.
                    if (!isSendingPendingRecords) {
                        Log.i(TAG, "Set isSendingPendingRecords = TRUE");
                        isSendingPendingRecords = true;
                        uploadPendingData();
                    }
                }
            } catch (OutOfMemoryError ex) {
                ex.printStackTrace();
            } catch (StackOverflowError ex) {
                ex.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            Log.d(TAG, "Service Task done: ");
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {
        Log.d(TAG, "onStart");
    }

    @SuppressLint("Range")
    private void uploadPendingData() {
        Cursor c = null;
        // true once the DB has been committed and closed before uploading
        boolean dbReleased = false;
        // true once the uploader task has been started; it reschedules the timer itself
        boolean uploadStarted = false;
        FileDbAdapter mFileDb = new FileDbAdapter(this);
        try {
            mFileDb.open();
            mFileDb.beginTransaction2();

            Log.i(TAG, "uploadPendingData: unlockPendingFiles");
            // Runs before any new rows are read; the error paths below make the same call, pairing
            // with lockPendingFiles.
            mFileDb.unlockPendingFiles();

            // Two gates: a missing or slow Wi-Fi connection skips the cycle, and so does an
            // available network when sending over Wi-Fi only is enabled.
            if (StringUtils.isNoWifiOrSlow(SendPendingDataService.this)) {
                Log.i(TAG, "uploadPendingData: no wifi or slow speed");
                Log.i(TAG, "Set isSendingPendingRecords = FALSE");
                isSendingPendingRecords = false;
            } else if (AppUtils.instance.isNetworkAvailable(SendPendingDataService.this)
                    && AppUtils.isSendOverWifiOnly(SendPendingDataService.this)) {
                Log.i(TAG, "uploadPendingData: not send due to [SendOverWifiOnly]");
                Log.i(TAG, "Set isSendingPendingRecords = FALSE");
                isSendingPendingRecords = false;
            } else {
                c = mFileDb.fetchPendingFiles();
                try {
                    if (c != null && c.getCount() > 0) {
                        Log.i(TAG, "uploadPendingData: pending count: " + c.getCount());
                        //把待发送的记录放进队列
                        ArrayList<String[]> sendQ = new ArrayList<String[]>();
                        ArrayList<String> sendPaths = new ArrayList<String>();
                        for (; !c.isAfterLast(); c.moveToNext()) {
                            String type = c.getString(c.getColumnIndex("type"));
                            String form_name = c.getString((c.getColumnIndex("form_name")));
                            Log.i(TAG, "uploadPendingData: type: " + type + " : " + form_name);
                            // Non-form rows are queued by id and type, and all other rows by
                            // instance path. Example: a "pending_modify" row with _id 7 becomes
                            // ["7", "pending_modify"] in sendQ, while a form row adds its path to
                            // sendPaths.
                            if ("pending_modify".equals(type) ||
                                    "pending_send_status".equals(type) ||
                                    "pending_send_gps".equals(type)) {
                                String[] pendingRecords = new String[2];
                                pendingRecords[0] = String.valueOf(c.getLong((c.getColumnIndex("_id"))));
                                pendingRecords[1] = type;
                                sendQ.add(pendingRecords);
                            } else {
                                String instancePath = c.getString((c.getColumnIndex("path")));
                                sendPaths.add(instancePath);
                            }
                        }
                        //锁定待发送的记录
                        mFileDb.lockPendingFiles();
                        c.close();
                        Log.i(TAG, "uploadPendingData: Locked Pending files ");
                        // The transaction is committed and the database closed before the sends
                        // below, so none of the network work happens while this method holds the
                        // database; dbReleased tells the catch and finally blocks not to close it
                        // again.
                        mFileDb.commitTransaction();
                        mFileDb.clearCache();
                        mFileDb.close2();
                        dbReleased = true;
                        Log.i(TAG, "uploadPendingData: finalize DB");

                        //Send pending modify and send status records
                        for (int i = 0; i < sendQ.size(); i++) {
                            String[] record = sendQ.get(i);
                            String type = record[1];
                            // The id was stored as a string in the queue and is parsed back here;
                            // these sends run one after another on this thread and finish before
                            // the form upload is started.
                            if ("pending_modify".equals(type)) {
                                ModifyData mModifyResults = new ModifyData();
                                mModifyResults.fileId = Long.parseLong(record[0]);
                                CsvHelper.instance.modifyData(this, mModifyResults);
                            } else if ("pending_send_status".equals(type)) {
                                DispatchStatusData mDispatchStatusData = new DispatchStatusData();
                                mDispatchStatusData.fileId = Long.parseLong(record[0]);
                                DispatchStatusSender.INSTANCE.sendDispatchStatus(this, mDispatchStatusData);
                            } else if ("pending_send_gps".equals(type)) {
                                StatusToGpsData statusToGpsData = new StatusToGpsData();
                                statusToGpsData.fileId = Long.parseLong(record[0]);
                                SendStatusToGps.instance.uploadStatusToGps(this, statusToGpsData);
                            }
                        }

                        //Send pending form records.
                        String[] instances = sendPaths.toArray(new String[sendPaths.size()]);
                        // Forms are posted to the data center URL with "/submission" appended.
                        String urlString = AppUtils.getDataCenterUrl(this) + "/submission";
                        mInstanceUploaderTask.sUrl = urlString;
                        mInstanceUploaderTask.sendMedia = true;
                        mInstanceUploaderTask.setListener(this);
                        mInstanceUploaderTask.context = this;
                        // Executed even when sendPaths is empty, for example when every pending
                        // row was a status or GPS record; the task's callback still ends the
                        // cycle.
                        mInstanceUploaderTask.execute(instances);
                        // Marks that uploadingComplete will reschedule, so the end of this method
                        // must not schedule a second run.
                        uploadStarted = true;

                        Log.i(TAG, "uploadPendingData: Done");
                    } else {
                        // No pending rows: the cursor is closed, and the flag is cleared so the
                        // next scheduled run can start a cycle.
                        if (c != null && !c.isClosed()) {
                            c.close();
                            c = null;
                        }
                        Log.i(TAG, "uploadPendingData: there is no pending record !");
                        Log.i(TAG, "Set isSendingPendingRecords = FALSE");
                        isSendingPendingRecords = false;
                    }
                } catch (Exception e) {
                    Log.i(TAG, "uploadPendingData: Exception " + e.toString());
                    // A failure before the database was released must undo the row locks and
                    // commit; after release, only the guard flag needs resetting.
                    if (!dbReleased) {
                        if (c != null) c.close();
                        mFileDb.unlockPendingFiles();
                        mFileDb.commitTransaction();
                        Log.i(TAG, "uploadPendingData: finalize DB 2B");
                    }
                    Log.i(TAG, "Set isSendingPendingRecords = FALSE");
                    isSendingPendingRecords = false;
                } catch (Error e) {
                    Log.i(TAG, "uploadPendingData: Exception " + e.toString());
                    if (!dbReleased) {
                        if (c != null) c.close();
                        mFileDb.unlockPendingFiles();
                        mFileDb.commitTransaction();
                        Log.i(TAG, "uploadPendingData: finalize DB 2A");
                    }
                    Log.i(TAG, "Set isSendingPendingRecords = FALSE");
                    isSendingPendingRecords = false;
                }
            }
        } catch (Exception e) {
            // Reached when opening the database or the network checks fail; the finally block
            // below still closes the database.
            e.printStackTrace();
            Log.i(TAG, "Set isSendingPendingRecords = FALSE");
            isSendingPendingRecords = false;
        } catch (Error e) {
            e.printStackTrace();
            Log.i(TAG, "Set isSendingPendingRecords = FALSE");
            isSendingPendingRecords = false;
        } finally {
            // Closes the database on every path that did not already close it after locking.
            if (!dbReleased) {
                mFileDb.clearCache();
                mFileDb.close2();
                Log.i(TAG, "uploadPendingData: finalize DB 3");
            }
        }

        // Schedules the next cycle when no upload is in progress; with the default 120 seconds the
        // delay is 120 * 1000 = 120000 ms.
        if (!uploadStarted) {
            Log.i(TAG, "uploadCompletedData done: ");
            timer = new Timer();
            timer.schedule(new mainTask(), TIMER_PERIOD * 1000);
        }
    }

    /**
     * Called by the uploader with rows laid out as [path, status, key, error code]. It reopens the
     * database, detaches itself as listener and records the outcome for each row by status. It
     * then deletes uploaded folders, unlocks and commits, deletes sent media by key, releases the
     * database and clears the guard. Finally it notifies the user and schedules the next cycle.
     */
    @Override
    public void uploadingComplete(ArrayList<String[]> result) {
        Log.d(TAG, "uploadingComplete, result:" + Arrays.deepToString(result.toArray()));
        Intent intent = new Intent(BROADCAST_SEND_ACTION);
        FileDbAdapter fileDbAdapter = new FileDbAdapter(this);
        fileDbAdapter.open();
        fileDbAdapter.beginTransaction2();
        ArrayList<String> uploadedInstances = new ArrayList<String>();
        ArrayList<String> deleteSmsKeyList = new ArrayList<String>();
        int success = 0;
        int failed = 0;
        try {

            /**
             * Taking back control of DB
             */
            if (mInstanceUploaderTask != null) mInstanceUploaderTask.setListener(null);

            // An empty result skips all per-row handling, but rows are still unlocked and the
            // transaction committed below.
            int results = result.size();
            if (results > 0) {
                for (int i = 0; i < results; i++) {
                    String m = result.get(i)[1];
                    // Non-media submissions are recorded with type "submitted_non_media" and
                    // counted neither as success nor as failure.
                    if (m.equals("non-media sent")) {
                        fileDbAdapter.insertFile(result.get(i)[0], "submitted_non_media", result.get(i)[2]);
                    } else if (result.get(i)[1].equals("upload_deleted")) {
                        // Each failure status asks canRetrySending first; once retries are used up
                        // the file is passed to markFileAsInstance, otherwise its record is saved
                        // with an empty key.
                        if (!canRetrySending(fileDbAdapter, result.get(i)[0], result.get(i)[3])) {
                            fileDbAdapter.markFileAsInstance(result.get(i)[0]);
                        } else {
                            fileDbAdapter.saveFileRecord(result.get(i)[0], "");
                        }
                        failed++;
                    } else if (result.get(i)[1].equals("big_file")) {
                        // big files are left untouched and not counted
                    } else if (result.get(i)[1].equals("upload_cancelled")) {
                        // Cancelled uploads are reset to "complete" and are not counted.
                        fileDbAdapter.insertFile(result.get(i)[0], "complete", result.get(i)[2]);
                    } else if (result.get(i)[1].equals("invalid_data")) {
                        Log.d(TAG, "uploadingComplete ACTION_INVALID_DATA path:" + result.get(i)[0]);
                        // Invalid data that may still be retried is reset to "complete" for the
                        // next cycle.
                        if (!canRetrySending(fileDbAdapter, result.get(i)[0], result.get(i)[3])) {
                            fileDbAdapter.markFileAsInstance(result.get(i)[0]);
                        } else {
                            fileDbAdapter.insertFile(result.get(i)[0], "complete", result.get(i)[2]);
                        }
                        failed++;
                    } else if (result.get(i)[1].equals("media_invalid_data")) {
                        Log.d(TAG, "uploadingComplete ACTION_MEDIA_INVALID_DATA path:" + result.get(i)[0]);
                        // For this status and for "upload_failed", a retryable file's row is left
                        // as it is; only exhausted files are changed.
                        if (!canRetrySending(fileDbAdapter, result.get(i)[0], result.get(i)[3])) {
                            fileDbAdapter.markFileAsInstance(result.get(i)[0]);
                        }
                        failed++;
                    } else if (result.get(i)[1].equals("upload_failed")) {
                        if (!canRetrySending(fileDbAdapter, result.get(i)[0], result.get(i)[3])) {
                            fileDbAdapter.markFileAsInstance(result.get(i)[0]);
                        }
                        failed++;
                    } else if (result.get(i)[1].equals("upload_completed_failed")) {
                        // Retryable files of this status and of "media sent failed" keep their key
                        // through saveFileRecord.
                        if (!canRetrySending(fileDbAdapter, result.get(i)[0], result.get(i)[3])) {
                            fileDbAdapter.markFileAsInstance(result.get(i)[0]);
                        } else {
                            fileDbAdapter.saveFileRecord(result.get(i)[0], result.get(i)[2]);
                        }
                        failed++;
                    } else if (result.get(i)[1].equals("media sent failed")) {
                        if (!canRetrySending(fileDbAdapter, result.get(i)[0], result.get(i)[3])) {
                            fileDbAdapter.markFileAsInstance(result.get(i)[0]);
                        } else {
                            fileDbAdapter.saveFileRecord(result.get(i)[0], result.get(i)[2]);
                        }
                        failed++;
                    } else {
                        // Any status not matched above counts as a success: the path and key are
                        // kept for folder and media deletion, and the row is rewritten with an
                        // empty type.
                        uploadedInstances.add(result.get(i)[0]);
                        deleteSmsKeyList.add(result.get(i)[2]);

                        fileDbAdapter.insertFile(result.get(i)[0], "", result.get(i)[2]);
                        success++;

                        // With purge backup enabled, a "backup" row is added that copies the
                        // project and form fields of the sent file, using the path from
                        // getBackupPath; a failure here is logged and does not stop the loop.
                        if (AppUtils.instance.isPurgeBackupEnabled(this)) {
                            try {
                                String oldPath = result.get(i)[0];
                                Cursor fileCursor = fileDbAdapter.queryFileDetails(oldPath, null);
                                if (fileCursor.getCount() > 0) {
                                    String backupFilename = AppUtils.getBackupPath(oldPath, StoragePaths.backupInstancesDir);
                                    if (backupFilename != null) {
                                        String projectId = fileCursor.getString(fileCursor.getColumnIndex("project_id"));
                                        String projectName = fileCursor.getString(fileCursor.getColumnIndex("project_name"));
                                        String formId = fileCursor.getString(fileCursor.getColumnIndex("form_id"));
                                        String formName = fileCursor.getString(fileCursor.getColumnIndex("form_name"));
                                        String formKey = fileCursor.getString(fileCursor.getColumnIndex("form_key"));

                                        fileDbAdapter.insertFile2(backupFilename, "backup", "",
                                                projectId, projectName, formId, formName, formKey, "");

                                        String customPackageName = "com.example.partner.android";
                                        // Caregiver info is moved to the backup path only when the
                                        // app's package name equals this constant.
                                        if (getPackageName().equals(customPackageName)) {
                                            fileDbAdapter.updateCaregiverInfo(oldPath, backupFilename);
                                        }
                                    }
                                } else {
                                    Log.e(TAG, "folder not exists: " + oldPath);
                                }
                                fileCursor.close();
                            } catch (Exception e) {
                                Log.e(TAG, "backup sent form before deleting error ");
                                e.printStackTrace();
                            }
                        }
                    }
                }// for loop

                for (String instancePath : uploadedInstances) {
                    // Deletes the whole folder holding the instance file, e.g.
                    // "/sdcard/forms/a_1/a_1.xml" gives "/sdcard/forms/a_1".
                    String folder = instancePath.substring(0, instancePath.lastIndexOf("/"));
                    FileUtils.deleteDirectory(folder);
                }
                //Delete all upload completed form record
                fileDbAdapter.cleanFilesByType(this, "instance");
            }// if condition
        } catch (Exception e) {
            // Any exception in the per-row handling lands here, and the unlock and commit below
            // still run.
            Log.e(TAG, "null pointer due to cancelling");
        }

        try {
            // Unlocking here releases the rows locked in uploadPendingData, including rows that
            // will be retried next cycle.
            fileDbAdapter.unlockPendingFiles();
            fileDbAdapter.commitTransaction();
            if (mInstanceUploaderTask != null) {
                Log.d(TAG, "uploadingComplete deleteSmsKeyList.size:" + deleteSmsKeyList.size());
                for (String deleteSmsKey : deleteSmsKeyList) {
                    // Media for successful uploads is deleted by the key from each result row,
                    // after the commit.
                    mInstanceUploaderTask.deleteMediaFileSent(deleteSmsKey);
                }
            }
        } finally {
            /**
             * Relinquishing control of DB
             */
            fileDbAdapter.clearCache();
            // The finally block makes sure the database is closed and the guard cleared even if
            // the unlock or commit throws.
            fileDbAdapter.close2();

            Log.i(TAG, "Set isSendingPendingRecords = FALSE");
            isSendingPendingRecords = false;
        }

        Log.e(TAG, "Service Task done: " + "at uploadingComplete" + " success: " + success + ", failed: " + failed);
        // The broadcast and sound happen only when a row was counted, so cancelled, big and
        // non-media results alone stay silent.
        if (success > 0 || failed > 0) {
            try {
                sendBroadcast(intent);
                player.start();
            } catch (OutOfMemoryError ex) {
                ex.printStackTrace();
            } catch (StackOverflowError ex) {
                ex.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            } catch (Error ex) {
                ex.printStackTrace();
            }
        }

        // Always called; it shows a toast when there were successes and broadcasts
        // BROADCAST_SEND_ACTION again.
        sendBroadcast(success, failed);
        timer = new Timer();
        timer.schedule(new mainTask(), TIMER_PERIOD * 1000);
        // A fresh task is needed because an AsyncTask instance can be executed only once.
        mInstanceUploaderTask = new InstanceUploaderTask();
    }

    @Override
    public void progressUpdate(int progress, int total) {

    }

    /**
     * Builds the result message: both counts above zero give the combined text, e.g. 3 and 1 give
     * send_successfully_failed with 3 and 1; successes alone give send_successfully; failures
     * alone or no counts show no toast.
     */
    private void sendBroadcast(int successCount, int failCount) {
        String notificationMessage = "";

        if (successCount > 0 && failCount > 0) {
            notificationMessage = getString(R.string.send_successfully_failed, Integer.valueOf(successCount), Integer.valueOf(failCount));

        } else if (successCount > 0 && failCount == 0) {
            notificationMessage = getString(R.string.send_successfully, Integer.valueOf(successCount));
        }

        if (!notificationMessage.equals("")) {
            Toast.makeText(this, notificationMessage, Toast.LENGTH_LONG).show();
        }

        // Sent whatever the counts, so listeners can refresh even after an empty cycle.
        sendBroadcast(new Intent(BROADCAST_SEND_ACTION));
    }

    /**
     * Tracks consecutive failures per file in the send log, keyed by path with -1 as the first
     * argument, and returns whether the file may be retried.
     */
    private boolean canRetrySending(FileDbAdapter fileDbAdapter, String filePath, String currentErrorCode) {
        boolean canRetry = true;
        try {
            Log.d(TAG, "canRetrySending:filePath:" + filePath + " errorCode:" + currentErrorCode);
            Cursor cursor = fileDbAdapter.getSendLog(-1, filePath);
            if (cursor != null && cursor.getCount() > 0) {
                String lastErrorCode = cursor.getString(cursor.getColumnIndex("last_error_code"));
                int retryCount = cursor.getInt(cursor.getColumnIndex("retry_count"));
                Log.d(TAG, "canRetrySending:filePath:" + filePath + " lastErrorCode:" + lastErrorCode + " current retryCount: " + retryCount);

                // Repeated error code: with a stored count of 4 the log is updated to 5 and a
                // retry is allowed; with 5 the log is deleted and false is returned.
                if (currentErrorCode.equals(lastErrorCode)) {
                    int maxRetryCount = 5;
                    if (retryCount < maxRetryCount) {
                        fileDbAdapter.updateSendLog(-1, filePath, currentErrorCode, retryCount + 1);
                    } else {
                        fileDbAdapter.deleteSendLog(-1, filePath);
                        canRetry = false;
                    }
                } else {
                    // A different error code restarts the count at 1, so only consecutive failures
                    // with the same code use up retries.
                    fileDbAdapter.updateSendLog(-1, filePath, currentErrorCode, 1);
                }
            } else {
                Log.d(TAG, "canRetrySending:sendLog NOT FOUND, ADD NEW: filePath: " + filePath + " errorCode:" + currentErrorCode);
                // A file with no log yet gets a new entry and is always allowed to retry.
                fileDbAdapter.addSendLog(-1, filePath, currentErrorCode);
            }

        } catch (Exception ex) {
            // An error while reading or writing the log leaves canRetry true, so the file stays
            // retryable.
            ex.printStackTrace();
        }
        return canRetry;
    }
}
