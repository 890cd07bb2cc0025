/*
 * Uploads the saved form instances whose paths arrive in the launching Intent, records each
 * outcome in the local file database and returns the outcome through the activity result. onCreate
 * may first launch StripeStatusSyncActivity and hold the upload until onActivityResult; otherwise
 * checkPermissionAndUpload leads to startUpload, which builds an InstanceUploaderTask that reports
 * back through progressUpdate and uploadingComplete. uploadingComplete sorts each result by its
 * status string, updates the counters and failedInstancePaths, deletes the sent folders and picks
 * the next managed dialog. The counters, sendResult and currentDialogId survive rotation through
 * the saved Bundle, and the task itself survives through onRetainNonConfigurationInstance.
 */
package org.raltalor.collect.android.activities;

import com.renvorio.doforms.android.listeners.SyncCompleteListener;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.StartUpSignUpActivity;
import com.renvorio.doforms.android.activities.StripeStatusSyncActivity;
import com.renvorio.doforms.android.services.GeofenceMonitorService;
import com.renvorio.doforms.android.services.SendPendingDataService;
import com.renvorio.doforms.android.tasks.SynchronizationVariablesTask;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils.UserVariables;
import com.renvorio.doforms.android.utilities.StringUtils;

import app.upload.UploadListener;

import paths.StoragePaths;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.preferences.ServerSettingsApplier;
import org.raltalor.collect.android.tasks.InstanceUploaderTask;
import org.raltalor.collect.android.utilities.FileUtils;

/**
 * Activity to upload completed forms.
 */
public class InstanceUploaderActivity extends Activity implements UploadListener, SyncCompleteListener {
    /**
     * Log tag for most messages in this activity; a few calls log under other tags.
     */
    private final static String t = "InstanceUploaderActivity";

    /**
     * Dialog ids passed to showDialog and removeDialog and matched in onCreateDialog.
     * DEFAULT_DIALOG_ID matches no case, so onCreateDialog returns null for it and onResume
     * creates nothing until a real dialog id has been stored.
     */
    private final static int DEFAULT_DIALOG_ID = 0;
    private final static int PROGRESS_DIALOG = 1;
    private final static int SLOW_SPEED_DIALOG = 2;
    private final static int BIG_FILE_DIALOG = 3;
    private final static int NO_INTERNET_DIALOG = 4;
    private final static int CANCELLING_DIALOG = 5;
    private final static int SEND_DETAILS_DIALOG = 6;
    /**
     * Request code for the StripeStatusSyncActivity launched in onCreate; onActivityResult only
     * reacts to this code.
     */
    private static final int STRIPE_SYNC_FOR_UPLOAD_REQUEST = 8717;

    /**
     * Bundle key under which bigFileSize is saved and restored.
     */
    private final static String BIG_FILE_SIZE = "bigfilesize";

    /**
     * Kept in a field so progressUpdate can change its message and enable or disable its Cancel
     * button while the task runs.
     */
    private ProgressDialog uploadProgressDialog;
    /**
     * Kept so progressUpdate can check isShowing before doing a deferred cancel.
     */
    private ProgressDialog cancelProgressDialog;
    /**
     * Shared by the slow-speed, big-file, summary and details cases of onCreateDialog; each build
     * replaces the previous reference.
     */
    private AlertDialog alertDialog;
    /**
     * The running upload task. It is handed over across a configuration change by
     * onRetainNonConfigurationInstance, and the big-file dialog replaces it with a new task for
     * each retry.
     */
    private InstanceUploaderTask uploaderTask;
    /**
     * Paths from the "instances" extra. uploadingComplete removes each path it handles and the
     * big-file Skip button removes the first entry, so after a round the list holds only paths not
     * yet handled, such as a big file waiting for the user.
     */
    public ArrayList<String> instancePaths;
    /**
     * Paths whose failure should be retried later; processForGuaranteeDelivery marks them pending
     * and removeStackFormListById resets an open form entry for them.
     */
    public ArrayList<String> failedInstancePaths;
    /**
     * True while the StripeStatusSyncActivity started by onCreate has not returned. It is saved in
     * the Bundle so a recreated activity neither starts the upload early nor opens a second sync
     * screen.
     */
    private boolean waitingForStripeSync = false;

    /**
     * Set when the user cancels while the task reports isNeedUpload as false; progressUpdate then
     * cancels the task at its next (-1, -1) report.
     */
    private boolean cancelRequested = false;
    /**
     * Size of the original selection, set in onCreate and overwritten from the Bundle after
     * rotation; later removals from instancePaths do not change it, so messages read as "2 of 5"
     * against the first count.
     */
    private int totalCount = 0;
    /**
     * Last progress value reported by the task; used to rebuild the progress message after
     * rotation.
     */
    private int totalCountDone = 0;
    /**
     * Reset to 0 at the start of each uploadingComplete, so it counts only the latest round, and
     * sent back in every result Intent.
     */
    private int totalCountSuccess = 0;
    /**
     * Never reset inside uploadingComplete, so failures from an earlier round, such as before a
     * big-file retry, are still counted in the summary.
     */
    private int totalCountFailed = 0;
    private int totalCountCancelled = 0;
    /**
     * Detail string of the last "big_file" result, shown as the size in BIG_FILE_DIALOG.
     */
    private String bigFileSize = "";
    /**
     * Set to true whenever a task is executed; saved and restored with the other state.
     */
    private boolean mediaOk = false;
    /**
     * Accumulated error_form lines, one per failed result, shown in SEND_DETAILS_DIALOG.
     */
    private String sendResult = "";

    // used to restore alert dialog on screen rotation
    private int currentDialogId = DEFAULT_DIALOG_ID;

    /**
     * From the launching Intent; when true and ServerSettingsApplier.canCheckForUpdates allows it,
     * the finishing paths start StartUpSignUpActivity after finish.
     */
    private boolean checkForUpdates = false;

    /**
     * Set by the Cancel button. It changes how uploadingComplete stores failed records (kept as
     * complete instead of counted) and makes the summary result forbid starting or loading a form.
     */
    private boolean userCancelled = false;

    /**
     * From the launching Intent. When true, cancelled or failed records are also given type
     * "pending", and the static SendPendingDataService flag is cleared at the end of
     * uploadingComplete and in onDestroy.
     */
    private boolean isSendingPendingRecords = false;
    /**
     * Set by a "media_invalid_data" result; it forces the summary dialog to show buttons even when
     * automatic retry is on.
     */
    private boolean hasGuaranteeFailure = false;
    /**
     * Paths reported as "add_to_pending_for_geofence"; processForGuaranteeDelivery checks this
     * list to pick the type "pending_for_geofence" over "pending".
     */
    ArrayList pendingGeofenceInstances;
    // onCreate
    // onResume <-+
    // onPause |
    // onResume |
    // ... |
    // onPause |
    // \_____/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(t, "onCreate");
        super.onCreate(savedInstanceState);

        // Both lists are created before the early return below so later code that reads them does
        // not meet null.
        failedInstancePaths = new ArrayList<String>();
        pendingGeofenceInstances = new ArrayList<String>();
        // Uses an empty layout; the visible interface of this activity is the managed dialogs.
        AppUtils.instance.setActivityContentView(this, R.layout.empty_layout);
        AppUtils.instance.setTitleText(this, getString(R.string.send_data));

        if (findViewById(android.R.id.empty) != null)
            findViewById(android.R.id.empty).setVisibility(View.GONE);
        // Retrieve values from the new instance when instance state is not null
        if (savedInstanceState != null) {
            // Read here rather than in onRestoreInstanceState so the dialog id is in place before
            // onResume calls showDialog with it.
            currentDialogId = savedInstanceState.getInt("key current dialog");
        }

        Intent i = getIntent();
        // check if called from SendPendingDataService
        isSendingPendingRecords = i.getBooleanExtra("isSendingPendingRecords", false);

