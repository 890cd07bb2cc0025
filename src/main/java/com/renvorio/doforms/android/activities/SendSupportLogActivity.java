/*
 * Collects device log files for a date the user picks, zips them, and hands the archives to
 * SupportLogSendTask for upload to the data center's submission log URL, then reports the outcome.
 * A click on the send button checks the network, shows the progress dialog and runs sendSupportLog
 * on a background thread, and that method posts its UI work back with runOnUiThread. The task
 * reports through sendComplete, which swaps the progress dialog for the result dialog and deletes
 * the archives listed in zipFiles. Dialogs are managed by numeric id through showDialog and
 * onCreateDialog: 1 is progress, 2 is no network, 3 is the result and 4 is no files. The cancelled
 * flag, sendTask and zipFiles are shared by the UI thread, the background send and the task
 * callback.
 */
package com.renvorio.doforms.android.activities;

import com.renvorio.doforms.android.listeners.SupportLogSendListener;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.tasks.SupportLogSendTask;
import com.renvorio.doforms.android.utilities.AppConstants;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.StringUtils;
import com.renvorio.doforms.android.views.TimePickerAdvanced;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.utilities.FileUtils;

import paths.StoragePaths;

/**
 * Acts as the SupportLogSendListener that SupportLogSendTask calls back through sendComplete.
 */
public class SendSupportLogActivity extends DoFormsBaseActivity implements SupportLogSendListener{
    public AlertDialog resultDialog;
    public AlertDialog errorDialog;
    public ProgressDialog progressDialog;
    public SupportLogSendTask sendTask;
    /**
     * Outcome list handed to sendComplete; onCreateDialog reads its first element to pick the
     * result message, and a null or empty list counts as success.
     */
    public ArrayList resultCodes = null;
    /**
     * Reset to false before each send from the send button and set to true by cancelClickListener;
     * sendSupportLog checks it once, after collecting log files and before zipping anything.
     */
    public boolean cancelled;
    /**
     * Paths of the archives built for the current send, in the order they are passed to the task;
     * cleared at the start of sendSupportLog and again after sendComplete deletes the files.
     */
    public final ArrayList zipFiles = new ArrayList();

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        AppUtils.getInstance().setupActivity(this);
        AppUtils.setActivityContentView(this, R.layout.send_support_log);
        AppUtils.setTitleText(this, getString(R.string.server_preferences));
        ((TimePickerAdvanced)findViewById(R.id.time_occurred)).setIs24HourView(true);
        // The time picker starts in 24-hour mode one hour before the current hour, while the date
        // picker keeps its own default.
        Date now = new Date();
        ((TimePickerAdvanced)findViewById(R.id.time_occurred)).setCurrentHour(now.getHours()-1);
        // The stored value may hold several comma-separated addresses: for "a@x,b@y" the field
        // gets the second, "b@y", for a single "a@x" it gets that one, and an absent key leaves
        // the field empty.
        SharedPreferences sharedPref = getSharedPreferences("mb_mmb_email", MODE_PRIVATE);
        String mail = "";
        if(sharedPref.contains("mb_mmb_email"))
            mail = sharedPref.getString("mb_mmb_email", "");
        Log.d("SendSupportLogActivity", "onCreate: "+"emails: ".concat(String.valueOf(mail)));
        if(mail!=null && !mail.equals("")){
            String emails[] = mail.split(",");
            if(emails.length > 1)
                ((EditText)findViewById(R.id.contact_email_edit)).setText(emails[1]);
            else
                ((EditText)findViewById(R.id.contact_email_edit)).setText(emails[0]);
        }

        Button sendSupportLog = (Button) this.findViewById(R.id.sendsupportlog_button);
        sendSupportLog.setOnClickListener(sendClickListener);
        // Opens the file database read-only just to log its SQLite version; release sits in
        // finally so the adapter is freed even if the version query throws.
        FileDbAdapter adapter = new FileDbAdapter(this);
        adapter.openReadOnly();
        try {
            Log.i("SendSupportLogActivity", "onCreate: ".concat(String.valueOf(adapter.getSQLiteVersion())));
        } finally {
            adapter.release();
        }