        // Without the "instances" extra the method returns at the next check, and no task or
        // upload is started.
        checkForUpdates = i.getBooleanExtra("checkForUpdates", false);
        instancePaths = i.getStringArrayListExtra("instances");
        if (instancePaths == null) {
            return;
        }
        // Fixed from the Intent here; onRestoreInstanceState, which runs after onCreate,
        // overwrites it with the saved value on recreation.
        totalCount = instancePaths.size();

        // On recreation the saved flag is reused, so a sync launched by the first instance is not
        // launched again.
        if (savedInstanceState != null)
            waitingForStripeSync = savedInstanceState.getBoolean("stripe_sync_waiting", false);
        else {
            boolean syncStarted = false;
            // The static syncRunning flag keeps a second sync screen from opening. The selected
            // paths are passed along with it.
            if (!StripeStatusSyncActivity.syncRunning && instancePaths != null
                    && StripeStatusSyncActivity.hasPending(this, true)) {
                StripeStatusSyncActivity.syncRunning = true;
                Intent syncIntent = new Intent(this, StripeStatusSyncActivity.class);
                syncIntent.putStringArrayListExtra("stripe_sync_send_paths", instancePaths);
                startActivityForResult(syncIntent, STRIPE_SYNC_FOR_UPLOAD_REQUEST);
                Log.i("StripeStatusSync", "startBeforeUpload " + instancePaths.size() + " record(s)");
                syncStarted = true;
            }
            // Only true when the sync activity was actually started by this call.
            waitingForStripeSync = syncStarted;
        }

        // While waiting, the upload is started from onActivityResult instead of here.
        if ( waitingForStripeSync) {
            android.util.Log.i(t, "onCreate wait for StripeStatusSync");
            // uploaded later from onActivityResult with STRIPE_SYNC_FOR_UPLOAD_REQUEST request
        } else {
            checkPermissionAndUpload();
        } //if