        // find the task if it is there
        sendTask = (SupportLogSendTask) this.getLastNonConfigurationInstance();

        // A task handed back from before a configuration change that has already finished no
        // longer needs dialog 1; dismissDialog throws IllegalArgumentException when that dialog
        // was never shown, and the exception is ignored.
        if (sendTask != null && sendTask.getStatus() == AsyncTask.Status.FINISHED) {
            // the retained task has already finished, so its progress dialog can go
            try {
                dismissDialog(1);
            } catch (IllegalArgumentException e) {
                e.getStackTrace();
            }
        }
    }

    /**
     * Starts a send: without a network it shows dialog 2, otherwise it shows dialog 1 and runs
     * sendSupportLog off the UI thread, since that method zips files and builds the task.
     */
    public final View.OnClickListener sendClickListener =
            new View.OnClickListener() /* sendButtonClickListener */
            {
                public void onClick(View v)
                {
                    // Repeats the onCreate check for a retained, finished task so a leftover
                    // progress dialog is cleared before a new one is shown.
                    sendTask = (SupportLogSendTask) getLastNonConfigurationInstance();

                    if (sendTask != null && sendTask.getStatus() == AsyncTask.Status.FINISHED) {
                        try {
                            dismissDialog(1);
                        } catch (IllegalArgumentException e) {
                            e.getStackTrace();
                        }
                    }

                    if(!AppUtils.getInstance().isNetworkAvailable(SendSupportLogActivity.this))
                    {
                        showDialog(2);
                    }else
                    {
                        showDialog(1);

                        new AsyncTask<Void, Void, Void>() {

                            @Override
                            public Void doInBackground(Void... params) {
                                try {
                                    // Cleared here on the background thread so a cancel from an
                                    // earlier send does not stop this one; exceptions thrown by
                                    // sendSupportLog are only printed.
                                    cancelled = false;
                                    sendSupportLog();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                return null;
                            }

                        }.execute();
                    }
                }
            };

    /**
     * Runs on a background thread. It validates the contact email, builds a date from the pickers,
     * collects log files within a day either side of it, zips them (plus database and CSV archives
     * while a sync is flagged) and starts SupportLogSendTask with the archive paths; the outcome
     * comes back through sendComplete.
     */
    public final void sendSupportLog(){
        zipFiles.clear();
        Log.d("SendSupportLogActivity", "sendSupportLog Start");
        EditText contact = (EditText)findViewById(R.id.contact_email_edit);
        String email = contact.getText().toString();
        // A nonzero result from validateEmailList means the address list was rejected;
        // removeDialog is used instead of dismissDialog so dialog 1 is rebuilt on its next
        // showDialog.
        if(AppUtils.getInstance().validateEmailList(email)!=0){
            runOnUiThread(new Runnable() { // the send runs on a background thread
                public void run() {
                    removeDialog(1);
                    AppUtils.showCustomToast(SendSupportLogActivity.this, getString(R.string.email_invalid), Gravity.CENTER, Toast.LENGTH_SHORT);
                }
            });
            return;
        }
        DatePicker datePick = (DatePicker)findViewById(R.id.date_occurred);
        TimePickerAdvanced timePick = (TimePickerAdvanced)findViewById(R.id.time_occurred);
        Date date = new Date();
        // The day is set to 1 before year and month because Date rolls over out-of-range days: if
        // today is the 31st and the picked month is April, setting the month first would land on
        // May 1, and the picked day would then be applied to May.
        date.setDate(1);
        date.setYear(datePick.getYear()-1900);
        date.setMonth(datePick.getMonth());
        date.setDate(datePick.getDayOfMonth());
        date.setHours(timePick.getCurrentHour());
        date.setMinutes(timePick.getCurrentMinute());
        date.setSeconds(timePick.getCurrentSecond());
        // The window spans 24 hours each side, so a pick of 10:00 on a given day collects from
        // 10:00 the day before to 10:00 the day after.
        Date fromDate = new Date(date.getTime()-24*60*60*1000);
        Date toDate = new Date(date.getTime()+24*60*60*1000);

        Log.d("SendSupportLogActivity", "Collect log From: " + fromDate.toString() + " To: " + toDate.toLocaleString());
        // The error file path and the log file suffix are joined with a pipe and passed as the
        // exclude argument of collectLogFiles.
        String excludeName = StoragePaths.logcatDir + "error.txt|"+StoragePaths.logFileSuffix;
        ArrayList files = AppUtils.collectLogFiles(this, Integer.MAX_VALUE, fromDate, toDate, excludeName);
        Log.d("SendSupportLogActivity", "sendSupportLog files:" + files);
        String[] sendFiles = null;
        long zipSize = 0;
        // A cancel that arrived while files were being collected stops the send here, before any
        // archive is written; after this point the flag is not read again.
        if(cancelled)
        {
            Log.d("SendSupportLogActivity", "sendSupportLog return due to cancel");
            return;
        }

        // the archives are written to the export folder, which nothing else makes
        FileUtils.ensureDirectory(StoragePaths.exportDirectory);
        Log.d("SendSupportLogActivity", "checkIssueCO_7488 flag:" + AppConstants.isSyncing);
        // While a sync is flagged, a database copy and one lookup CSV are each zipped into their
        // own archive under one shared timestamp and queued ahead of the log archives; a missing
        // file is only logged.
        if(AppConstants.isSyncing)
        {
            // backupDBToSDCard runs before data.sqlite is looked up in the external files
            // directory.
            FileDbAdapter.backupDBToSDCard(this);
            File dbFile = new File(getExternalFilesDir(""), "data.sqlite");
            String dateTimeStr = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
            if(dbFile.exists())
            {
                String zipDbFile = StoragePaths.exportDirectory + "CO7488_db_" + dateTimeStr + ".zip";
                StringUtils.zipFiles(zipDbFile, new String[]{dbFile.getAbsolutePath()});
                zipFiles.add(zipDbFile);
                Log.i("SendSupportLogActivity", "checkIssueCO_7488, db:" + dbFile.getAbsolutePath() + ", db.size:" + dbFile.length() +
                        ", zipFileDb: " + zipDbFile + ", zipFileDb.size:" + new File(zipDbFile).length());
            }else{
                Log.e("SendSupportLogActivity", "checkIssueCO_7488, not existed db:" + dbFile.getAbsolutePath());
            }

            String csvPath = StoragePaths.lookupDir + "ag9zfm15ZG9mb3Jtcy1ocmRyGwsSDkxvb2t1cFRhYmxlTXN0GICAtLjb3eMLDA.csv";
            if(android.device.StringHelpers.fileExists(csvPath))
            {
                String zipCsvFile = StoragePaths.exportDirectory + "CO7488_csv_" + dateTimeStr + ".zip";
                StringUtils.zipFiles(zipCsvFile, new String[]{csvPath});
                zipFiles.add(zipCsvFile);
                Log.i("SendSupportLogActivity", "checkIssueCO_7488, csv:" + csvPath + ", zipFileCsv: " + zipCsvFile +
                        ", size:" + new File(zipCsvFile).length());
            }else{
                Log.e("SendSupportLogActivity", "checkIssueCO_7488, not existed csv:" + csvPath);
            }
        }

        // With no log files the task is never started, so any database or CSV archives are not
        // sent, and dialog 4 is shown instead.
        if(files.size() > 0)
        {
            String defurl = AppUtils.getDataCenterUrl(this) + "/submissionlog";
            EditText shortDescription = (EditText)findViewById(R.id.short_description_edit);
            Date date1 = Calendar.getInstance().getTime();
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
            String formattedDate = df.format(date1);
            // The name joins the export directory, the app name, "_logs_" and a timestamp to the
            // second.
            String zipFilePath = StoragePaths.exportDirectory + getString(R.string.app_name) + "_logs_" + formattedDate + ".zip";
            StringUtils.zipFiles(zipFilePath, (String[]) files.toArray(new String[files.size()]));
            zipSize = new File(zipFilePath).length();
            Log.d("SendSupportLogActivity", "sendSupportLog zipFile: "+zipFilePath + ", zipSize: "+zipSize + ", total file: "+files.size());
            // too large to send as one archive: split into several smaller ones
            if(zipSize > 31455232L)
            {
                // The single archive was built only to measure its size; past 31455232 bytes it is
                // deleted and the files are zipped again in groups, each name adding a running
                // count after the timestamp so groups made in the same second still differ.
                int numOfFileInGrp = 30;
                ArrayList tempGrp = new ArrayList();
                Log.d("SendSupportLogActivity", "sendSupportLog split zip numOfFileInGrp: "+numOfFileInGrp);
                FileUtils.deleteFile(zipFilePath);
                int count = 0;
                for (int numOfFile = 0;  numOfFile < files.size(); numOfFile++)
                {
                    tempGrp.add(files.get(numOfFile));
                    // A group closes at every index divisible by 30 and at the last index, so
                    // index 0 forms a group of one: with 65 files the archives hold files 0, 1 to
                    // 30, 31 to 60 and 61 to 64, that is 1, 30, 30 and 4 files.
                    if(numOfFile%numOfFileInGrp == 0 || numOfFile == files.size()-1)
                    {
                        ++count;
                        String named = StoragePaths.exportDirectory + getString(R.string.app_name) + "_logs_"
                                + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(Calendar.getInstance().getTime())
                                + "_" + count + ".zip";
                        StringUtils.zipFiles(named, (String[]) tempGrp.toArray(new String[tempGrp.size()]));
                        Log.d("SendSupportLogActivity", "sendSupportLog splitZipFile: "+named + ", zipSize: "+(new File(named)).length());
                        zipFiles.add(named);
                        tempGrp.clear();
                    }
                }
            }else{
                zipFiles.add(zipFilePath);
            }
            // The archive list becomes the String[] passed to execute; any database and CSV
            // archives come first.
            sendFiles = new String[zipFiles.size()];
            sendFiles = (String[]) zipFiles.toArray(sendFiles);
            // A new task is built for each send; logDate gets the picked date rather than the
            // window bounds, and setCallback registers this activity for sendComplete.
            sendTask = new SupportLogSendTask();
            sendTask.url = defurl;
            sendTask.logDate = date;
            sendTask.description = shortDescription.getText().toString();
            sendTask.email = contact.getText().toString();
            sendTask.setCallback(this);
            sendTask.context = this;
            sendTask.execute(sendFiles);
        }else{
            Log.e("SendSupportLogActivity", "There is no file to send");
            runOnUiThread(new Runnable() { // the send runs on a background thread
                public void run() {
                    showDialog(4);
                }
            });
        }
        Log.d("SendSupportLogActivity", "sendSupportLog End");
    }

    @Override
    public final void sendComplete(ArrayList result) {
        Log.d("SendSupportLogActivity", "sendComplete " + result + ", bCancelled: " + cancelled);
        try {
            // Stored before showDialog(3) because onCreateDialog reads resultCodes to choose the
            // message and buttons.
            resultCodes = result;
            if(progressDialog != null && progressDialog.isShowing())
            {
                removeDialog(1);
            }
            showDialog(3);
        } catch (Exception e) {
            e.printStackTrace();
        }finally
        {
            try
            {
                for(int i = 0; i<zipFiles.size(); i++)
                    FileUtils.deleteFile((String) zipFiles.get(i));
            }catch (Exception ex)
            {
                ex.printStackTrace();
            }
            // Cleared so a retry starts from an empty list.
            if(zipFiles != null)zipFiles.clear();
        }
        AppUtils.setBusy(this, false);
    }

    /**
     * Shared by the progress dialog's Cancel, the Close button of dialogs 2 and 4 and the Cancel
     * of a failed result; each path cancels any task, sets the cancelled flag and ends the
     * activity with RESULT_CANCELED.
     */
    public final DialogInterface.OnClickListener cancelClickListener = new DialogInterface.OnClickListener(){

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            Log.i("SendSupportLogActivity", "closeButtonOnClickListener cancel task");
            // Read by sendSupportLog if it is still collecting files, so that it returns before
            // zipping.
            cancelled = true;
            if(sendTask != null)
            {
                // cancel(true) may interrupt the running task, and the callback set before execute
                // is cleared as well.
                sendTask.cancel(true);
                sendTask.setCallback(null);
            }
            AppUtils.setBusy(SendSupportLogActivity.this, false);
            setResult(Activity.RESULT_CANCELED, null);
            finish();
        }
    };

    // swallows search and back keys while the result dialog is shown
    public final DialogInterface.OnKeyListener resultKeyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // Returning true consumes the key, so the non-cancelable result dialog closes only
            // through its buttons.
            if (keyCode == KeyEvent.KEYCODE_SEARCH)
            {
                return true;
            }else if(keyCode == KeyEvent.KEYCODE_BACK){
                return true;
            }
            return false;
        }

    };

    @Override
    public final Dialog onCreateDialog(int id) {
        Log.i("SendSupportLogActivity", "onCreateDialog id:" + id);

        Dialog retVal;
        switch(id){
            case 1: // progress
                progressDialog = new ProgressDialog(this);
                progressDialog.setTitle(getString(R.string.sendsupportlog_title));
                progressDialog.setMessage(getString(R.string.please_wait));
                progressDialog.setIndeterminate(true);
                // Not cancelable, so only the Cancel button, wired to cancelClickListener, closes
                // it early.
                progressDialog.setCancelable(false);
                progressDialog.setButton(getString(R.string.cancel), cancelClickListener);

                // On API 28 and later the message is replaced after one second with the same text
                // plus a newline and tab, posted through a Handler made here on the UI thread.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.setMessage(getString(R.string.please_wait)+"\n\t");
                        }
                    }, 1000L);
                }

                retVal = progressDialog;
                break;
            // Dialogs 2 and 4 share the no_internet_dialog layout and differ only in their text;
            // both close through cancelClickListener, which finishes the activity.
            case 2: // no network connection
                // Inflate your custom layout
                final View layouted = View.inflate(this, R.layout.no_internet_dialog, null);
                ((ImageView)layouted.findViewById(R.id.image)).setImageResource(android.R.drawable.ic_dialog_info);
                TextView msg = (TextView)layouted.findViewById(R.id.text);
                msg.setText(getString(R.string.send_error_log_no_internet_msg));
                errorDialog = new AlertDialog.Builder(SendSupportLogActivity.this).create();
                errorDialog.setCancelable(false);
                errorDialog.setCustomTitle(layouted);
                errorDialog.setButton(getString(R.string.close), cancelClickListener);
                retVal = errorDialog;
                break;

            case 4: // no log file to send
                // Inflate your custom layout
                final View layout = View.inflate(this, R.layout.no_internet_dialog, null);
                ((ImageView)layout.findViewById(R.id.image)).setImageResource(android.R.drawable.ic_dialog_info);
                TextView sendErrorTextView = ((TextView)layout.findViewById(R.id.text));
                sendErrorTextView.setText(getString(R.string.send_error_log_no_file));
                errorDialog = new AlertDialog.Builder(SendSupportLogActivity.this).create();
                errorDialog.setCancelable(false);
                errorDialog.setCustomTitle(layout);
                errorDialog.setButton(getString(R.string.close), cancelClickListener);
                retVal = errorDialog;
                break;

            // Built from resultCodes at the moment showDialog(3) is called, and kept cached until
            // removeDialog(3).
            case 3: // send result
                Log.i("SendSupportLogActivity", "createReusltAlertDialog");
                // Check if progress dialog is showing, if yes, dismiss it ,then show result alert
                if(progressDialog != null && progressDialog.isShowing())
                    dismissDialog(1);
                // Inflate your custom layout
                final View resultLayout = View.inflate(this, R.layout.send_support_log_result_dialog, null);
                ((ImageView)resultLayout.findViewById(R.id.image)).setImageResource(android.R.drawable.ic_dialog_info);
                resultDialog = new AlertDialog.Builder(SendSupportLogActivity.this).create();
                resultDialog.setCancelable(false);
                resultDialog.setCustomTitle(resultLayout);
                resultDialog.setOnKeyListener(resultKeyListener);
                TextView resultMsg = (TextView) resultLayout.findViewById(R.id.text);
                // The checkbox shows the "automaticsendlog" preference, default true, and is
                // editable only while "assSupportAllowMobileUserChange" is true or absent.
                CheckBox sendAuto = (CheckBox) resultLayout.findViewById(R.id.enable_remote_support_log_access);
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(SendSupportLogActivity.this);
                boolean isSendAuto = sharedPref.getBoolean("automaticsendlog", true);
                if(sendAuto!=null)
                {
                    sendAuto.setChecked(isSendAuto);
                    sharedPref = PreferenceManager.getDefaultSharedPreferences(SendSupportLogActivity.this);
                    sendAuto.setEnabled(sharedPref.getBoolean("assSupportAllowMobileUserChange", true));
                }
                // On success the OK button saves the checkbox state with commit and then finishes
                // the activity.
                if (resultCodes == null || resultCodes.size() <= 0
                        || resultCodes.get(0) == "") {
                    resultMsg.setText(getString(R.string.sendsupportlog_successful));
                    resultDialog.setButton(getString(R.string.ok), new DialogInterface.OnClickListener(){

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            CheckBox sendAuto = (CheckBox) resultDialog
                                    .findViewById(R.id.enable_remote_support_log_access);
                            if(sendAuto!=null)
                            {
                                boolean isSendAuto = sendAuto.isChecked();
                                SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(SendSupportLogActivity.this).edit();
                                edit.putBoolean("automaticsendlog", isSendAuto);
                                edit.commit();
                            }
                            SendSupportLogActivity.this.finish();
                        }
                    });
                } else
                {
                    // Code "2" maps to the timeout message, "3" to the connection message, and any
                    // other code to the generic failure text.
                    if (resultCodes.get(0).equals("2")) {
                        resultMsg.setText(getString(R.string.send_error_log_connection_timeout_msg));
                    } else if (resultCodes.get(0).equals("3"))
                    {
                        resultMsg.setText(getString(R.string.could_not_connect));
                    }else
                    {
                        resultMsg.setText(getString(R.string.sendsupportlog_failed));
                    }

                    resultDialog.setButton(getString(R.string.cancel), cancelClickListener);
                    // Retry is the second button, and the which check acts only for BUTTON2.
                    resultDialog.setButton2(getString(R.string.retry), new DialogInterface.OnClickListener(){

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case AlertDialog.BUTTON2:

                                    // The cached result dialog is removed so the next result
                                    // rebuilds it with new codes; this path runs sendSupportLog
                                    // again without resetting cancelled or rechecking the network.
                                    removeDialog(3);
                                    showDialog(1);
                                    new AsyncTask<Void, Void, Void>() {
                                        @Override
                                        public Void doInBackground(Void... params) {
                                            try {
                                                sendSupportLog();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            return null;
                                        }
                                    }.execute();
                                    break;
                                default:
                                    break;
                            }

                        }
                    });
                }

                retVal = resultDialog;
                break;
            // Ids other than 1 to 4 get no dialog.
            default:
                retVal = null;
                break;
        }
        return retVal;
    }
}