        // For one specific application package, a view from the layout is hidden when it exists.
        if (getPackageName().equals("com.renvorio.bayada.android")) {
            if (findViewById(R.id.bayada_user) != null) {
                findViewById(R.id.bayada_user).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Starts the upload at once when READ_PHONE_STATE is granted; otherwise asks for it with
     * request code 0, and onRequestPermissionsResult then calls startUpload whatever the user
     * chose. Called from onCreate and from onActivityResult after the sync returns.
     */
    public void checkPermissionAndUpload()
    {
        boolean isPermGranted = (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED);
        Log.i(t, "onCreate READ_PHONE_STATE isPermGranted:" + isPermGranted);
        if (isPermGranted) {
            startUpload();
        } else {
            // The permission answer arrives asynchronously, so startUpload is not called on this
            // branch.
            requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 0);
            android.util.Log.i(t, "onCreate requestPermissions READ_PHONE_STATE");
        } //if
    } //checkPermissionAndUpload

    /**
     * Takes the retained task or builds a new one, then chooses among three paths: the
     * slow-connection dialog, a direct execute with the progress dialog, or a wifi-only alert that
     * ends the activity. When a usable retained task exists, only the listener is reattached.
     */
    public void startUpload()
    {
        android.util.Log.i(t, "startUpload");

        // Returns the task handed back by onRetainNonConfigurationInstance after a configuration
        // change, or null on a first launch.
        uploaderTask = (InstanceUploaderTask) getLastNonConfigurationInstance();
        // A retained task that never ran and has no managed dialog to run it is built again.
        if (uploaderTask != null && !uploaderTask.sendMedia && currentDialogId != SLOW_SPEED_DIALOG) {
            uploaderTask = null;
        }

        if (uploaderTask == null) {
            // setup dialog and upload task
            uploaderTask = new InstanceUploaderTask();

            // declare an object to the server url
            String mServerUrl = AppUtils.getDataCenterUrl(this) + "/submission";

            // Upload address is the data center URL with "/submission" appended; the big-file
            // retry builds the same address.
            uploaderTask.sUrl = mServerUrl;
            uploaderTask.context = this;
            // The activity is the UploadListener, so progressUpdate and uploadingComplete receive
            // the task's callbacks.
            uploaderTask.setListener(this);

            boolean isSlowConnection = StringUtils.isSlowConnection(this);

            if (isSlowConnection) {
                // The task is created but not executed; the dialog's Send anyway button executes
                // it and Cancel finishes the activity.
                showDialog(SLOW_SPEED_DIALOG);
            } else {
                WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                // Upload goes ahead when the wifi radio is enabled or when sending is not limited
                // to wifi; only the wifi-only setting with wifi off reaches the alert branch.
                if (wm.isWifiEnabled() || (!AppUtils.instance.isSendOverWifiOnly(this))) {
                    // you can upload over data
                    mediaOk = true;
                    // Marks the task as executed for the retained-task check in startUpload.
                    uploaderTask.sendMedia = true;
                    // totalCount still equals the list size here, so the array has no empty slots.
                    String[] params = instancePaths.toArray(new String[totalCount]);
                    // setBusy(false) before executing is paired with setBusy(true) at the start of
                    // uploadingComplete.
                    AppUtils.instance.setBusy(this,false);
                    uploaderTask.execute(params);
                    // onCreateDialog stores PROGRESS_DIALOG as currentDialogId, so the spinner is
                    // rebuilt after rotation.
                    showDialog(PROGRESS_DIALOG);
                } else {
                    // wifi is off while sending is limited to wifi
                    View layoutView = View.inflate(this, R.layout.no_internet_dialog, null);
                    ImageView dialogImageView = layoutView.findViewById(R.id.image);
                    dialogImageView.setImageResource(android.R.drawable.ic_dialog_info);
                    TextView msgtxt = layoutView.findViewById(R.id.text);
                    final AlertDialog dialog = new AlertDialog.Builder(this).create();

                    dialog.setCustomTitle(layoutView);

                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
                    // Any retry interval other than "0", including the default "2", counts as
                    // automatic retry: the message is shown for 5 seconds, then every selected
                    // path is marked pending and the activity finishes with RESULT_OK.
                    if (!settings.getString("guaranteed_delivery_retry_interval", "2").equals("0")) {
                        Log.d(t, "createSendOverWifiOnlyAlert - autoRetrySending");
                        msgtxt.setText(getResources().getString(R.string.guaranteed_delivery_send_failed_message));
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                                Log.i(t, "callback for autoRetrySending");
                                FileDbAdapter fda = new FileDbAdapter(InstanceUploaderActivity.this);
                                fda.open();
                                // updateFileType2 gives each selected path the type "pending" so
                                // it is queued for a later send.
                                for (int i = 0; i < instancePaths.size(); i++) {
                                    fda.updateFileType2(instancePaths.get(i), "pending");
                                }
                                fda.close2();
                                Intent resultIntent = new Intent();
                                resultIntent.putExtra("success", true);
                                resultIntent.putExtra("canStartNewFormAfterSending", true);
                                resultIntent.putExtra("KEY_IS_SUBMIT_ALL_COUNT_SUCCESS", totalCountSuccess);
                                setResult(Activity.RESULT_OK, resultIntent);
                                finish();
                            }
                        }, 5000);
                    } else {
                        Log.d(t, "createSendOverWifiOnlyAlert - normal");
                        // Both format arguments are the selection size, so three selected forms
                        // read as 3 of 3 failed.
                        msgtxt.setText(getResources().getString(R.string.upload_some_failed_over_wifi_only,
                                instancePaths.size(), instancePaths.size()));
                        // The details button builds one error_form line per path, numbered from 1,
                        // each with the reason "no Wifi connection", then opens
                        // SEND_DETAILS_DIALOG.
                        dialog.setButton2(getString(R.string.upload_error_details), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Cleared first so pressing the button again does not append the
                                // same lines twice.
                                sendResult = "";
                                for (int i = 0; i < instancePaths.size(); i++) {
                                    sendResult += getString(R.string.error_form, new Object[]{i + 1, "no Wifi connection"});
                                }
                                showDialog(SEND_DETAILS_DIALOG);
                            }
                        });
                        // OK finishes with the same result extras as the automatic path but
                        // without marking any path pending.
                        dialog.setButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int id) {
                                Intent resultIntent = new Intent();
                                resultIntent.putExtra("success", true);
                                resultIntent.putExtra("canStartNewFormAfterSending", true);
                                resultIntent.putExtra("KEY_IS_SUBMIT_ALL_COUNT_SUCCESS", totalCountSuccess);
                                setResult(Activity.RESULT_OK, resultIntent);
                                finish();
                            }
                        });
                    }

                    // Not cancelable, so the user has to press a button or, with automatic retry,
                    // wait for the timer.
                    dialog.setCancelable(false);
                    dialog.show();
                }
            }
        } else {
            uploaderTask.setListener(this);
        }
    } //startUpload

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Reacts only to the sync started in onCreate and only while the flag is still set;
        // resultCode is logged but not checked, so the upload proceeds whatever the sync returned.
        if (requestCode == STRIPE_SYNC_FOR_UPLOAD_REQUEST) {
            if (waitingForStripeSync) {
                Log.i(t, "onActivityResult StripeStatusSync done: " + resultCode);
                // Cleared before uploading so a later result with the same request code starts
                // nothing.
                waitingForStripeSync = false;
                checkPermissionAndUpload();
            } //if
        } //if
    } //onActivityResult

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        android.util.Log.i(t, "onRequestPermissionsResult READ_PHONE_STATE isPermGranted:" + (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)==PackageManager.PERMISSION_GRANTED));
        // startUpload runs even when the permission was denied; the grant state is only logged.
        startUpload();
    } //onRequestPermissionsResult

    /**
     * Runs after onCreate on recreation and restores the counters, sendResult, mediaOk and
     * bigFileSize with the keys written in onSaveInstanceState. currentDialogId and the sync flag
     * are read in onCreate instead, since they are needed earlier.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.i(t, "onRestoreInstanceState");
        super.onRestoreInstanceState(savedInstanceState);

        // Over-write some member variables that may have been reset...
        totalCount = savedInstanceState.getInt("totalcount");
        totalCountDone = savedInstanceState.getInt("totalcountdone");
        totalCountSuccess = savedInstanceState.getInt("totalcountsuccess");
        totalCountFailed = savedInstanceState.getInt("totalcountfailed");
        totalCountCancelled = savedInstanceState.getInt("totalcountcancelled");
        sendResult = savedInstanceState.getString("sendresult");
        mediaOk = savedInstanceState.getBoolean("mediaok");
        bigFileSize = savedInstanceState.getString(BIG_FILE_SIZE);
    }

    @Override
    protected void onResume() {
        Log.i(t, "onResume");

        // The retained task may still point at the activity that was destroyed, so the listener is
        // set to this instance on every resume.
        if (uploaderTask != null) {
            uploaderTask.setListener(this);
        }

        // Rebuilds the dialog that onPause removed by running onCreateDialog for the stored id
        // again.
        showDialog(currentDialogId);

        super.onResume();
    }

    @Override
    protected void onPause() {
        Log.i(t, "onPause");
        // Removing the managed dialog on pause keeps it from outliving this activity instance;
        // onResume creates a fresh one from currentDialogId.
        removeCurrentDialog();
        super.onPause();
    }

    /**
     * Removes only the dialog whose id is current; the unmanaged wifi-only and synchronizing
     * dialogs are not affected.
     */
    private void removeCurrentDialog() {
        removeDialog(currentDialogId);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // pass the thread on restart
        Log.i(t, "onRetainNonConfigurationInstance");
        // Picked up by getLastNonConfigurationInstance in startUpload so a running task is kept
        // across rotation instead of being started again.
        return uploaderTask;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.i(t, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
        // Keys written here must match the reads in onCreate and onRestoreInstanceState.
        outState.putBoolean("stripe_sync_waiting", waitingForStripeSync);
        outState.putInt("totalcount", totalCount);
        outState.putInt("totalcountdone", totalCountDone);
        outState.putInt("totalcountsuccess", totalCountSuccess);
        outState.putInt("totalcountfailed", totalCountFailed);
        outState.putInt("totalcountcancelled", totalCountCancelled);

        outState.putString("sendresult", sendResult);
        outState.putBoolean("mediaok", mediaOk);
        outState.putString(BIG_FILE_SIZE, bigFileSize);

        // Read back in onCreate so onResume can reopen the same dialog.
        outState.putInt("key current dialog", currentDialogId);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Each case builds a new dialog, stores its id in currentDialogId for onResume and returns
        // it; an exception in a case breaks out of the switch and null is returned, so no dialog
        // is shown.
        switch (id) {
            case PROGRESS_DIALOG:
                try {
                    uploadProgressDialog = new ProgressDialog(this);
                    uploadProgressDialog.setTitle(getString(R.string.uploading_data));
                    uploadProgressDialog.setMessage(getString(R.string.please_wait));
                    uploadProgressDialog.setIndeterminate(true);
                    uploadProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    uploadProgressDialog.setCancelable(false);
                    // The positive button is labelled Cancel and handled by cancelClickListener;
                    // progressUpdate enables it only when the task reports isNeedUpload.
                    uploadProgressDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                            getString(R.string.cancel), cancelClickListener);
                    // After rotation the rebuilt spinner shows the restored progress, such as 3 of
                    // 5, instead of the plain wait text.
                    if (totalCountDone > 0) {
                        uploadProgressDialog.setMessage(getResources().getString(
                                R.string.sendingXofYitems, totalCountDone, totalCount));
                    }
                    currentDialogId = PROGRESS_DIALOG;
                    uploadProgressDialog.setOnKeyListener(searchKeyBlocker); // for using search key when dialog appears
                    // On API 28 and later the message is set again after one second; the Runnable
                    // reads the field, so it updates whichever progress dialog the field holds at
                    // that moment.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        Handler hand2 = new Handler();
                        hand2.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                uploadProgressDialog.setMessage(getString(R.string.please_wait) + "\n\t");  //force redraw
                            }
                        }, 1000);
                    } //if ANDROID.P
                    return uploadProgressDialog;

                } catch (Exception ex) {
                    break;
                }

            case SLOW_SPEED_DIALOG:
                try {
                    alertDialog = new AlertDialog.Builder(this).create();
                    alertDialog.setMessage(getString(R.string.slow_speed_connection_msg));
                    // One listener serves both buttons and tells them apart by the button
                    // constant.
                    DialogInterface.OnClickListener smsDialogListener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int i) {
                            switch (i) {
                                case DialogInterface.BUTTON_NEGATIVE: // cancel
                                    dialog.dismiss();
                                    // Cancel ends the activity without uploading and without
                                    // calling setResult.
                                    finish();
                                    break;
                                case DialogInterface.BUTTON_POSITIVE: // send anyway
                                    dialog.dismiss();
                                    // Removed explicitly so the id is no longer managed;
                                    // showDialog(PROGRESS_DIALOG) then makes the progress dialog
                                    // the current one.
                                    removeDialog(SLOW_SPEED_DIALOG);
                                    mediaOk = true;
                                    // Same steps as the direct path in startUpload, run on the
                                    // task created there.
                                    uploaderTask.sendMedia = true;
                                    String[] params = instancePaths.toArray(new String[totalCount]);
                                    AppUtils.instance.setBusy(InstanceUploaderActivity.this,false);
                                    uploaderTask.execute(params);
                                    showDialog(PROGRESS_DIALOG);
                                    break;
                            }
                        }
                    };
                    alertDialog.setCancelable(false);
                    alertDialog.setButton(getString(R.string.send_anyway), smsDialogListener);
                    alertDialog.setButton2(getString(R.string.cancel), smsDialogListener);
                    currentDialogId = SLOW_SPEED_DIALOG;
                    alertDialog.setOnKeyListener(searchKeyBlocker); // for using search key when dialog appears
                    return alertDialog;

                } catch (Exception ex) {
                    break;
                }

            case BIG_FILE_DIALOG:
                try {
                    alertDialog = new AlertDialog.Builder(this).create();
                    alertDialog.setMessage(getString(R.string.big_send_file_msg, bigFileSize));
                    // Each button restarts the upload with a new task and an action string for it:
                    // Skip drops the first remaining path and uses "check_big_file", OK uses
                    // "check_first_big_file" and OK All uses "ok_all_big_file". For example, with
                    // paths [a, b], Skip leaves [b] and sends it.
                    DialogInterface.OnClickListener bigSendFileDialogListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Removes BIG_FILE_DIALOG, which is the current id, before the
                            // progress dialog replaces it.
                            removeCurrentDialog();

                            String action = "";
                            switch (id) {
                                case DialogInterface.BUTTON_NEGATIVE: // skip
                                    instancePaths.remove(0);
                                    // When Skip removes the last path, the task is cancelled and
                                    // the activity finishes without a new upload.
                                    if (instancePaths.size() == 0) {
                                        uploaderTask.cancel(true);
                                        uploaderTask = null;
                                        finish();
                                        return;
                                    }
                                    action = "check_big_file";
                                    break;
                                case DialogInterface.BUTTON_POSITIVE: // Check This again
                                    action = "check_first_big_file";
                                    break;
                                case DialogInterface.BUTTON_NEUTRAL: // Ok All
                                    action = "ok_all_big_file";
                                    break;
                            }

                            // A fresh task is built for each retry instead of executing the
                            // finished one again.
                            uploaderTask = null;
                            uploaderTask = new InstanceUploaderTask();

                            // declare an object to the server url
                            String mServerUrl = AppUtils.getDataCenterUrl(InstanceUploaderActivity.this) + "/submission";
                            uploaderTask.sUrl = mServerUrl;
                            uploaderTask.setListener(InstanceUploaderActivity.this);
                            uploaderTask.context = InstanceUploaderActivity.this;
                            mediaOk = true;
                            uploaderTask.sendMedia = true;
                            uploaderTask.action = action;
                            // Sized from the current list, which may be shorter than totalCount
                            // after earlier rounds and skips.
                            String[] params = instancePaths.toArray(new String[instancePaths.size()]);

                            AppUtils.instance.setBusy(InstanceUploaderActivity.this,false);
                            uploaderTask.execute(params);

                            showDialog(PROGRESS_DIALOG);
                        }
                    };
                    alertDialog.setCancelable(false);
                    alertDialog.setButton(getString(R.string.ok), bigSendFileDialogListener);
                    alertDialog.setButton2(getString(R.string.skip), bigSendFileDialogListener);
                    alertDialog.setButton3(getString(R.string.ok_all), bigSendFileDialogListener);
                    currentDialogId = BIG_FILE_DIALOG;
                    alertDialog.setOnKeyListener(searchKeyBlocker); // for using search key when dialog appears
                    return alertDialog;
                } catch (Exception ex) {
                    break;
                }

            // Summary dialog after a round. Its message depends on the counts: for example 2 sent
            // and 1 failed out of 3 uses upload_uccessful_and_failed with (2, 3, 1, 3); with no
            // successes and no failures the message stays empty.
            case NO_INTERNET_DIALOG:
                try {
                    View layoutView;
                    layoutView = View.inflate(this, R.layout.no_internet_dialog, null);

                    ImageView dialogImageView = layoutView.findViewById(R.id.image);
                    dialogImageView.setImageResource(android.R.drawable.ic_dialog_info);
                    TextView msgtxt = layoutView.findViewById(R.id.text);

                    alertDialog = new AlertDialog.Builder(this).create();
                    alertDialog.setCustomTitle(layoutView);
                    String error = "";
                    if (totalCountSuccess > 0 && totalCountFailed > 0) {
                        error = getString(R.string.upload_uccessful_and_failed, totalCountSuccess, totalCount,
                                totalCountFailed, totalCount);
                    } else if (totalCountSuccess > 0 && totalCountFailed == 0) {
                        error = getString(R.string.upload_all_successful, totalCountSuccess, totalCount);
                    } else if (totalCountSuccess == 0 && totalCountFailed > 0) {
                        // The failed-only message has a separate wording when sending is limited
                        // to wifi.
                        int upload_some_failed_stringResId = AppUtils.instance.isSendOverWifiOnly(this)? R.string.upload_some_failed_over_wifi_only:R.string.upload_some_failed;
                        error = getString(upload_some_failed_stringResId, totalCountFailed, totalCount);
                    }

                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
                    // Only the value "0" turns automatic retry off; any other value, and the
                    // default "2", keeps it on.
                    String currentSetting = settings.getString("guaranteed_delivery_retry_interval", "2");
                    boolean autoRetrySending = true;
                    if (currentSetting.equals("0")) {
                        autoRetrySending = false;
                    }

                    // With automatic retry on and at least one path in failedInstancePaths, the
                    // count message is replaced by the guaranteed-delivery text; failures counted
                    // without a listed path, such as invalid_data, keep the count message.
                    if (autoRetrySending) {
                        if (totalCountFailed > 0) {
                            if (failedInstancePaths != null && failedInstancePaths.size() > 0) {
                                msgtxt.setText(getString(R.string.guaranteed_delivery_send_failed_message));
                            } else {
                                msgtxt.setText(error);
                            }
                        } else {
                            msgtxt.setText(error);
                        }

                    } else {
                        msgtxt.setText(error);
                    }

                    //check for violation status
                    SharedPreferences sp = getSharedPreferences("ACCOUNT_VIOLATOR", MODE_PRIVATE);
                    Log.i("CommonUtils", "getAccountViolator " +sp.getString("ACCOUNT_VIOLATOR", ""));
                    if ("4".equals(sp.getString("ACCOUNT_VIOLATOR", "")))
                        msgtxt.setText(getString(R.string.violation_msg));

                    // OK handler: reports success and lets the caller start or load a form only
                    // when the user did not cancel.
                    DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            removeCurrentDialog();

                            Intent i = new Intent();
                            i.putExtra("success", true);
                            if (userCancelled) {
                                i.putExtra("canStartNewFormAfterSending", false);
                                i.putExtra("canLoadSavedForm", false);
                            } else {
                                i.putExtra("canStartNewFormAfterSending", true);
                                i.putExtra("canLoadSavedForm", true);
                            }
                            i.putExtra("KEY_IS_SUBMIT_ALL_COUNT_SUCCESS", totalCountSuccess);
                            setResult(Activity.RESULT_OK, i);
                            finish();

                            // finish only schedules the close, so the update screen is still
                            // started after it.
                            if (checkForUpdates && ServerSettingsApplier.canCheckForUpdates(InstanceUploaderActivity.this)) {
                                Intent updateForm = new Intent(getApplicationContext(), StartUpSignUpActivity.class);
                                startActivity(updateForm);
                            }
                        }
                    };

                    // Buttons are shown only when something failed and either automatic retry is
                    // off or a media_invalid_data result occurred; in every other case the dialog
                    // has no buttons, cannot be cancelled and is closed by the 5 second timer
                    // below.
                    if (totalCountFailed > 0 && (!autoRetrySending || hasGuaranteeFailure)) {
                        alertDialog.setButton(getString(R.string.ok), dialogListener);
                        alertDialog.setButton2(getString(R.string.upload_error_details), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                removeCurrentDialog();
                                showDialog(SEND_DETAILS_DIALOG);
                            }
                        });
                        // On this path failed records are not given type pending; only an open
                        // form entry for them is reset.
                        removeStackFormListById();
                    } else {
                        // After 5 seconds: marks failures for retry if enabled, dismisses the
                        // summary, sets RESULT_OK, then either synchronizes user variables or
                        // finishes, and finally may broadcast a pending-data event and reset
                        // counters.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(InstanceUploaderActivity.this);
                                    // Read again because the preference may have changed during
                                    // the 5 seconds.
                                    String currentSetting = settings.getString("guaranteed_delivery_retry_interval", "2");
                                    boolean autoRetrySending = true;
                                    if (currentSetting.equals("0")) {
                                        autoRetrySending = false;
                                    }

                                    if (autoRetrySending) {
                                        processForGuaranteeDelivery();
                                    }

                                    try {
                                        // dismissDialog throws when the id is no longer managed,
                                        // for example after onPause removed it, so the error is
                                        // caught and the steps below still run.
                                        dismissDialog(NO_INTERNET_DIALOG);
                                    } catch (Exception e) {
                                        Log.e(t, "dismissDialog error");
                                        e.printStackTrace();
                                    }
                                    Intent i = new Intent();
                                    i.putExtra("success", true);
                                    if (userCancelled) {
                                        i.putExtra("canStartNewFormAfterSending", false);
                                        i.putExtra("canLoadSavedForm", false);
                                    } else {
                                        i.putExtra("canStartNewFormAfterSending", true);
                                        i.putExtra("canLoadSavedForm", true);
                                    }
                                    i.putExtra("KEY_IS_SUBMIT_ALL_COUNT_SUCCESS", totalCountSuccess);
                                    setResult(Activity.RESULT_OK, i);

                                    ArrayList<UserVariables> userVariables =
                                            CustomLayoutUtils.INSTANCE.getNotSynchronizedVariables(InstanceUploaderActivity.this);
                                    // With unsynchronized variables, synchronizationComplete
                                    // finishes the activity later; otherwise it finishes here.
                                    if (userVariables.size() > 0) {
                                        synchronizeUserVariables(userVariables);
                                    } else {

                                        //  finish instance uploader activity and start startup activity for app update
                                        finish();
                                        if (checkForUpdates && ServerSettingsApplier.canCheckForUpdates(InstanceUploaderActivity.this)) {
                                            Intent updateForm = new Intent(getApplicationContext(), StartUpSignUpActivity.class);
                                            startActivity(updateForm);
                                        }
                                    }

                                    // Sends a broadcast whose action and boolean extra share one
                                    // name, only when purge backup is enabled, at least one record
                                    // was sent and automatic retry is on.
                                    if (AppUtils.instance.isPurgeBackupEnabled(InstanceUploaderActivity.this) && totalCountSuccess > 0 && autoRetrySending) {
                                        Log.i(t, "uploading complete restart send pending service");
                                        Intent sendingIntent = new Intent("com.renvorio.doforms.android.services.pendingvalueevent");
                                        sendingIntent.putExtra("com.renvorio.doforms.android.services.pendingvalueevent", true);
                                        sendBroadcast(sendingIntent);
                                    }

                                    if (AppUtils.instance.isPurgeBackupEnabled(InstanceUploaderActivity.this) && AppUtils.instance.isAutoSendPendingData(InstanceUploaderActivity.this)) {
                                        Log.i(t, "uploading complete totalCountSuccess:" + totalCountSuccess);
                                        // Counters are reset and the account refreshed only when
                                        // the round had successes and no failures.
                                        if ((totalCountSuccess > 0) && (totalCountFailed == 0)) {
                                            // refresh shared pref if required
                                            AppUtils.instance.resetUploadCounters(InstanceUploaderActivity.this);
                                            AppUtils.instance.refreshMobileAccount(InstanceUploaderActivity.this);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        }, 5000);
                    }

                    currentDialogId = NO_INTERNET_DIALOG;
                    alertDialog.setCancelable(false);
                    alertDialog.setOnKeyListener(searchKeyBlocker); // for using search key when dialog appears
                    return alertDialog;
                } catch (Exception ex) {
                    break;
                }
            // Spinner with no buttons and not cancelable; it stays until uploadingComplete removes
            // the current dialog.
            case CANCELLING_DIALOG:
                try {

                    cancelProgressDialog = new ProgressDialog(this);

                    cancelProgressDialog.setTitle(getString(R.string.canceling_upload));
                    cancelProgressDialog.setMessage(getString(R.string.please_wait));
                    cancelProgressDialog.setIndeterminate(true);
                    cancelProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    cancelProgressDialog.setCancelable(false);
                    currentDialogId = CANCELLING_DIALOG;
                    cancelProgressDialog.setOnKeyListener(searchKeyBlocker); // for using search key when dialog appears
                    // Same one-second message reset as the progress dialog, on the cancel
                    // spinner's field.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        Handler hand3 = new Handler();
                        hand3.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                cancelProgressDialog.setMessage(getString(R.string.please_wait) + "\n\t");  //force redraw
                            }
                        }, 1000);
                    } //if ANDROID.P
                    return cancelProgressDialog;
                } catch (Exception ex) {
                    break;
                }
            // Lists the accumulated error lines; when sendResult is blank the message is empty.
            case SEND_DETAILS_DIALOG:
                try {
                    alertDialog = new AlertDialog.Builder(this).create();
                    alertDialog.setTitle(getString(R.string.send_result));
                    String parse = "";
                    if (!sendResult.trim().equals(""))
                        parse = getString(R.string.error_details) + sendResult;
                    alertDialog.setMessage(parse);

                    // OK always allows starting a new form, unlike the summary dialog, which
                    // checks userCancelled.
                    DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            removeCurrentDialog();

                            Intent i = new Intent();
                            i.putExtra("success", true);
                            i.putExtra("canStartNewFormAfterSending", true);
                            i.putExtra("KEY_IS_SUBMIT_ALL_COUNT_SUCCESS", totalCountSuccess);
                            setResult(Activity.RESULT_OK, i);
                            finish();

                            if (checkForUpdates && ServerSettingsApplier.canCheckForUpdates(InstanceUploaderActivity.this)) {
                                Intent updateForm = new Intent(getApplicationContext(), StartUpSignUpActivity.class);
                                startActivity(updateForm);
                            }
                        }
                    };

                    alertDialog.setButton(getString(R.string.ok), dialogListener);
                    currentDialogId = SEND_DETAILS_DIALOG;
                    alertDialog.setCancelable(false);
                    alertDialog.setOnKeyListener(searchKeyBlocker);
                    return alertDialog;
                } catch (Exception ex) {
                    break;
                }
        }
        return null;
    }

    /**
     * Called by the task. A normal report updates totalCountDone and the message against
     * totalCount, not the task's total; for example progress 2 with totalCount 5 reads 2 of 5. The
     * pair (-1, -1) is handled only by the deferred cancel check below.
     */
    @Override
    public void progressUpdate(int progress, int total) {
        // update the progress dialog with the latest progress
        if (progress != -1 && total != -1) {
            totalCountDone = progress;
            if (uploadProgressDialog != null) {
                uploadProgressDialog.setMessage(getResources().getString(
                        R.string.sendingXofYitems, progress, totalCount));
                Log.d(t, "mInstanceUploaderTask.isCancellable: "+ uploaderTask.isNeedUpload);
                // Cancel is enabled only while the task reports isNeedUpload as true.
                uploadProgressDialog.getButton(ProgressDialog.BUTTON_POSITIVE).setEnabled(
                        uploaderTask.isNeedUpload);
                uploadProgressDialog.getButton(ProgressDialog.BUTTON_POSITIVE).invalidate();
            }
        }

        // Deferred cancel: when Cancel was pressed while isNeedUpload was false, the task is
        // cancelled at the first (-1, -1) report after the cancel spinner appears.
        if (cancelProgressDialog != null && cancelProgressDialog.isShowing() && cancelRequested &&
                progress == -1 && total == -1) {
            Log.i(t, "upload cancelled !");
            uploaderTask.cancel(true);
        }
    }

    /**
     * Shows a progress dialog and runs SynchronizationVariablesTask for the given variables. synchronizationComplete
     * finishes the activity.
     */
    private void synchronizeUserVariables( ArrayList<UserVariables> userVariables) {
        try {
            // The dialog is not kept in a field or managed by showDialog, so it stays until the
            // activity finishes.
            showSynchronizingDialog();

            SynchronizationVariablesTask synchronizeTask = new SynchronizationVariablesTask(this);
            synchronizeTask.setLocalVariablesList(userVariables);
            synchronizeTask.setListener(this);
            // The task receives a single argument, an empty String array wrapped in an Object
            // array.
            synchronizeTask.execute(new Object[]{new String[0]});
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Plain ProgressDialog with a custom title view; it is shown directly, so onPause and onResume
     * do not remove or rebuild it.
     */
    private void showSynchronizingDialog() {
        View layoutView = View.inflate(InstanceUploaderActivity.this, R.layout.form_update_title, null);
        TextView title = (TextView) layoutView.findViewById(R.id.text);
        title.setText(R.string.user_variables_synchronizing_message);
        final ProgressDialog dialog2 = new ProgressDialog(this);
        dialog2.setCustomTitle(layoutView);

        dialog2.setMessage(getString(R.string.please_wait));
        dialog2.setIndeterminate(true);
        dialog2.setCancelable(false);
        dialog2.show();
    } //showSynchronizingDialog

    /**
     * Called when the upload task is done. Each result entry holds the instance path,
     * the upload status and a detail string.
     */
    @Override
    public void uploadingComplete(ArrayList<String[]> result) {
        Log.i(t, "uploadingComplete, result:"+Arrays.deepToString(result.toArray()));
        // Pairs with the setBusy(false) made before each execute.
        AppUtils.instance.setBusy(InstanceUploaderActivity.this,true);
        try {
            // Removes the progress or cancelling dialog, whichever id is current.
            removeCurrentDialog();

            if (this.uploaderTask != null) {
                // The finished task no longer reports to this activity.
                this.uploaderTask.setListener(null);
            }

            boolean bigFile = false;

            int len = result.size();
            // Counted fresh for this round; totalCountFailed and sendResult keep what earlier
            // rounds added.
            totalCountSuccess = 0;

            //setting up database
            FileDbAdapter fda = new FileDbAdapter(this);
            fda.open();

            //List that will store all the successful records - which are to be deleted
            ArrayList<String> deleteMe = new ArrayList<String>();

            try {
                //loop to cover all the records received
                for (int i = 0; i < len; i++) {
                    Log.i(t, "InstanceUploaderActivity:uploadingComplete:" + result.get(i)[1]);
                    // Each result is dispatched on its status in index 1; index 0 is the path and
                    // index 2 the detail. Most branches store the path with insertFile and a type,
                    // then drop it from instancePaths. "non-media sent" is counted neither as
                    // success nor as failure.
                    if (result.get(i)[1].equals("non-media sent")) {
                        fda.insertFile(result.get(i)[0], "submitted_non_media", result.get(i)[2]);
                        if (instancePaths.contains(result.get(i)[0])) {
                            instancePaths.remove(result.get(i)[0]);
                        }
                    } else if (result.get(i)[1].equals("upload_deleted")) {
                        // A cancelled upload keeps the record as complete (and pending when
                        // sending pending records); otherwise it is stored as complete with an
                        // empty detail and counted and listed as a failure.
                        if (userCancelled) {
                            fda.insertFile(result.get(i)[0], "complete", result.get(i)[2]);
                            if (isSendingPendingRecords) {
                                fda.updateFileType2(result.get(i)[0], "pending");
                            }
                            if (instancePaths.contains(result.get(i)[0])) {
                                instancePaths.remove(result.get(i)[0]);
                            }
                        } else {
                            fda.insertFile(result.get(i)[0], "complete", "");
                            if (instancePaths.contains(result.get(i)[0])) {
                                instancePaths.remove(result.get(i)[0]);
                            }
                            // Error lines are numbered by position in the result list, so the
                            // second result reads as form 2.
                            sendResult += getString(R.string.error_form, new Object[]{i+1, result.get(i)[2]});
                            totalCountFailed++;
                            failedInstancePaths.add(result.get(i)[0]);
                        }
                    } else if (result.get(i)[1].equals("big_file")) {
                        // No database write and the path stays in instancePaths, so the big-file
                        // dialog can offer it again.
                        bigFile = true;
                        bigFileSize = result.get(i)[2];
                    } else if (result.get(i)[1].equals("upload_cancelled")) {
                        // Stored as complete and, when sending pending records, also marked
                        // pending; not counted as a failure.
                        fda.insertFile(result.get(i)[0], "complete", result.get(i)[2]);
                        if (isSendingPendingRecords) {
                            fda.updateFileType2(result.get(i)[0], "pending");
                        }
                        if (instancePaths.contains(result.get(i)[0])) {
                            instancePaths.remove(result.get(i)[0]);
                        }
                    } else if (result.get(i)[1].equals("invalid_data")) {
                        // Counted as a failure only when the path was still listed; it is not
                        // added to failedInstancePaths, so the timer does not mark it pending.
                        if (userCancelled) {
                            fda.insertFile(result.get(i)[0], "complete", result.get(i)[2]);
                            if (instancePaths.contains(result.get(i)[0])) {
                                instancePaths.remove(result.get(i)[0]);
                            }
                        } else if (instancePaths.contains(result.get(i)[0])) {
                            instancePaths.remove(result.get(i)[0]);
                            sendResult += getString(R.string.error_form, new Object[]{i+1, result.get(i)[2]});
                            totalCountFailed++;
                        }
                    } else if (result.get(i)[1].equals("media_invalid_data")) {
                        // Nothing is written to the database; the path is dropped and, unless
                        // cancelled, counted as a failure.
                        hasGuaranteeFailure = true;
                        if (instancePaths.contains(result.get(i)[0])) {
                            instancePaths.remove(result.get(i)[0]);
                        }
                        if (!userCancelled) {
                            sendResult += getString(R.string.error_form, new Object[]{i+1, result.get(i)[2]});
                            totalCountFailed++;
                        }
                    } else if (result.get(i)[1].equals("upload_failed")) {
                        // When not cancelled, counted and listed as a failure only if the path was
                        // still in instancePaths, so a repeated result for one path counts once.
                        if (userCancelled) {
                            fda.insertFile(result.get(i)[0], "complete", result.get(i)[2]);
                            if (isSendingPendingRecords) {
                                fda.updateFileType2(result.get(i)[0], "pending");
                            }
                            if (instancePaths.contains(result.get(i)[0])) {
                                instancePaths.remove(result.get(i)[0]);
                            }
                        } else if (instancePaths.contains(result.get(i)[0])) {
                            instancePaths.remove(result.get(i)[0]);
                            sendResult += getString(R.string.error_form, new Object[]{i+1, result.get(i)[2]});
                            totalCountFailed++;
                            failedInstancePaths.add(result.get(i)[0]);
                        }
                    } else if (result.get(i)[1].equals("upload_completed_failed")) {
                        // Stored as complete in both cases; without cancel it is counted with the
                        // fixed reason "sent failed" only if the path was still listed.
                        if (userCancelled) {
                            fda.insertFile(result.get(i)[0], "complete", result.get(i)[2]);
                            if (isSendingPendingRecords) {
                                fda.updateFileType2(result.get(i)[0], "pending");
                            }
                            if (instancePaths.contains(result.get(i)[0])) {
                                instancePaths.remove(result.get(i)[0]);
                            }
                        } else {
                            fda.insertFile(result.get(i)[0], "complete", result.get(i)[2]);
                            if (instancePaths.contains(result.get(i)[0])) {
                                instancePaths.remove(result.get(i)[0]);
                                sendResult += getString(R.string.error_form, new Object[]{i+1, "sent failed"});
                                totalCountFailed++;
                                failedInstancePaths.add(result.get(i)[0]);
                            }
                        }
                    } else if (result.get(i)[1].equals("media sent failed")) {
                        //report sent successfully but images not sent successfully , move to pending form array
                        if (userCancelled) {
                            fda.insertFile(result.get(i)[0], "complete", result.get(i)[2]);
                            if (isSendingPendingRecords) {
                                fda.updateFileType2(result.get(i)[0], "pending");
                            }
                            if (instancePaths.contains(result.get(i)[0])) {
                                instancePaths.remove(result.get(i)[0]);
                            }
                        } else {
                            // Stored as submitted_non_media and listed, so the timer can later
                            // change its type to pending.
                            fda.insertFile(result.get(i)[0], "submitted_non_media", result.get(i)[2]);
                            if (instancePaths.contains(result.get(i)[0])) {
                                instancePaths.remove(result.get(i)[0]);
                            }
                            sendResult += getString(R.string.error_form, new Object[]{i+1, "media sent failed"});
                            totalCountFailed++;
                            failedInstancePaths.add(result.get(i)[0]);
                        }
                    } else if (result.get(i)[1].equals("add_to_pending_for_geofence")) {
                        // Counted and listed as a failure and also put in
                        // pendingGeofenceInstances, so processForGuaranteeDelivery gives it the
                        // type pending_for_geofence.
                        fda.insertFile(result.get(i)[0], "complete", result.get(i)[2]);
                        // also mark record as pending for geofence
                        fda.updateFileType2(result.get(i)[0], "pending_for_geofence");
                        if (instancePaths.contains(result.get(i)[0])) {
                            instancePaths.remove(result.get(i)[0]);
                        }
                        totalCountFailed++;
                        failedInstancePaths.add(result.get(i)[0]);
                        // also add to pending for geofence error list
                        pendingGeofenceInstances.add(result.get(i)[0]);
                    } else {
                        // code to handle sent success for the records
                        deleteMe.add(result.get(i)[0]);
                        if (uploaderTask != null) {
                            // deleteMediaFileSent and deleteDispatchedGeofences get result[2], the
                            // detail string, not the path.
                            uploaderTask.deleteMediaFileSent(result.get(i)[2]);
                        }
                        // Stored with an empty type, which this branch uses for sent records.
                        fda.insertFile(result.get(i)[0], "", result.get(i)[2]);
                        // Success is counted only the first time a path is found in instancePaths,
                        // so a path reported twice counts once.
                        if (instancePaths.contains(result.get(i)[0])) {
                            instancePaths.remove(result.get(i)[0]);
                            totalCountSuccess++;

                            // Geofences tied to the detail string are deleted, then a
                            // GEOFENCE_CHANGED broadcast is sent.
                            fda.deleteDispatchedGeofences(result.get(i)[2]);
                            Log.i(t, "Send broadcast : " + GeofenceMonitorService.GEOFENCE_CHANGED);
                            sendBroadcast(new Intent(GeofenceMonitorService.GEOFENCE_CHANGED));

                            // back up the sent record
                            if (AppUtils.instance.isPurgeBackupEnabled(this)) {
                                try {
                                    String instancePath = result.get(i)[0];
                                    // The cursor is read at its current position without a move
                                    // call; with no rows the folder error is logged and the backup
                                    // is skipped.
                                    Cursor c = fda.queryFileDetails(instancePath, null);
                                    try {
                                        if (c.getCount() > 0) {
                                            String instanceID = c.getString(c.getColumnIndex("_id"));
                                            // A null backup path skips creating the backup row and
                                            // the steps that depend on it.
                                            String backupFilePath = AppUtils.instance.getBackupPath(instancePath, StoragePaths.backupSuffix);
                                            if (backupFilePath != null) {
                                                // The backup row copies the project and form columns
                                                // from the sent record; its row id is needed for the
                                                // clone mark below.
                                                long insertRowID = fda.insertFile2(backupFilePath, "backup",
                                                        "",
                                                        c.getString(c.getColumnIndex("project_id")),
                                                        c.getString(c.getColumnIndex("project_name")),
                                                        c.getString(c.getColumnIndex("form_id")),
                                                        c.getString(c.getColumnIndex("form_name")),
                                                        c.getString(c.getColumnIndex("form_key")),
                                                        "");

                                                if (AppUtils.instance.isPurgeBackupEnabled(this)) {
                                                    fda.updateCaregiverInfo(instancePath, backupFilePath);

                                                    // For a "clone" record, the new backup row is marked
                                                    // clone and the row named in last_send_edited_id is
                                                    // marked edited_sent.
                                                    String formState = c.getString(c.getColumnIndex("last_send_edited"));
                                                    if ("clone".equals(formState)) {
                                                        fda.updateLastSendEdited(String.valueOf(insertRowID), "clone");
                                                        String origInstance = c.getString(c.getColumnIndex("last_send_edited_id"));
                                                        fda.updateLastSendEdited(String.valueOf(origInstance), "edited_sent");
                                                    }
                                                }

                                                // An open form entry for the sent instance is reset.
                                                if (instanceID.equals(FormEntryActivity.getCurrentInstanceId())) {
                                                    FormEntryActivity.resetFormEntry(instanceID);
                                                }

                                                // Signature files are deleted from the backup folder
                                                // and from the same folder with internalRoot
                                                // replaced by externalRoot; only when at least one
                                                // was deleted is the backup marked for signature
                                                // clearing.
                                                if (AppUtils.instance.isNeedToRemoveSignature(this)) {
                                                    java.io.File backupFolder = new java.io.File(backupFilePath).getParentFile();
                                                    File[] listOfFiles = backupFolder.listFiles();
                                                    boolean signatureDeleted = false;
                                                    if (listOfFiles != null) {
                                                        for (int j = 0; j < listOfFiles.length; j++) {
                                                            File file = listOfFiles[j];
                                                            // signature files carry this marker in their name
                                                            if (file.getName().contains("$$S$$")) {
                                                                Log.d(t, "uploadingComplete: delete signature: " + file.getName() + ":" + file.delete());
                                                                signatureDeleted = true;
                                                            }
                                                        }
                                                    }
                                                    java.io.File backupInternalFolder = new java.io.File(backupFilePath.replace(StoragePaths.internalRoot, StoragePaths.externalRoot)).getParentFile();
                                                    listOfFiles = backupInternalFolder.listFiles();
                                                    if (listOfFiles != null) {
                                                        for (int j = 0; j < listOfFiles.length; j++) {
                                                            File file = listOfFiles[j];
                                                            if (file.getName().contains("$$S$$")) {
                                                                Log.d(t, "uploadingComplete: INTERNAL delete signature: " + file.getName() + ":" + file.delete());
                                                                signatureDeleted = true;
                                                            }
                                                        }
                                                    }

                                                    if (signatureDeleted) {
                                                        AppUtils.instance.markSignatureClearNeeded(this, backupFilePath);
                                                    }
                                                }
                                            } //if backupFilePath
                                        } else {
                                            Log.e(t, "folder not exists: " + instancePath);
                                        }
                                    } finally {
                                        // Closed in finally; an error in the backup steps is
                                        // logged and the loop goes on to the next result.
                                        c.close();
                                    }
                                } catch (Exception e) {
                                    Log.e(t, "backup sent form before deleting error " );
                                    e.printStackTrace();
                                }
                            }
                        }
                    }// end of else to successful case

                }
            } finally {
                fda.close2();
            }

            // form send sequence done
            for(String deletePath: deleteMe){
                // The folder is the path up to its last slash, so a/b/form.xml gives a/b; a path
                // without any slash makes substring throw, which reaches the outer catch.
                String mFolderPath = deletePath.substring(0, deletePath.lastIndexOf("/"));
                FileUtils.deleteDirectory(mFolderPath);

                // The same folder is also deleted under externalRoot; the result of that deletion
                // is logged.
                String mInsiderFolderPath = mFolderPath.replace(StoragePaths.internalRoot, StoragePaths.externalRoot);
                Log.i(t,"uploadingComplete: deleteFolder: "+ mInsiderFolderPath +":" + FileUtils.deleteDirectory(mInsiderFolderPath));
            }

            // refresh shared pref instance file set
            FileDbAdapter fda2 = new FileDbAdapter(this);
            // A second, read-only adapter is used because the first was closed in the finally
            // block above.
            fda2.openReadOnly();

            fda2.cleanFilesByType(this, "instance");
            fda2.close2();

            // A big file takes priority and reopens its dialog; a round with no success and no
            // failure synchronizes variables or finishes without calling setResult; otherwise the
            // summary is shown and RESULT_OK carries the success count.
            if (bigFile) {
                showDialog(BIG_FILE_DIALOG);
            } else if (totalCountFailed == 0 && totalCountSuccess == 0) {
                ArrayList<UserVariables> userVariables = CustomLayoutUtils.INSTANCE.getNotSynchronizedVariables(this);
                if (userVariables.size() > 0) {
                    synchronizeUserVariables(userVariables);
                } else {
                    finish();
                    if (checkForUpdates && ServerSettingsApplier.canCheckForUpdates(this)) {
                        Intent updateForm = new Intent(getApplicationContext(), StartUpSignUpActivity.class);
                        startActivity(updateForm);
                    }
                }
            } else {
                showDialog(NO_INTERNET_DIALOG);

                Intent i = new Intent();
                i.putExtra("success", true);
                i.putExtra("KEY_IS_SUBMIT_ALL_COUNT_SUCCESS", totalCountSuccess);
                setResult(Activity.RESULT_OK, i);
            }
        } catch (Exception e) {
            // Any exception during processing counts as one more failure and still shows the
            // summary.
            Log.e(t, "null pointer due to cancelling");
            totalCountFailed++;
            showDialog(NO_INTERNET_DIALOG);
        } finally {
            // Runs on every outcome, so the service flag is cleared even after an exception.
            if (isSendingPendingRecords) {
                Log.i(t, "Set isSendingPendingRecords = FALSE");
                SendPendingDataService.isSendingPendingRecords = false;
            }
        }
    }

    /**
     * Called only from the summary timer when automatic retry is on. Each failed path gets type
     * pending_for_geofence if it is in pendingGeofenceInstances, otherwise pending, with one more
     * identical attempt when the first update reports false; an open form entry for it is then
     * reset and the action logged.
     */
    private void processForGuaranteeDelivery() {
        Log.d(t, "processForGuaranteeDelivery - start");
        if (totalCountFailed > 0) {
            Log.d(t, "processForGuaranteeDelivery - totalCountFailed = " + totalCountFailed);
            if (failedInstancePaths != null && failedInstancePaths.size() > 0) {
                //setting up database
                FileDbAdapter fda = new FileDbAdapter(this);
                fda.open();
                for (int ind = 0; ind < failedInstancePaths.size(); ind++) {
                    if (pendingGeofenceInstances.contains(failedInstancePaths.get(ind))) {
                        boolean isUpdated = fda.updateFileType2(failedInstancePaths.get(ind),"pending_for_geofence");
                        Log.i(t, "processForGuaranteeDelivery " + failedInstancePaths.get(ind) + ":" + isUpdated);
                        if (!isUpdated) {
                            boolean isFileUpdated = fda.updateFileType2(failedInstancePaths.get(ind), "pending_for_geofence");
                            Log.i(t, "processForGuaranteeDelivery 2nd:" + failedInstancePaths.get(ind) + ":" + isFileUpdated);
                        } //if
                    } else {
                        boolean isUpdated = fda.updateFileType2(failedInstancePaths.get(ind), "pending");
                        Log.i(t, "processForGuaranteeDelivery " + failedInstancePaths.get(ind) + ":" + isUpdated);
                        if (!isUpdated) {
                            boolean isFileUpdated = fda.updateFileType2(failedInstancePaths.get(ind), "pending");
                            Log.i(t, "processForGuaranteeDelivery 2nd:" + failedInstancePaths.get(ind) + ":" + isFileUpdated);
                        } //if
                    } //if else

                    // Closed in finally so an error while reading the row does not leave the
                    // cursor open.
                    Cursor mCursor = fda.queryFileDetails(failedInstancePaths.get(ind), null);
                    try {
                        if (mCursor.getCount() > 0) {
                            String instanceID = mCursor.getString(mCursor.getColumnIndex("_id"));;
                            if (instanceID.equals(FormEntryActivity.getCurrentInstanceId())) {
                                FormEntryActivity.resetFormEntry(instanceID);
                            }
                        }
                    } catch (Exception e) {
                        Log.e(t, "processForGuaranteeDelivery error ");
                        e.printStackTrace();
                    } finally {
                        if (mCursor != null) {
                            mCursor.close();
                        }
                    }
                    AppUtils.instance.logActionInfo(this, "Submitted", ", Pending, path:"+failedInstancePaths.get(ind));
                }

                fda.close2();
            }
        }
        Log.d(t, "processForGuaranteeDelivery - END");
    }

    /**
     * Same loop as processForGuaranteeDelivery but without changing the record type; called when
     * the summary dialog shows buttons.
     */
    private void removeStackFormListById() {
        Log.d(t, "removeStackFormListById - start");
        if (totalCountFailed > 0) {
            Log.d(t, "removeStackFormListById - totalCountFailed = " + totalCountFailed);
            if (failedInstancePaths != null && failedInstancePaths.size() > 0) {
                //setting up database
                FileDbAdapter fda = new FileDbAdapter(this);
                fda.open();
                for (int ind = 0; ind < failedInstancePaths.size(); ind++) {
                    Cursor mCursor = fda.queryFileDetails(failedInstancePaths.get(ind), null);
                    try {
                        if (mCursor.getCount() > 0) {
                            String instanceID = mCursor.getString(mCursor.getColumnIndex("_id"));;
                            if (instanceID.equals(FormEntryActivity.getCurrentInstanceId())) {
                                FormEntryActivity.resetFormEntry(instanceID);
                            }
                        }
                        // Closed inside the try, so it is closed only when reading the row did not
                        // throw.
                        mCursor.close();
                    } catch (Exception e) {
                        Log.e(t, "removeStackFormListById error ");
                        e.printStackTrace();
                    }

                    AppUtils.instance.logActionInfo(this, "Submitted", ", Pending, path:"+failedInstancePaths.get(ind));
                }

                fda.close2();
            }
        }
        Log.d(t, "removeStackFormListById - END");
    }

    @Override
    protected void onDestroy() {
       Log.i(t, "onDestroy");
	
	    // Also clears the service flag here, covering exits that never reach uploadingComplete,
	    // such as the wifi-only alert.
	    if (isSendingPendingRecords) {
            Log.i(t, "Set isSendingPendingRecords = FALSE");
            SendPendingDataService.isSendingPendingRecords = false;
        }

        super.onDestroy();
    } //onDestroy


    /**
     * Consumes only the search key; returning false for other keys lets the dialog handle them
     * normally.
     */
    private DialogInterface.OnKeyListener searchKeyBlocker = new DialogInterface.OnKeyListener(){

        @Override
        public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
            if (keyCode==KeyEvent.KEYCODE_SEARCH){
                return true;
            }else{
                return false;
            }
        }

    };

    /**
     * Handler for the progress dialog's Cancel button. When the task reports isNeedUpload it is
     * cancelled at once; otherwise the cancel waits for progressUpdate. Either way the cancel
     * spinner becomes the current dialog.
     */
    private DialogInterface.OnClickListener cancelClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Set before cancelling so uploadingComplete stores the interrupted records as
            // complete instead of counting them as failures.
            userCancelled = true;
            if (uploaderTask.isNeedUpload) {
                showDialog(CANCELLING_DIALOG);
                uploaderTask.cancel(true);
            } else {
                cancelRequested = true;
                showDialog(CANCELLING_DIALOG);
            }
        }
    };

    @Override
    public void synchronizationComplete( ArrayList<String> resultCodes,  List<UserVariables> userVariables) {
        String syncStatus;
        if (resultCodes != null && resultCodes.size() > 0)
            syncStatus = resultCodes.get(0);
        else
            syncStatus = "noVariableToSync";

        // On success each variable's version is stored and its changed flag cleared; the casts
        // take the list to be an ArrayList.
        if ((syncStatus.equals("noVariableToSync") || syncStatus.equals("syncSuccessfully"))
                && userVariables != null && ((ArrayList) userVariables).size() > 0) {
             for ( UserVariables uv : (ArrayList<UserVariables>) userVariables ) {
                CustomLayoutUtils.INSTANCE.setUserVariableValueVersion(this, uv.ID, uv.Version);
                CustomLayoutUtils.INSTANCE.setUserVariableChangedFlag(this, uv.ID, false);
            } //for
        } //if

        // The activity finishes whatever status the sync returned.
        finish();

        if (checkForUpdates && ServerSettingsApplier.canCheckForUpdates(this)) {
            Intent updateForm = new Intent(getApplicationContext(), StartUpSignUpActivity.class);
            startActivity(updateForm);
        }

    } //synchronizationComplete

} //InstanceUploaderActivity
