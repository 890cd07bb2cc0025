package com.renvorio.doforms.android.activities;

import com.renvorio.doforms.android.listeners.ItemClickListener;
import com.renvorio.doforms.android.listeners.ProgressListener;
import java.util.Collections;
import org.raltalor.collect.android.activities.InstanceUploaderActivity;
import org.raltalor.collect.android.database.FileDbAdapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.adapters.FormInstanceAdapter;
import com.renvorio.doforms.android.adapters.FormInstanceAdapter.FormInstanceFilter;
import com.renvorio.doforms.android.data.FormInstance2;
import com.renvorio.doforms.android.fragments.PinCheckerFragment;
import com.renvorio.doforms.android.services.BayadaDeleteSaveSubmService;
import com.renvorio.doforms.android.tasks.UpdateStatusTask;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.doforms.android.utilities.KeyStoreCrypto;
import com.renvorio.doforms.android.utilities.StringUtils;
import com.renvorio.doforms.android.views.FormInstanceSpinner;
import com.renvorio.doforms.android.listeners.ItemChangeListener;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.regex.Pattern;

import app.holder.ContextHolder;
import app.upload.ResultCallback;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.instance.FormInstance;
import org.raltalor.collect.android.activities.InstanceChooserTabs;
import org.raltalor.collect.android.activities.InstanceUploaderTabs;
import paths.StoragePaths;
import serialization.FormSerializer;
import payload.SerializedPayload;

/**
 * This instance is handed as listener to the status-update task and to FormLoaderTask; the
 * overridden progressUpdate, updateStatusComplete and onResult are the callbacks it receives, not
 * Activity lifecycle methods.
 */
public class AdvancedInstanceChooserList extends ListActivity implements ProgressListener,
        ResultCallback {

    /**
     * Value of dialogState meaning no dialog needs restoring; the rest of the class writes and
     * compares the literal 0 for the same meaning.
     */
    public static final int NO_DIALOG = 0;

    /**
     * Dialog ids for showDialog and onCreateDialog. The other ids in use are literals: 1 for the
     * status-update result, 4 for the delete confirmation and 6 for the open-sent-record notice,
     * and the bulk signature listener shows the saving dialog below by its literal 7.
     */
    private static final int DELETE_PROGRESS_DIALOG = 5;
    private static final int LOAD_PROGRESS_DIALOG = 3;
    private static final int SAVING_BULK_SIGNATURE_PROGRESS = 7;

    /**
     * Rebuilt by every refreshView from a fresh query; a tap on a row calls its listener and a
     * check box press calls its callback. onDestroy marks its filter as cancelled.
     */
    public FormInstanceAdapter instanceAdapter;
    public ProgressDialog deleteProgressDialog;
    public ProgressDialog loadRecordProgressDialog;
    public AlertDialog resultDialog;
    public AlertDialog deleteConfirmDialog;
    /**
     * Every row from the last refreshView query, before the search filter is applied. The delete
     * confirmation hands all of them to DeleteRecordsTask, which picks out the selected ones;
     * onDestroy clears the list and sets it to null.
     */
    public ArrayList<FormInstance2> formInstances;

    /**
     * Status-update task whose progress and completion come back to this activity. It survives a
     * configuration change through onRetainNonConfigurationInstance and
     * getLastNonConfigurationInstance, onResume re-attaches this activity as its listener, and the
     * load progress dialog's button cancels it.
     */
    public UpdateStatusTask uploaderTask;

    /**
     * True between onPause and onResume. updateStatusComplete checks it so the result dialog is
     * not shown while paused; it leaves id 1 in dialogState instead, and onResume shows it.
     */
    public boolean isPaused = false;

    /**
     * Row ids of the selected records, the one selection shared by the check boxes, select-all,
     * delete, submit-all and bulk signature. refreshItemsChecked rebuilds it from the list's
     * checked rows, so ids of rows no longer listed drop out, and onSaveInstanceState stores it
     * under selected_items.
     */
    public final ArrayList<String> selectedIds = new ArrayList<String>();

    /**
     * Direction of the next sort button press: true sorts by created date descending, false
     * ascending, and each press flips it. It is kept in the saved instance state.
     */
    public boolean sortState = true;
    /**
     * Text passed to the adapter's filter on each refreshView. It comes from the saved state, else
     * from the search_condition extra, else it is the empty string.
     */
    public String condition = "";

    /**
     * Id of the dialog onCreateDialog built last, or 0 after its button or the delete task closed
     * it. It is saved and restored with the instance state, and onResume shows a non-zero id
     * again, which rebuilds a removed dialog from the current fields.
     */
    public int dialogState = 0;

    /**
     * Last progress value from progressUpdate. While it is 0 a newly built load dialog shows the
     * plain wait text instead of the record X of Y text.
     */
    public int progressCount = 0;
    public final String updatedProgress = "";
    /**
     * Failure lines built by updateStatusComplete, one per failed record in the form "- name :
     * message", after a leading newline. The result dialog appends it only when trimming leaves
     * text.
     */
    public String resultDetail = "\n";

    /**
     * Count with two uses: the number of records deleted (DeleteRecordsTask's local deletions plus
     * the totalcount returned by the status-update screen) and the number of entries in the last
     * updateStatusComplete call. The delete toasts, the load progress text and the result dialog
     * read it.
     */
    public int totalCount = 0;
    /**
     * Success and failure counts of the last updateStatusComplete call; together they pick which
     * result message the dialog shows.
     */
    public int totalCountSuccess = 0;
    public int totalCountFailed = 0;
    /**
     * Non-empty sms keys of the selected records that DeleteRecordsTask left in place;
     * deleteComplete sends them to UpdateGetDataStatusActivity.
     */
    public ArrayList<String> selectedInstances;

    /**
     * Form controller of the current bulk-signature group, set by onResult after FormLoaderTask
     * loads currentBulkItem. CopySignatureTask imports each other record of the group into it and
     * copyBulkSignature walks and serializes it, so one group uses it at a time.
     */
    public org.elrovex.form.api.FormEntryController formHandler;
    /**
     * Registered in onCreate for the package's bulk.signature broadcast, which shows the saving
     * dialog; onDestroy unregisters it.
     */
    public BroadcastReceiver bulkSignatureReceiver;
    /**
     * Created in onCreate but registered only when SubmitAllClickListener starts the uploader, and
     * its onReceive only logs. Request 4's result and onDestroy unregister it, onDestroy ignoring
     * the error when it was never registered.
     */
    public BroadcastReceiver submitAllReceiver;
    public ProgressDialog bulkSignatureProgressDialog;
    /**
     * The one toast reused by showMessageToast, which cancels it before giving it a new message.
     */
    public Toast toast;

    /**
     * Review status the list is filtered by; empty means all. onCreate restores it only when the
     * stored pid matches, so the value survives recreation of the screen within one process but
     * not in a new process.
     */
    public String reviewStatus = "";
    /**
     * Filter spinners found only in the large-screen layout when AppUtils.isCustomerBrandedApp is
     * true and the type is backup; onCreate assigns them only there. getFormCondition,
     * getEmployeeCondition and getDateRangeCondition read them and return a neutral value while a
     * spinner has no adapter.
     */
    public FormInstanceSpinner searchFormSpinner;
    public FormInstanceSpinner searchEmployeeSpinner;
    public FormInstanceSpinner searchDateRangeSpinner;

    {
        new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        };
    }

    /**
     * Given to the adapter as its listener in refreshView, so a tap on a row opens the record the
     * same way as onListItemClick.
     */
    public final ItemClickListener openRecordListener = new ItemClickListener() {
        @Override
        public void onItemClick(View v, FormInstance2 formInstance) {
            openRecord(formInstance);
        }
    };

    /**
     * Given to the adapter as its callback in refreshView; a check box press toggles the record's
     * id in selectedIds. Example: with selectedIds [3], pressing row 3 empties it and pressing row
     * 8 instead makes it [3, 8].
     */
    public final ItemClickListener selectRecordListener = new ItemClickListener() {
        @Override
        public void onItemClick(View v, FormInstance2 formInstance) {
            Log.i("AdvancedInstanceChooserList", "onItemClick v:" + v);
            if (selectedIds.contains(formInstance.rowId)) {
                selectedIds.remove(formInstance.rowId);
            } else {
                selectedIds.add(formInstance.rowId);
            }
            // Sync the list's checked state with the clicked check box
            ListView checklist = getListView();
            if (v instanceof CheckBox) {
                CheckBox cBox = (CheckBox) v;
                Log.i("AdvancedInstanceChooserList", "onItemClick isChecked:" + cBox.isChecked());
                // The check box's tag must hold its list position as an Integer, or the cast
                // throws. Keeping the list's check state in step matters because
                // refreshItemsChecked rebuilds selectedIds from it.
                int pos = (Integer) cBox.getTag();
                checklist.setItemChecked(pos, cBox.isChecked());
            }
            // Recomputes the buttons so delete, submit-all and bulk signing follow the new
            // selection.
            updateButtonVisibility();
        }
    };

    /**
     * Record waiting on dialog 6; the dialog's OK button opens it through launchForm. The next
     * backup record that needs the notice overwrites it.
     */
    public FormInstance2 pendingOpenRecord = null;

    /**
     * Attached to the open-sent-record, load progress and result dialogs, which are not
     * cancelable; only the search key is swallowed, and every other key gets the default handling.
     */
    public final DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                return true; // We have consumed the event; don't process it
                // further
            }
            return false; // We did not consume the event
        }
    };

    public AlertDialog openSentRecordDialog = null;
    /**
     * Path of the signature image from request 3's sketching_result extra. endBulkSignature
     * deletes that file, and the bulk signature click resets the path to the empty string.
     */
    public String bulkSignatureFile = "";
    /**
     * Queue of records still to be signed, in list order, or sorted by InstanceNameComparator when
     * the sketch path built it. processBulkSignature reads its head, CopySignatureTask removes
     * each record it handled, onResult removes a whole form key when its form fails to load, and
     * the run ends when it is empty.
     */
    public final ArrayList<FormInstance2> bulkItems = new ArrayList<FormInstance2>();
    /**
     * Record whose form and data FormLoaderTask loaded into formHandler; its formKey defines the
     * group being signed. It is null before the first load and after endBulkSignature.
     */
    public FormInstance2 currentBulkItem = null;
    /**
     * Counts shown by the end toast. The sketch path starts bulkFailCount at the queue size and
     * bulkSuccessCount at 0, and copyBulkSignature adds one success per record written.
     */
    public int bulkFailCount = 0;
    public int bulkSuccessCount = 0;

    /**
     * Writes the bulk signature into one record that formHandler already holds, then saves it to
     * the record's own path. The controller's current index is saved, the form is walked from its
     * beginning with BulkSignatureIncrementCondition, the index is restored, and the instance is
     * serialized and written. Any Exception, OutOfMemoryError or StackOverflowError is logged and
     * swallowed, so the record is not counted as a success and the caller goes on to the next
     * record; the database is closed in every case.
     */
    public static void copyBulkSignature(AdvancedInstanceChooserList activity, FormInstance2 formInstance) {
        Log.i("AdvancedInstanceChooserList", "copyBulkSignatureFile");
        org.elrovex.form.api.FormEntryController formHandler = activity.formHandler;
        org.elrovex.form.api.FormEntryModel mFormEntryModel = formHandler.getModel();
        FormIndex oldIndex = mFormEntryModel.getCurrentIndex();
        formHandler.jumpToIndex(FormIndex.createBeginningOfFormIndex());
        org.raltalor.collect.android.database.FileDbAdapter db = new org.raltalor.collect.android.database.FileDbAdapter(activity);

        // Opened writable, unlike the read-only opens elsewhere in this class, because the status
        // update below writes.
        db.open();
        BulkSignatureIncrementCondition signatureCondition = new BulkSignatureIncrementCondition(activity, formInstance);
        FormIndex index = mFormEntryModel.getCurrentIndex();
        try {
            // Walk the whole form, letting the condition fill in the bulk signature
            do {
                // The do-while advances at least once. BulkSignatureIncrementCondition decides where the
                // walk stops, and the loop ends as soon as the index leaves the form.
                index =
                        mFormEntryModel.getFormDef().incrementIndexByCondition(index,
                                signatureCondition);

            } while (index.isInForm());

            // The walk moved the controller, so it goes back to its earlier position before the
            // instance is serialized.
            activity.formHandler.jumpToIndex(oldIndex);
            FormInstance instance2 = activity.formHandler.getModel().getFormDef().getInstance();
            // The serialized instance now carries the data set during the walk.
            SerializedPayload payload = new FormSerializer().createSerializedPayload(instance2);
            AppUtils.instance.elapsedTimer.start("exportData exportXmlFile");
            // A write failure comes out of writePayload as a RuntimeException and lands in the
            // Exception catch, so the status update and the success count below are skipped.
            writePayload(payload, formInstance.path);
            db.updateBulkSignatureStatus(formInstance.path, "");
            // Counted only when both the file write and the database update finished.
            activity.bulkSuccessCount++;

        } catch (OutOfMemoryError e) {
            Log.i("AdvancedInstanceChooserList", "copyBulkSignatureFile OutOfMemoryError");

        } catch (StackOverflowError e) {
            e.printStackTrace();
            Log.i("AdvancedInstanceChooserList", "copyBulkSignatureFile StackOverflowError");

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            db.close2();
        }
    }

    /**
     * Writes the payload to path. It is hex-encoded through KeyStoreCrypto when keyFileFlag is
     * set, and written as UTF-8 text otherwise. There is a single read call, and nothing is
     * written if it returns no bytes. A read IOException is logged and not thrown. A write
     * IOException is logged and rethrown unchecked, so the caller does not treat the record as
     * saved.
     */
    public static void writePayload(SerializedPayload payload, String path) {
        InputStream is = payload.getPayloadStream();
        int length = payload.data.length;
        byte[] byteArray = new byte[length];
        try {
            // Example: a 2048-byte payload whose single read returns 2048 is written; a read
            // returning 0 or -1 skips the write and leaves any existing file at the path as it
            // was.
            if (is.read(byteArray, 0, length) > 0) {
                try {
                    if (KeyStoreCrypto.keyFileFlag) {
                        KeyStoreCrypto.getInstance().writeHexFile(byteArray, path);
                    } else {
                        BufferedWriter bw = new BufferedWriter(new FileWriter(path));
                        String xmlString = new String(byteArray, "UTF-8");
                        bw.write(xmlString);
                        bw.flush();
                        bw.close();
                    }

                } catch (IOException e) {
                    Log.e("AdvancedInstanceChooserList", "Error writing XML file");
                    e.printStackTrace();
                    throw new RuntimeException(e);
                }
            }
        } catch (IOException e) {
            Log.e("AdvancedInstanceChooserList", "Error reading from payload data stream");
            e.printStackTrace();
        }
    }

    /**
     * Finds the form definition file for an instance path, or returns null when none exists.
     * Example: an instance file named Visit with the date-time suffix and .xml gives the form name
     * Visit, and the result is the absolute path of formsDir/Visit.xml if it exists, else of
     * formsDir/Visit.xhtml, else null. A path without that suffix is not shortened by the split.
     * launchForm and processBulkSignature pass the result on even when it is null.
     */
    public static String getInstanceFilePath(String instancePath) {
        // Strip the "_yyyy-MM-dd_HH-mm-ss.xml" suffix to get the form name
        String formName = com.obvovan.ptouch.sdk.printdemo.SharedHelpers.substringAfterLast(1,
                Pattern.compile("\\_[0-9]{4}\\-[0-9]{2}\\-[0-9]{2}\\_[0-9]{2}\\-[0-9]{2}\\-[0-9]{2}\\.xml$")
                        .split(instancePath)[0],
                "/");
        String xmlPath = com.obvovan.ptouch.sdk.printdemo.SharedHelpers.appendToString(StoragePaths.formsDir, "/", formName, ".xml",
                new StringBuilder());
        File f1 = new File(xmlPath);
        String xhtmlPath = com.obvovan.ptouch.sdk.printdemo.SharedHelpers.appendToString(StoragePaths.formsDir, "/", formName, ".xhtml",
                new StringBuilder());
        File f2 = new File(xhtmlPath);

        // The .xml file is checked first, so it wins when both files exist.
        if (f1.exists()) {
            return f1.getAbsolutePath();
        }
        if (f2.exists()) {
            return f2.getAbsolutePath();
        }

        return null;
    }

    /**
     * Callback from FormLoaderTask, which processBulkSignature starts for currentBulkItem. A
     * FormEntryController means the load worked: it becomes formHandler and processBulkSignature
     * then signs the group. Anything else, null included, counts as a failed load: every queued
     * record sharing currentBulkItem's formKey is dropped, then the next group is loaded or, with
     * an empty queue, the run ends.
     */
    @Override
    public final void onResult(Object obj) {

        Log.d("AdvancedInstanceChooserList", "processBulkSignature #2 loadingComplete obj:" + obj);
        if (obj instanceof org.elrovex.form.api.FormEntryController) {
            formHandler = (org.elrovex.form.api.FormEntryController) obj;
            processBulkSignature();
        } else {
            // Matches are gathered first and removed in a second loop, since removing from
            // bulkItems inside the for-each would throw ConcurrentModificationException.
            ArrayList<FormInstance2> sameNameBulkItems = new ArrayList<FormInstance2>();
            for (FormInstance2 bulkItem : bulkItems) {
                if (currentBulkItem != null && currentBulkItem.formKey.equals(bulkItem.formKey)) {
                    sameNameBulkItems.add(bulkItem);
                }
            }

            for (FormInstance2 bulkItem : sameNameBulkItems) {
                bulkItems.remove(bulkItem);
                android.device.StringHelpers.logDebugAppended(new StringBuilder("processBulkSignature #2 remove obj:"), bulkItem.path,
                        "AdvancedInstanceChooserList");
            }
            if (bulkItems.size() == 0) {
                Log.d("AdvancedInstanceChooserList", "processBulkSignature #2 STOP");
                endBulkSignature();
            } else {
                // currentBulkItem still names the failed key, which no queued record has now, so
                // processBulkSignature takes the head of the queue as the next record to load.
                processBulkSignature();
            }
        }
    }

    /**
     * Ends a bulk-signature run once the queue is empty: it drops currentBulkItem, closes the
     * saving dialog, clears the selection, reloads the list and buttons, deletes the signature
     * image and shows a toast with bulkSuccessCount and bulkFailCount.
     */
    public final void endBulkSignature() {
        currentBulkItem = null;
        // dismissDialog throws IllegalArgumentException unless dialog 7 was shown through
        // showDialog; the sketch path and the bulk.signature broadcast show it.
        dismissDialog(SAVING_BULK_SIGNATURE_PROGRESS);
        dialogState = 0;
        // The selection is cleared before the reload so the rebuilt rows come back unchecked.
        selectedIds.clear();
        refreshView();
        refreshItemsChecked();
        updateButtonVisibility();
        File dsmDir = new File(bulkSignatureFile);
        Log.d("AdvancedInstanceChooserList", "endBulkSignature cleanup: delete bulk sign:"
                + dsmDir.getAbsoluteFile() + " -> " + dsmDir.delete());
        AppUtils.showToastWithView(this, new Toast(this),
                getString(R.string.bulk_signature_result_message, bulkSuccessCount, bulkFailCount));

    }

    /**
     * Returns the parent activity when this list runs embedded as a child activity, else itself.
     * Dialogs and the download task are built on it so they belong to the visible top-level
     * window.
     */
    public final Activity getHostActivity() {

        if (getParent() != null) {
            return getParent();
        } else {
            return this;
        }
    }

    /**
     * Turns the selected date-range label back into a day count for querySentRecords: the four
     * labels map to 1, 10, 30 and 60, the same numbers as the first column of
     * refreshDateRangeList's table. The all entry, an unknown label or a spinner with no adapter
     * gives 0. Example: choosing the 30-day label returns 30.
     */
    public final int getDateRangeCondition() {
        int dateRange = 0;
        if (searchDateRangeSpinner.getApdater() != null) {
            String dateRangeName = searchDateRangeSpinner.getSelectedItem().extraInfo;
            if (getResources().getString(R.string.bayada_last_24_hrs).equals(dateRangeName)) {
                dateRange = 1;
            } else if (getResources().getString(R.string.bayada_last_10_days)
                    .equals(dateRangeName)) {
                dateRange = 10;
            } else if (getResources().getString(R.string.bayada_last_30_days)
                    .equals(dateRangeName)) {
                dateRange = 30;
            } else if (getResources().getString(R.string.bayada_last_60_days)
                    .equals(dateRangeName)) {
                dateRange = 60;
            }
        }
        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoValueFirst(dateRange, "getDateRangeCondition ret:",
                "AdvancedInstanceChooserList");
        return dateRange;
    }

    /**
     * Returns the caregiver id of the selected entry, which refreshCaregiverList stores in formId.
     * The leading all entry has an empty formId, so it yields the empty string either way; with no
     * adapter the result is also empty.
     */
    public final String getEmployeeCondition() {
        String employeeCondition = "";
        if (searchEmployeeSpinner.getApdater() != null) {
            employeeCondition =
                    getString(R.string.review_status_all).equals(
                            searchEmployeeSpinner.getSelectedItem().formId) ? ""
                            : searchEmployeeSpinner.getSelectedItem().formId;
        }
        android.device.StringHelpers.logDebug("getEmployeeCondition ", employeeCondition,
                "AdvancedInstanceChooserList");
        return employeeCondition;
    }

    /**
     * Returns the selected form name, held in extraInfo. The leading all entry's label equals
     * review_status_all and maps to the empty string, as does a spinner with no adapter.
     */
    public final String getFormCondition() {
        String formCondition = "";
        if (searchFormSpinner.getApdater() != null) {
            formCondition =
                    getString(R.string.review_status_all).equals(
                            searchFormSpinner.getSelectedItem().extraInfo) ? ""
                            : searchFormSpinner.getSelectedItem().extraInfo;
        }
        android.device.StringHelpers.logDebug("getFormCondition ", formCondition,
                "AdvancedInstanceChooserList");
        return formCondition;
    }

    /**
     * Builds the prefix for per-screen keys in the screen-state preferences from the process id
     * and the type and status extras, so each list tab keeps its own review status. Example: pid
     * 4312, type backup and no status extra give "4312_backup_null".
     */
    public final String getScreenStateKey() {
        Intent intent = getIntent();
        String requestedType = intent.getStringExtra("type");
        String requestedStatus = intent.getStringExtra("status");
        return android.os.Process.myPid() + "_" + requestedType + "_" + requestedStatus;
    }

    /**
     * Decides whether a tapped record opens. For type backup, dialog 6 first shows a notice when
     * open_sent_record_msg is on (default true) and the package is not the hard-coded one, and its
     * OK button launches the stored record; otherwise the record launches at once. For other types
     * a complete record opens only while allow_open_of_complete_form is on (default true), and any
     * other status goes straight to launchForm.
     */
    public final void openRecord(FormInstance2 formInstance) {
        Log.i("AdvancedInstanceChooserList", "openRecord");

        String requestedType = getIntent().getStringExtra("type");
        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppended(
                android.device.StringHelpers.newBuilder("openRecord: type = ", requestedType, " Status = "),
                formInstance.status, "AdvancedInstanceChooserList");
        if (requestedType != null && requestedType.equals("backup")) {
            SharedPreferences settings =
                    PreferenceManager.getDefaultSharedPreferences(this);
            if (settings.getBoolean("open_sent_record_msg", true)
                    && !getPackageName().equals("com.renvorio.bayada.android")) {
                pendingOpenRecord = formInstance;
                showDialog(6);
            } else {
                launchForm(formInstance);
            }
        } else {
            if ("complete".equals(formInstance.status)) {
                boolean allowOpenOfCompleteForms = PreferenceManager.getDefaultSharedPreferences(this)
                        .getBoolean("allow_open_of_complete_form", true);
                android.device.StringHelpers.logInfoValueLast("allowOpenOfCompleteForms: ", "CommonUtils",
                        allowOpenOfCompleteForms);
                if (allowOpenOfCompleteForms) {
                    launchForm(formInstance);
                } else {
                    Log.i("AdvancedInstanceChooserList",
                            "openRecord - Do nothing due to [Allow open of complete forms] is not checked");
                }
            } else {
                launchForm(formInstance);
            }

        }

    }

    /**
     * Starts form entry for a record unless external storage is unmounted or lacks space, in which
     * case it only shows a toast. The intent carries the form definition path from
     * getInstanceFilePath, the instance path and the record's project, form and row fields.
     */
    public final void launchForm(FormInstance2 formInstance) {
        if (!org.raltalor.collect.android.utilities.FileUtils.isExternalStorageMounted()) {
            this.showMessageToast(getString(R.string.sd_card_is_not_available));
        } else if (!org.raltalor.collect.android.utilities.FileUtils.isSdCardSpaceAvailable()) {
            this.showMessageToast(getString(R.string.sdcard_full, 10));
        } else {
            Intent i = new Intent(AppUtils.getFormEntryAction(AdvancedInstanceChooserList.this));
            i.putExtra("formpath", getInstanceFilePath(formInstance.path));
            i.putExtra("instancepath", formInstance.path);

            i.putExtra("project_id", formInstance.projectId);
            i.putExtra("project_name", formInstance.projectName);
            i.putExtra("form_id", formInstance.formId);
            i.putExtra("form_name", formInstance.formName);
            i.putExtra("form_key", formInstance.formKey);
            i.putExtra("_id", formInstance.rowId);
            String status = AppUtils.getStatusOfRecord(this, formInstance.path);
            android.device.StringHelpers.logDebug("onListItemClick status:", status,
                    "AdvancedInstanceChooserList");

            // Records retrieved from the menu tab that have a stored status are not started here:
            // the intent and the record's project and form fields go to
            // GetDataListActivity.DownloadTask, built on the host activity with its update
            // progress dialog. Every other record starts the activity directly.
            if (AppUtils.getRetrieveTypeOfRecord(AdvancedInstanceChooserList.this, formInstance.path).equals(
                    "menu tab") && !StringUtils.isNullOrEmpty(status)) {
                String[] items = {
                        "",
                        formInstance.projectId,
                        formInstance.projectName,
                        formInstance.formId,
                        formInstance.formName,
                        formInstance.formKey,
                        ""

                };
                GetDataListActivity.DownloadTask task =
                        new GetDataListActivity.DownloadTask(getHostActivity(), i);
                task.showUpdateFormProgressDialog();
                task.execute(items);
            } else {
                startActivity(i);
            }
        }
    }

    /**
     * Advances the bulk-signature queue by one step and is called again after every step until the
     * queue is empty. It takes the leading run of queued records whose formKey equals
     * currentBulkItem's; if there is such a run, CopySignatureTask signs it with the already
     * loaded formHandler. Otherwise the first record with another key becomes currentBulkItem and
     * FormLoaderTask loads its form and data, with the result arriving in onResult. With an empty
     * queue it does nothing.
     */
    public final void processBulkSignature() {

        ArrayList<FormInstance2> sameNameBulkItems = new ArrayList<FormInstance2>();
        FormInstance2 nextBulkItem = null;
        // Example: queue [A1, A2, B1] with keys A, A, B and no current record: A1 is picked and
        // loaded. After onResult the next call finds the run [A1, A2] and stops at B1; once
        // CopySignatureTask removes both, the call after that loads B1. A key-A record queued
        // after B1 is not in the first run and is signed later after a fresh load.
        for (FormInstance2 bulkItem : bulkItems) {
            if (currentBulkItem != null && currentBulkItem.formKey.equals(bulkItem.formKey)) {
                sameNameBulkItems.add(bulkItem);
            } else {
                nextBulkItem = bulkItem;
                break;
            }
        }
        if (sameNameBulkItems.size() > 0) {
            new CopySignatureTask().execute(sameNameBulkItems
                    .toArray(new FormInstance2[sameNameBulkItems.size()]));

        } else {
            if (nextBulkItem != null) {
                currentBulkItem = nextBulkItem;
                org.raltalor.collect.android.tasks.FormLoaderTask mFormLoaderTask = new org.raltalor.collect.android.tasks.FormLoaderTask();
                mFormLoaderTask.setFormLoaderListener(this);
                // Arguments are the form definition path and the instance path, and the loader
                // reports back to this activity's onResult.
                mFormLoaderTask.execute(
                        getInstanceFilePath(currentBulkItem.path), currentBulkItem.path);

                Log.d("AdvancedInstanceChooserList", "processBulkSignature #2 load formdef:"
                        + getInstanceFilePath(currentBulkItem.path));
            }
        }

    }

    /**
     * Sets which button rows and buttons show for the current list, launch mode and selection.
     * With an empty list or a search launch all button holders are hidden. Otherwise select-all's
     * label switches between select and deselect, delete and submit-all are enabled only with a
     * selection, and the branches below lay out the bulk signature button.
     */
    public final void updateButtonVisibility() {

        boolean result = false;
        if (instanceAdapter.getCount() == 0 || getIntent().getStringExtra("search_condition") != null) {
            findViewById(R.id.buttonholder).setVisibility(View.GONE);
            findViewById(R.id.buttonholder2).setVisibility(View.GONE);
            if(findViewById(R.id.submitall_bulksign_holder)!=null) {
                findViewById(R.id.submitall_bulksign_holder).setVisibility(View.GONE);
            }
        } else {
            findViewById(R.id.buttonholder).setVisibility(View.VISIBLE);
            findViewById(R.id.buttonholder2).setVisibility(View.VISIBLE);
            Button b = (Button) findViewById(R.id.select_all_button);
            Button bd = (Button) findViewById(R.id.delete_button);
            Button bs = (Button) findViewById(R.id.submit_all_button);
            if (selectedIds.isEmpty()) {
                b.setText(getString(R.string.toggle_selected));
                bd.setEnabled(false);
                bs.setEnabled(false);
            } else {
                b.setText(getString(R.string.toggle_de_selected));
                bd.setEnabled(true);
                bs.setEnabled(true);
                if(!"backup".equals(getIntent().getStringExtra("type"))) {
                    // Bulk signing is offered only when a selected record needs a bulk signature
                    ListView ls = getListView();
                    for (int i = 0; i < ls.getCount(); i++) {
                        FormInstance2 record = (FormInstance2) ls.getItemAtPosition(i);
                        if (record.bulkSignature != null && !record.bulkSignature.equals("")
                                && selectedIds.contains(record.rowId)) {
                            result = true;
                            break;
                        }
                    }
                }

            }

            // For type backup the submit-all and bulk-sign row is hidden and the main button row
            // is anchored above the bottom line instead.
            String requestedStatus = getIntent().getStringExtra("status");
            if ("backup".equals(getIntent().getStringExtra("type"))) {
                View view = findViewById(R.id.submitall_bulksign_holder);
                view.setVisibility(View.GONE);

                LinearLayout containerLayout = (LinearLayout) findViewById(R.id.buttonholder);
                RelativeLayout.LayoutParams layoutParams =
                        (RelativeLayout.LayoutParams) containerLayout.getLayoutParams();
                layoutParams.addRule(RelativeLayout.ABOVE, R.id.making_bottom_line);
            } else {
                Button sb = (Button) findViewById(R.id.bulk_signature_button);
                // result is true only outside backup mode when a selected record needs a bulk
                // signature. Example: status incomplete shows the bulk button; status complete
                // shows it unless prevent_bulk_signature_when_complete is on; any other status
                // hides it.
                if (result) {
                    boolean showBulkSignature = "incomplete".equals(requestedStatus);
                    if (!showBulkSignature && "complete".equals(requestedStatus)) {
                        boolean preventBulkComplete = PreferenceManager.getDefaultSharedPreferences(this)
                                .getBoolean("prevent_bulk_signature_when_complete", false);
                        android.device.StringHelpers.logInfoValueLast("isPreventBulkComplete: ", "CommonUtils", preventBulkComplete);
                        showBulkSignature = !preventBulkComplete;
                    }
                    if (showBulkSignature) {
                        sb.setVisibility(View.VISIBLE);
                        // With bulk signature enabled the bulk button replaces submit-all and
                        // takes weight 2 between the two spacers; otherwise submit-all takes
                        // weight 1 beside the bulk button and the spacers are hidden.
                        if (AppUtils.isBulkSignatureEnabled(this)) {
                            bs.setVisibility(View.GONE);
                            LinearLayout.LayoutParams layoutParams =
                                    (LinearLayout.LayoutParams) sb.getLayoutParams();
                            layoutParams.weight = 2;
                            findViewById(R.id.left_space).setVisibility(View.VISIBLE);
                            findViewById(R.id.right_space).setVisibility(View.VISIBLE);

                        } else {
                            LinearLayout.LayoutParams layoutParams =
                                    (LinearLayout.LayoutParams) bs.getLayoutParams();
                            layoutParams.weight = 1;
                            findViewById(R.id.left_space).setVisibility(View.GONE);
                            findViewById(R.id.right_space).setVisibility(View.GONE);
                        }
                    } else {
                        // With nothing to bulk-sign, an enabled bulk signature setting hides the
                        // whole submit-all and bulk-sign row; without it only the bulk button is
                        // hidden and submit-all takes weight 2 between the spacers.
                        if (AppUtils.isBulkSignatureEnabled(this)) {
                            View view = findViewById(R.id.submitall_bulksign_holder);
                            view.setVisibility(View.GONE);

                            LinearLayout containerLayout =
                                    (LinearLayout) findViewById(R.id.buttonholder);
                            RelativeLayout.LayoutParams layoutParams =
                                    (RelativeLayout.LayoutParams) containerLayout
                                            .getLayoutParams();
                            layoutParams.addRule(RelativeLayout.ABOVE, R.id.making_bottom_line);
                        } else {
                            sb.setVisibility(View.GONE);
                            LinearLayout.LayoutParams layoutParams =
                                    (LinearLayout.LayoutParams) bs.getLayoutParams();
                            layoutParams.weight = 2;
                            findViewById(R.id.left_space).setVisibility(View.VISIBLE);
                            findViewById(R.id.right_space).setVisibility(View.VISIBLE);
                        }

                    }
                } else {
                    // Same layout as the branch above, here because no selected record needs a
                    // bulk signature.
                    if (AppUtils.isBulkSignatureEnabled(this)) {
                        View view = findViewById(R.id.submitall_bulksign_holder);
                        view.setVisibility(View.GONE);

                        LinearLayout containerLayout =
                                (LinearLayout) findViewById(R.id.buttonholder);
                        RelativeLayout.LayoutParams layoutParams =
                                (RelativeLayout.LayoutParams) containerLayout.getLayoutParams();
                        layoutParams.addRule(RelativeLayout.ABOVE, R.id.making_bottom_line);
                    } else {
                        sb.setVisibility(View.GONE);
                        LinearLayout.LayoutParams layoutParams =
                                (LinearLayout.LayoutParams) bs.getLayoutParams();
                        layoutParams.weight = 2;
                        findViewById(R.id.left_space).setVisibility(View.VISIBLE);
                        findViewById(R.id.right_space).setVisibility(View.VISIBLE);
                    }

                }
            }
        }

        // Applied after every branch, so the second button row stays hidden for the hard-coded
        // package whatever the state.
        if (getPackageName().equals("com.renvorio.bayada.android")) {
            findViewById(R.id.buttonholder2).setVisibility(View.GONE);
        }

    }

    /**
     * Rebuilds the employee spinner for the hard-coded package only; elsewhere it does nothing.
     * Each caregiver row for the given form becomes an entry with the name as label, the
     * lowercased name as summary and the caregiver id as formId, after a leading all entry whose
     * summary is "0" and formId empty. Rows with a null name are skipped, and the spinner is then
     * set to index 0.
     */
    public final void refreshCaregiverList(String formName) {
        if (getPackageName().equals("com.renvorio.bayada.android")) {
            Log.i("AdvancedInstanceChooserList", "refreshBayadaCaregiverList");
            org.raltalor.collect.android.database.FileDbAdapter db = null;
            Cursor c = null;
            try {
                db = new org.raltalor.collect.android.database.FileDbAdapter(this);
                db.openReadOnly();
                c = db.fetchCaregiverNames(formName);
                Log.i("AdvancedInstanceChooserList", "refreshBayadaCaregiverList count:"
                        + c.getCount());
                ArrayList<FormInstance2> items = new ArrayList<FormInstance2>();
                ArrayList<String> ids = new ArrayList<String>();
                FormInstance2 i = new FormInstance2();
                i.extraInfo = getString(R.string.review_status_all);
                i.summary = "0";
                i.formId = "";
                items.add(i);
                while (!c.isAfterLast()) {
                    String name = c.getString(c.getColumnIndex("caregiver_name"));
                    if (name != null) {
                        ids.add(name);
                        i = new FormInstance2();
                        i.extraInfo = name;
                        i.summary = name.toLowerCase();
                        i.formId = c.getString(c.getColumnIndex("caregiver_id"));
                        items.add(i);
                        Log.i("AdvancedInstanceChooserList", "refreshBayadaCaregiverList add:"
                                + name);
                    }
                    c.moveToNext();
                }
                FormInstanceAdapter caregiverAdapter =
                        new FormInstanceAdapter(this, android.R.layout.simple_list_item_1,
                                android.R.id.text1, items);
                caregiverAdapter.sort(null);
                searchEmployeeSpinner.setAdapter(getString(R.string.report_client_caregiver),
                        caregiverAdapter);
                searchEmployeeSpinner.setSelectedIndex(0);

            } finally {
                // The cursor close and the database release are in nested finally blocks so the
                // database is released even when closing the cursor throws.
                try {
                    if (c != null && !c.isClosed()) {
                        c.close();
                    }
                } finally {
                    if (db != null) {
                        db.release();
                    }
                }
            }
        }
    }

    /**
     * Handles the results of the screens this list starts: 1 sets the parent's result and
     * finishes, 2 is the status-update screen after a delete, 3 is the signature capture that
     * starts the bulk-signature queue, and 4 is the submit-all uploader. A cancelled result
     * returns early without calling super; only request 2 still refreshes and reports the records
     * already deleted locally.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == RESULT_CANCELED) {
            // Example: DeleteRecordsTask deleted 3 unkeyed records and the status screen was
            // cancelled, so the toast reports 3.
            if (requestCode == 2 && totalCount > 0) {
                selectedIds.clear();
                refreshView();
                refreshItemsChecked();
                refreshParentTabs();
                Toast.makeText(
                                getApplicationContext(),
                                getString(R.string.file_deleted_many_ok, totalCount), Toast.LENGTH_SHORT)
                        .show();
            }
            return;
        }
        switch (requestCode) {
            case 1:
                getParent().setResult(RESULT_OK, intent);
                finish();
                break;
            case 2:
                selectedIds.clear();
                refreshView();
                refreshItemsChecked();
                refreshParentTabs();

                // The status screen's count is added to the local deletions kept in totalCount by
                // deleteComplete. Example: 2 deleted locally and a totalcount of 3 give a toast
                // for 5; a missing extra adds 0.
                totalCount += intent.getIntExtra("totalcount", 0);

                if (totalCount > 0) {
                    Toast.makeText(
                                    getApplicationContext(),
                                    getString(R.string.file_deleted_many_ok, totalCount), Toast.LENGTH_SHORT)
                            .show();

                }
                break;
            case 3:

                // The returned image path is kept for endBulkSignature, and processBulkSignature
                // starts on the queue the click built.
                bulkSignatureFile = intent.getStringExtra("sketching_result");
                Log.i("AdvancedInstanceChooserList", "onActivityResult bulk signature: "
                        + bulkSignatureFile);
                processBulkSignature();

                break;

            case 4:
                if (submitAllReceiver != null) {
                    unregisterReceiver(submitAllReceiver);
                }

                // The toast compares the uploader's success count with the current selection size.
                int itemSize = intent.getIntExtra("KEY_IS_SUBMIT_ALL_COUNT_SUCCESS", 0);

                AppUtils.showToastWithView(
                        this,
                        new Toast(this),
                        getString(R.string.submit_all_message, itemSize, selectedIds.size()));
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Restores per-screen state, picks the layout for a list tab or a search result, wires the
     * spinners and buttons, and restores sort, filter text and selection before the first refresh
     * in onResume.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        Log.i("AdvancedInstanceChooserList", "onCreate: ");
        super.onCreate(savedInstanceState);
        // Screen-state preferences outlive the process, so a stored pid other than the current one
        // means they come from an earlier process and are all cleared; with the same pid this
        // screen's review status is restored.
        SharedPreferences screenStateSettings =
                getSharedPreferences("SCREEN_STATE_PREFS_NAME", MODE_PRIVATE);
        int savedPid = screenStateSettings.getInt("SCREEN_STATE_PID", 0);
        if (android.os.Process.myPid() != savedPid) {
            screenStateSettings.edit().clear().commit();
        } else {
            reviewStatus = screenStateSettings.getString(getScreenStateKey() + "SCREEN_STATE_REVIEW_STATE", "");
        }
        // A status-update task still running across a configuration change is picked up again;
        // onResume then re-attaches this activity as its listener.
        Object retained = getLastNonConfigurationInstance();
        if (retained instanceof UpdateStatusTask) {
            uploaderTask = (UpdateStatusTask) retained;
        }
        // XForm types are registered and the shared context holder set on every creation, before
        // any bulk-signature form load can run.
        new org.elrovex.model.xform.XFormModule().registerTypes();
        ContextHolder.shared = new ContextHolder(getApplicationContext(), 1);
        // Without search_condition this is a normal list tab; with it the screen shows search
        // results, uses the generic content view and title, and takes its review status from the
        // review_status extra.
        if (getIntent().getStringExtra("search_condition") == null) {
            // Large screens inflate the second layout with the parent's inflater; with
            // AppUtils.isCustomerBrandedApp true and type backup they also get the filter row, and
            // the review status row moves below it.
            if (getResources().getBoolean(R.bool.large_screen)) {
                LayoutInflater inflater = LayoutInflater.from(getParent());
                setContentView(inflater.inflate(R.layout.adv_chooser_list_layout2, null));
                String requestedType = getIntent().getStringExtra("type");
                if (AppUtils.isCustomerBrandedApp(getHostActivity()) && "backup".equals(requestedType)) {
                    findViewById(R.id.bayada_holder).setVisibility(View.VISIBLE);
                    RelativeLayout.LayoutParams layoutParams =
                            (RelativeLayout.LayoutParams) findViewById(R.id.review_status_holder)
                                    .getLayoutParams();
                    layoutParams.addRule(RelativeLayout.BELOW, R.id.bayada_holder);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                    searchFormSpinner = (FormInstanceSpinner) findViewById(R.id.search_form);
                    // The spinners form a chain: a form change reloads caregivers, date ranges and
                    // the list; an employee change reloads date ranges and the list; a date-range
                    // change reloads only the list.
                    searchFormSpinner.setOnItemSpinnerChangeListener(
                            new ItemChangeListener() {
                                @Override
                                public void OnChange(Object item) {
                                    refreshCaregiverList(getFormCondition());
                                    refreshDateRangeList(getFormCondition(), getEmployeeCondition());
                                    refreshView();
                                    refreshItemsChecked();
                                }
                            });
                    searchEmployeeSpinner = (FormInstanceSpinner) findViewById(R.id.search_employee);
                    searchEmployeeSpinner.setOnItemSpinnerChangeListener(
                            new ItemChangeListener() {
                                @Override
                                public void OnChange(Object item) {
                                    refreshDateRangeList(getFormCondition(), getEmployeeCondition());
                                    refreshView();
                                    refreshItemsChecked();
                                }
                            });
                    searchDateRangeSpinner = (FormInstanceSpinner) findViewById(R.id.search_daterange);
                    searchDateRangeSpinner.setOnItemSpinnerChangeListener(
                            new ItemChangeListener() {
                                @Override
                                public void OnChange(Object item) {
                                    refreshView();
                                    refreshItemsChecked();
                                }
                            });
                    // The form spinner is filled only for the hard-coded package, from backup
                    // records whose form name contains one of three fixed names. Each fixed name
                    // is added at most once however many rows match. Example: rows containing the
                    // first fixed name twice and the third once yield the all entry plus those two
                    // names.
                    if (getPackageName().equals("com.renvorio.bayada.android")) {
                        Log.i("AdvancedInstanceChooserList", "refreshBayadaFormList");
                        org.raltalor.collect.android.database.FileDbAdapter db = null;
                        Cursor c = null;
                        try {
                            db = new org.raltalor.collect.android.database.FileDbAdapter(this);
                            db.openReadOnly();
                            String[] formNames = {"Nurse's Shift Note", "Care Plan Addendum", "Home Health Aide"};
                            c = db.queryBackupFormNames(formNames);
                            Log.i("AdvancedInstanceChooserList", "refreshBayadaFormList count:"
                                    + c.getCount());
                            ArrayList<FormInstance2> items = new ArrayList<FormInstance2>();
                            ArrayList<String> addedNames = new ArrayList<String>();
                            FormInstance2 all = new FormInstance2();
                            all.extraInfo = getString(R.string.review_status_all);
                            all.summary = "0";
                            items.add(all);
                            while (!c.isAfterLast()) {
                                String name = c.getString(c.getColumnIndex("form_name"));
                                for (int k = 0; k < 3; k++) {
                                    String formName = formNames[k];
                                    if (name.contains(formName) && !addedNames.contains(formName)) {
                                        addedNames.add(formName);
                                        FormInstance2 item = new FormInstance2();
                                        item.extraInfo = formName;
                                        item.summary = formName.toLowerCase();
                                        items.add(item);
                                        Log.i("AdvancedInstanceChooserList", "refreshBayadaFormList add:"
                                                + formName);
                                    }
                                }
                                c.moveToNext();
                            }
                            FormInstanceAdapter formAdapter =
                                    new FormInstanceAdapter(this, android.R.layout.simple_list_item_1,
                                            android.R.id.text1, items);
                            formAdapter.sort(null);
                            searchFormSpinner.setAdapter(getString(R.string.search_condition_select_form),
                                    formAdapter);
                            searchFormSpinner.setSelectedIndex(0);
                        } finally {
                            try {
                                if (c != null && !c.isClosed()) {
                                    c.close();
                                }
                            } finally {
                                if (db != null) {
                                    db.release();
                                }
                            }
                        }
                    }
                    // Initial fill of the dependent spinners from the form spinner's current
                    // choice.
                    refreshCaregiverList(getFormCondition());
                    refreshDateRangeList(getFormCondition(), getEmployeeCondition());
                }
            } else {
                setContentView(R.layout.adv_chooser_list_layout);
            }
            ((TextView) findViewById(android.R.id.empty)).setText(getString(R.string.no_items_display));
        } else {
            AppUtils.setActivityContentView(this, R.layout.adv_chooser_list_layout);
            AppUtils.setTitleText(this, getString(R.string.review_data) + " > "
                    + getString(R.string.search_title)
                    + " > " + getString(R.string.get_data_search_results));
            reviewStatus = getIntent().getStringExtra("review_status");
        }

        Button searchButton = (Button) findViewById(R.id.search_button);
        searchButton.setText(getString(R.string.search_button));
        searchButton.setOnClickListener(new SearchButtonClickListener(this));
        Button sortButton = (Button) findViewById(R.id.sort_button);
        sortButton.setText(getString(R.string.sort_button));
        sortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sortState) {
                    instanceAdapter.sort(new ComparatorCreatedDateDesc());
                } else {
                    instanceAdapter.sort(new ComparatorCreatedDateAsc());
                }
                sortState = !sortState;
            }
        });
        final Button selectAllButton = (Button) findViewById(R.id.select_all_button);
        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggle between selecting every record and clearing the selection
                if (selectedIds.isEmpty()) {
                    ListView ls = getListView();
                    // Only the rows now in the filtered list are added.
                    for (int i = 0; i < ls.getCount(); i++) {
                        selectedIds.add(((FormInstance2) ls.getItemAtPosition(i)).rowId);
                    }
                } else {
                    selectedIds.clear();
                }
                // Syncs the check boxes and the buttons with the new selection.
                refreshItemsChecked();
            }
        });
        ((Button) findViewById(R.id.delete_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(4);
            }
        });
        // Search launches never offer the button rows; updateButtonVisibility keeps them hidden as
        // well.
        if (getIntent().getStringExtra("search_condition") != null) {
            findViewById(R.id.buttonholder).setVisibility(View.GONE);
            findViewById(R.id.buttonholder2).setVisibility(View.GONE);
        }
        // A saved state wins over the intent: sort direction, filter text and selection all come
        // back from it.
        if (savedInstanceState != null) {
            sortState = savedInstanceState.getBoolean("sort state");
            condition = savedInstanceState.getString("condition");
            selectedIds.clear();
            String[] items = savedInstanceState.getStringArray("selected_items");
            for (int i = 0; i < items.length; i++) {
                selectedIds.add(items[i]);
            }
        } else if ((condition = getIntent().getStringExtra("search_condition")) == null) {
            condition = "";
        }
        CustomLayoutUtils.applyWallPaper(this);
        toast = new Toast(this);
        // The hard-coded package anchors the main button row above the bottom container and routes
        // its back button through onKeyDown as a BACK press, giving it the same tab navigation as
        // the hardware key. Every other package gets the bulk signature and submit-all wiring
        // instead.
        if (getPackageName().equals("com.renvorio.bayada.android")) {
            ((RelativeLayout.LayoutParams) ((LinearLayout) findViewById(R.id.buttonholder)).getLayoutParams())
                    .addRule(RelativeLayout.ABOVE, R.id.bottom_container);
            Button backButton = (Button) findViewById(R.id.back_button);
            if (backButton != null) {
                backButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onKeyDown(KeyEvent.KEYCODE_BACK,
                                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    }
                });
            }
        } else {
            bulkSignatureReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.i("AdvancedInstanceChooserList", "bulk signature broadcast received");
                    showDialog(SAVING_BULK_SIGNATURE_PROGRESS);
                }
            };
            // Registered as exported; each matching broadcast shows dialog 7, the saving progress
            // dialog.
            registerReceiver(bulkSignatureReceiver,
                    new IntentFilter(getPackageName() + ".bulk.signature"), Context.RECEIVER_EXPORTED);
            submitAllReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.i("AdvancedInstanceChooserList", "submit all broadcast received");
                }
            };
            if (findViewById(R.id.bottom_container) != null) {
                findViewById(R.id.bottom_container).setVisibility(View.GONE);
            }
            if (findViewById(R.id.bulk_signature_button) != null) {
                Button bulkSignatureButton = (Button) findViewById(R.id.bulk_signature_button);
                if (bulkSignatureButton != null) {
                    // Each press resets the run's queue, image path, current record and counts
                    // before choosing where the signature comes from.
                    bulkSignatureButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.i("AdvancedInstanceChooserList",
                                    "AdvancedInstanceChooserList - onClick: bulk signature");
                            bulkItems.clear();
                            bulkSignatureFile = "";
                            currentBulkItem = null;
                            bulkSuccessCount = 0;
                            bulkFailCount = 0;
                            // with no app installed that takes the external message, the signature
                            // is taken on the app's own sketch screen, which queues the rows itself
                            if (new Intent("android.intent.action.EXTERNAL_APPLICATION_MESSAGE_DMA_SIGNATURE_ADVANCED_LIST")
                                    .resolveActivity(getPackageManager()) == null) {
                                new BulkSignatureClickListener(AdvancedInstanceChooserList.this).onClick(v);
                                return;
                            }
                            // External path: every listed row that is selected and has a
                            // bulkSignature value is queued in list order, and the external
                            // activity is started with request code 3. BULK_SIGNATURE is set only
                            // when the queue is not empty.
                            ListView ls = getListView();
                            for (int i = 0; i < ls.getCount(); i++) {
                                FormInstance2 formInstance = (FormInstance2) ls.getItemAtPosition(i);
                                if (formInstance.bulkSignature != null && !formInstance.bulkSignature.equals("")
                                        && selectedIds.contains(formInstance.rowId)) {
                                    bulkItems.add(formInstance);
                                }
                            }

                            Intent externalMessageIntent =
                                    new Intent(
                                            "android.intent.action.EXTERNAL_APPLICATION_MESSAGE_DMA_SIGNATURE_ADVANCED_LIST");
                            if (bulkItems.size() > 0) {
                                externalMessageIntent.putExtra("BULK_SIGNATURE", true);
                            }
                            startActivityForResult(externalMessageIntent, 3);
                        }
                    });
                }
            }
        }
        Button submitAllButton = (Button) findViewById(R.id.submit_all_button);
        if (submitAllButton != null) {
            // the selected records that may be sent go to the uploader (no screen takes the
            // selected row ids of a SUBMIT_ALL request)
            submitAllButton.setOnClickListener(new SubmitAllClickListener(this));
        }
    }

    /**
     * Builds each dialog by id. Every id, even an unknown one that returns null, is stored in
     * dialogState so onResume can show it again after a pause or restore.
     */
    @Override
    public final Dialog onCreateDialog(int id) {
        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoValueFirst(id, "onCreateDialog: ", "AdvancedInstanceChooserList");
        dialogState = id;

        switch (id) {
            case SAVING_BULK_SIGNATURE_PROGRESS:
                Log.i("AdvancedInstanceChooserList", "createSavingBulkSignProgressDialog");
                bulkSignatureProgressDialog = new ProgressDialog(getHostActivity());
                bulkSignatureProgressDialog.setCancelable(false);
                bulkSignatureProgressDialog.setMessage(getString(R.string.please_wait));
                return bulkSignatureProgressDialog;
            // Notice shown before opening a sent record; its only button, OK, launches
            // pendingOpenRecord.
            case 6:
                Log.i("AdvancedInstanceChooserList", "createOpenSentRecordDialog");
                LayoutInflater inflater = LayoutInflater.from(getHostActivity());
                View dialogContainer =
                        inflater.inflate(R.layout.open_sent_record_dialog, null);
                ImageView iv = (ImageView) dialogContainer.findViewById(R.id.image);
                iv.setImageResource(android.R.drawable.ic_dialog_info);
                openSentRecordDialog =
                        new AlertDialog.Builder(getHostActivity()).create();
                openSentRecordDialog.setCancelable(false);
                openSentRecordDialog.setCustomTitle(dialogContainer);
                TextView tv = (TextView) dialogContainer.findViewById(R.id.text);
                tv.setText(getString(R.string.open_sent_record_message));
                DialogInterface.OnClickListener okListener1 =
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialogState = 0;
                                if (pendingOpenRecord != null) {
                                    launchForm(pendingOpenRecord);
                                }
                            }
                        };
                openSentRecordDialog.setButton(getString(R.string.ok), okListener1);
                openSentRecordDialog.setOnKeyListener(keyListener);
                openSentRecordDialog.setCancelable(false);
                return openSentRecordDialog;
            case DELETE_PROGRESS_DIALOG:
                Log.i("AdvancedInstanceChooserList",
                        "createDeleteRecordProgressDialog");
                deleteProgressDialog = new ProgressDialog(getHostActivity());
                deleteProgressDialog.setTitle(getString(R.string.deleting_records));
                deleteProgressDialog.setMessage(getString(R.string.please_wait));
                deleteProgressDialog.setCancelable(false);
                return deleteProgressDialog;
            case 4:
                deleteConfirmDialog = new AlertDialog.Builder(getHostActivity()).create();
                deleteConfirmDialog.setTitle(getString(R.string.delete_from_device));
                // The count is the selection at showing: each answer removes the dialog.
                deleteConfirmDialog.setMessage(getString(R.string.delete_confirm_many,
                        selectedIds.size()));

                DialogInterface.OnClickListener deleteButtonListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int i) {
                                removeDialog(4);
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE: // delete
                                        dialogState = 0;
                                        // The progress dialog is shown before the task starts;
                                        // deleteComplete dismisses it and resets dialogState.
                                        showDialog(DELETE_PROGRESS_DIALOG);
                                        DeleteRecordsTask deleteTask = new DeleteRecordsTask();
                                        deleteTask.setActivity(AdvancedInstanceChooserList.this);
                                        // Every listed instance is handed over, and the task
                                        // itself deletes only those whose rowId is selected and
                                        // that have no key (deleteComplete hands the keyed on).
                                        deleteTask.execute(formInstances.toArray(new FormInstance2[0]));
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE: // do nothing
                                        dialogState = 0;
                                        break;
                                }
                            }
                        };

                deleteConfirmDialog.setCancelable(false);
                deleteConfirmDialog.setButton(getString(R.string.yes),
                        deleteButtonListener);
                deleteConfirmDialog.setButton2(getString(R.string.no),
                        deleteButtonListener);

                return deleteConfirmDialog;
            case LOAD_PROGRESS_DIALOG:
                Log.i("AdvancedInstanceChooserList", "createLoadRecordProgressDialog totalCount:"
                        + totalCount);
                loadRecordProgressDialog = new ProgressDialog(getHostActivity());
                loadRecordProgressDialog
                        .setTitle(getString(R.string.update_status_get_data_updating_record));
                // Example: after progressUpdate reported 4 with totalCount 10, a rebuilt dialog
                // says record 4 of 10; before any progress it shows the wait text.
                if (progressCount != 0) {
                    String message =
                            getString(R.string.update_status_get_data_recordXofY, progressCount,
                                    totalCount);
                    loadRecordProgressDialog.setMessage(message);
                } else {
                    loadRecordProgressDialog.setMessage(getString(R.string.please_wait));
                }
                loadRecordProgressDialog.setIndeterminate(true);
                loadRecordProgressDialog.setCancelable(false);

                DialogInterface.OnClickListener updateProgressCancel =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialogState = 0;
                                // The dialog's only button cancels the running status-update task;
                                // progressUpdate enables or disables it.
                                if (uploaderTask != null) {
                                    uploaderTask.cancel(true);
                                }
                            }
                        };
                loadRecordProgressDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                        getString(R.string.cancel), updateProgressCancel);
                loadRecordProgressDialog.setOnKeyListener(keyListener);

                return loadRecordProgressDialog;
            // Result of the status update. Example: totalCount 5 with 3 successes and 2 failures
            // uses the mixed message with (3, 5, 2, 5); 5 successes use the all-successful message
            // and 5 failures the failed one. With both counts 0 the message starts empty.
            case 1:
                resultDialog = new AlertDialog.Builder(getHostActivity()).create();
                resultDialog.setTitle(getString(R.string.update_status_get_data_result));
                String resultMessage = "";
                if ((totalCountSuccess > 0) && (totalCountFailed > 0)) {
                    resultMessage =
                            getString(R.string.update_status_get_data_uccessful_and_failed,
                                    totalCountSuccess, totalCount, totalCountFailed, totalCount);
                } else if ((totalCountSuccess > 0) && (totalCountFailed == 0)) {
                    resultMessage =
                            getString(R.string.update_status_get_data_all_successful,
                                    totalCountSuccess, totalCount);
                } else if ((totalCountSuccess == 0) && (totalCountFailed > 0)) {
                    resultMessage =
                            getString(R.string.update_status_get_data_some_failed, totalCountFailed,
                                    totalCount);
                }

                // resultDetail starts as a single newline, so it is blank unless a failure line
                // was added.
                if (!resultDetail.trim().equals("")) {
                    resultMessage +=
                            getString(R.string.error_details) + resultDetail;
                }

                resultDialog.setMessage(resultMessage);

                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int i) {
                        dialogState = 0;
                        // Closing the result reloads the list, since successful entries were
                        // deleted from the database.
                        refreshView();
                        refreshItemsChecked();
                        refreshParentTabs();
                    }
                };
                resultDialog.setButton(getString(R.string.ok), buttonListener);
                resultDialog.setCancelable(false);
                resultDialog.setOnKeyListener(keyListener);
                return resultDialog;
        }
        return null;
    }

    /**
     * Cancels the adapter's pending filter, drops the rows, unregisters the receivers and stores
     * this screen's review status with the current pid, which the next onCreate in the same
     * process reads back.
     */
    @Override
    public final void onDestroy() {
        Log.i("AdvancedInstanceChooserList", "onDestroy");
        if (instanceAdapter != null) {
            ((FormInstanceFilter) instanceAdapter.getFilter()).setCancelled(true);
        }
        if (formInstances != null) {
            formInstances.clear();
            formInstances = null;
        }

        // bulkSignatureReceiver is non-null only when onCreate registered it, so it is
        // unregistered without a catch.
        if (bulkSignatureReceiver != null) {
            unregisterReceiver(bulkSignatureReceiver);
        }

        if (submitAllReceiver != null) {
            try {
                unregisterReceiver(submitAllReceiver);
            } catch (IllegalArgumentException e) {
                // unregisterReceiver called before register
            }
        }

        // Written on every destroy, configuration changes included, so a recreated screen in the
        // same process shows the same review status.
        SharedPreferences screenStateSettings =
                getSharedPreferences("SCREEN_STATE_PREFS_NAME", MODE_PRIVATE);
        SharedPreferences.Editor editor = screenStateSettings.edit();
        editor.putString(getScreenStateKey() + "SCREEN_STATE_REVIEW_STATE", reviewStatus);
        editor.putInt("SCREEN_STATE_PID", android.os.Process.myPid());
        editor.commit();
        super.onDestroy();

    }

    /**
     * BACK goes through the NavBarStyleMainActivity tab host when there is one. For the hard-coded
     * package with that host as parent, BACK switches to the home page tab for Form; otherwise a
     * host found as parent or grandparent returns to the previous tab, and in these cases the key
     * is consumed. MENU opens the grandparent host's menu and still goes on to the default
     * handling, as does any other key.
     */
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (getPackageName().equals("com.renvorio.bayada.android")) {
                    if ((this.getParent() != null)
                            && this.getParent() instanceof NavBarStyleMainActivity) {
                        NavBarStyleMainActivity navBarStyleMainActivity =
                                (NavBarStyleMainActivity) this.getParent();
                        String homepage = CustomLayoutUtils.getHomePage(
                                navBarStyleMainActivity.getApplicationContext(), "Form");
                        navBarStyleMainActivity.switchTab(homepage);
                        return true;
                    }
                }
                if (getParent() instanceof NavBarStyleMainActivity) {
                    ((NavBarStyleMainActivity) this.getParent()).backToPreviousTab();
                    return true;
                } else if (this.getParent() != null
                        && this.getParent().getParent() instanceof NavBarStyleMainActivity) {
                    ((NavBarStyleMainActivity) this.getParent().getParent())
                            .backToPreviousTab();
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_MENU:
                if ((this.getParent() != null)
                        && this.getParent().getParent() instanceof NavBarStyleMainActivity) {
                    ((NavBarStyleMainActivity) this.getParent().getParent()).showMenu();
                }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Same path as a tap reported through openRecordListener.
     */
    @Override
    public final void onListItemClick(ListView l, View v, int position, long id) {
        FormInstance2 formInstance = (FormInstance2) l.getItemAtPosition(position);
        openRecord(formInstance);
    }

    /**
     * Marks the screen as paused for updateStatusComplete, turns off the host's auto select and
     * stops the idle checker, which onResume resets.
     */
    @Override
    public final void onPause() {
        Log.i("AdvancedInstanceChooserList", "onPause");
        isPaused = true;
        super.onPause();
        if (getParent() instanceof NavBarStyleMainActivity) {
            ((NavBarStyleMainActivity) getParent()).autoSelectEnabled = false;
        }
        PinCheckerFragment.IdleChecker.stopIdleChecker();
    }

    /**
     * Runs after onCreate and before onResume, so the counts, detail text and dialog id are in
     * place when onResume shows the saved dialog again.
     */
    @Override
    public final void onRestoreInstanceState(Bundle state) {
        Log.i("AdvancedInstanceChooserList", "onRestoreInstanceState");
        super.onRestoreInstanceState(state);
        totalCount = state.getInt("totalcount");
        totalCountSuccess = state.getInt("totalcountsuccess");
        totalCountFailed = state.getInt("totalcountfailed");
        dialogState = state.getInt("state_dialog");
        resultDetail = state.getString("result_detail");

    }

    /**
     * Re-attaches the status-update task, reshows a pending dialog, rebuilds the review status
     * spinner outside search mode and reloads the list.
     */
    @Override
    public final void onResume() {
        super.onResume();
        PinCheckerFragment.IdleChecker.resetIdleChecker(this);

        // The title is set only when the layout has a title view.
        TextView title_text = findViewById(R.id.title_text);
        if (title_text != null) {
            AppUtils.setTitleText(this, getString(R.string.review_data) + " > "
                    + getString(R.string.search_title)
                    + " > " + getString(R.string.get_data_search_results));
        }

        if (uploaderTask != null) {
            uploaderTask.setListener(this);
        }

        isPaused = false;
        // A dialog open at pause or saved in the instance state is shown again; onCreateDialog
        // rebuilds it from the current fields if it was removed.
        if (dialogState != 0) {
            StringBuilder b = new StringBuilder("onResume showDialog:");
            com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppendedValueFirst(dialogState, "AdvancedInstanceChooserList", b);

            showDialog(dialogState);
        }

        if (getIntent().getStringExtra("search_condition") != null) {
            Log.i("AdvancedInstanceChooserList",
                    "refreshReviewStatus exit due to called from Search");
        } else {
            Log.i("AdvancedInstanceChooserList", "refreshReviewStatus");
            org.raltalor.collect.android.database.FileDbAdapter db = null;
            Cursor c = null;
            try {
                Intent intent = getIntent();
                String requestedType = intent.getStringExtra("type");
                String requestedStatus = intent.getStringExtra("status");
                db = new org.raltalor.collect.android.database.FileDbAdapter(this);
                db.openReadOnly();
                // The review statuses found for this screen's type and status.
                c = db.fetchReviewStatuses(requestedType, requestedStatus);
                ArrayList<String> statuses = new ArrayList<String>();
                int selectedIndex = 0;

                // Example: rows A, empty, B with reviewStatus B select index 2; index counts only
                // the non-empty statuses added after the all entry, so it matches the adapter
                // position.
                statuses.add(getString(R.string.review_status_all));
                int index = 1;
                // The cursor is managed only while it is read; the finally block closes it and
                // releases the database.
                startManagingCursor(c);
                while (!c.isAfterLast()) {
                    String rs = c.getString(c.getColumnIndex("review_status"));
                    if (rs != null && !rs.equals("")) {
                        statuses.add(rs);
                        if (rs.equals(reviewStatus)) {
                            selectedIndex = index;
                        }
                        index++;
                    }

                    c.moveToNext();
                }
                stopManagingCursor(c);

                ArrayAdapter<String> adapter =
                        new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
                                statuses);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                Spinner reviewStatusSpinner = (Spinner) findViewById(R.id.review_status);
                reviewStatusSpinner.setAdapter(adapter);
                reviewStatusSpinner.setSelection(selectedIndex);
                reviewStatusSpinner
                        .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                            @Override
                            public void onItemSelected(AdapterView<?> parent,
                                    View view, int pos, long rowId) {
                                // The first entry stands for all review statuses
                                reviewStatus = pos == 0 ? "" : (String) parent.getItemAtPosition(pos);
                                Log.i("AdvancedInstanceChooserList",
                                        "review status select: " + reviewStatus);
                                refreshView();
                                refreshItemsChecked();
                                refreshParentTabs();
                            }

                            @Override
                            public void onNothingSelected(
                                    AdapterView<?> parent) {
                            }

                        });

            } finally {
                try {
                    if (c != null && !c.isClosed()) {
                        c.close();
                    }
                } finally {
                    if (db != null) {
                        db.release();
                    }
                }
            }
        }

        // Call refreshView
        refreshView();
        refreshItemsChecked();
        refreshParentTabs();

    }

    /**
     * Hands an unfinished status-update task to the next instance after a configuration change; a
     * finished or missing task is not kept.
     */
    @Override
    public final Object onRetainNonConfigurationInstance() {
        Log.i("AdvancedInstanceChooserList", "onRetainNonConfigurationInstance");
        if (uploaderTask != null && uploaderTask.getStatus() != AsyncTask.Status.FINISHED) {
            return uploaderTask;
        } else {
            return null;
        }
    }

    /**
     * Counterpart of the reads in onCreate (selection, sort state, condition) and in
     * onRestoreInstanceState (counts, dialog id, detail text).
     */
    @Override
    public final void onSaveInstanceState(Bundle saveInstanceState) {
        super.onSaveInstanceState(saveInstanceState);
        String[] items = new String[selectedIds.size()];
        for (int i = 0; i < selectedIds.size(); i++) {
            items[i] = selectedIds.get(i);
        }
        saveInstanceState.putStringArray("selected_items", items);

        saveInstanceState.putBoolean("sort state", sortState);
        saveInstanceState.putString("condition", condition);
        saveInstanceState.putInt("state_dialog", dialogState);
        saveInstanceState.putInt("totalcountfailed", totalCountFailed);
        saveInstanceState.putInt("totalcountsuccess", totalCountSuccess);
        saveInstanceState.putInt("totalcount", totalCount);
        saveInstanceState.putString("result_detail", resultDetail);
        saveInstanceState.putString("updatedprogress", updatedProgress);
        saveInstanceState.putStringArrayList("selectedinstance", selectedInstances);

    }

    /**
     * Rebuilds the date-range spinner for the hard-coded package only. Each row of the table below
     * holds a day count, a column name in the fetchDateRange cursor and the label shown, and a
     * label is offered only when its column reads "1". Example: F1 and F10 read "1" and F30 and
     * F60 something else, so the spinner lists the all entry plus the 24-hour and 10-day labels.
     */
    public final void refreshDateRangeList(String formName, String caregiverId) {
        if (getPackageName().equals("com.renvorio.bayada.android")) {
            Log.i("AdvancedInstanceChooserList", "refreshBayadaDateRangeList");
            org.raltalor.collect.android.database.FileDbAdapter db = null;
            Cursor c = null;
            try {
                db = new org.raltalor.collect.android.database.FileDbAdapter(this);
                db.openReadOnly();
                String[][] drs =
                        new String[][] {
                                new String[] {
                                        "1", "F1", getResources()
                                                .getString(R.string.bayada_last_24_hrs)
                                },
                                new String[] {
                                        "10", "F10", getResources()
                                                .getString(R.string.bayada_last_10_days)
                                },
                                new String[] {
                                        "30", "F30", getResources()
                                                .getString(R.string.bayada_last_30_days)
                                },
                                new String[] {
                                        "60", "F60", getResources()
                                                .getString(R.string.bayada_last_60_days)
                                }

                        };

                // The form and caregiver filters and the table go to the query together.
                c = db.fetchDateRange(formName, caregiverId, drs);

                Log.i(
                        "AdvancedInstanceChooserList",
                        "refreshBayadaDateRangeList count:"
                                + (c != null ? String.valueOf(c.getCount()) : "null"));
                ArrayList<FormInstance2> items = new ArrayList<FormInstance2>();
                FormInstance2 i = new FormInstance2();
                i.extraInfo = getString(R.string.review_status_all);
                items.add(i);
                // A null or empty cursor leaves only the all entry.
                if (c != null && c.getCount() > 0) {
                    for (int count = 0; count < drs.length; count++) {
                        String hasRangeData = "1";
                        String countKey = drs[count][1];
                        String rangeName = drs[count][2];
                        String id = c.getString(c.getColumnIndex(countKey));
                        if (hasRangeData.equals(id)) {
                            i = new FormInstance2();
                            i.extraInfo = rangeName;
                            items.add(i);
                        }
                    }
                }

                FormInstanceAdapter dateRangeAdapter =
                        new FormInstanceAdapter(this, android.R.layout.simple_list_item_1,
                                android.R.id.text1, items);
                dateRangeAdapter.sort(null);
                searchDateRangeSpinner.setAdapter(getString(R.string.report_range),
                        dateRangeAdapter);
                // Index 0 is selected only when there is more than the all entry.
                if (dateRangeAdapter.getCount() > 1) {
                    searchDateRangeSpinner.setSelectedIndex(0);
                }

            } finally {
                try {
                    if (c != null && !c.isClosed()) {
                        c.close();
                    }
                } finally {
                    if (db != null) {
                        db.release();
                    }
                }
            }
        }
    }

    /**
     * Shows the status-update task's progress in the load dialog. A value of -1 in either
     * argument, or no dialog built yet, is ignored. The text uses totalCount, not max, as the
     * total, and the cancel button is enabled only while the task's useSuccessCheck is true.
     */
    @Override
    public final void progressUpdate(int progress, int max) {
        if (progress != -1 && max != -1 && loadRecordProgressDialog != null) {

            progressCount = progress;
            String message =
                    getString(R.string.update_status_get_data_recordXofY, progress, totalCount);
            loadRecordProgressDialog.setMessage(message);
            com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logDebugAppended(new StringBuilder("mInstanceUploaderTask.isCancellable: "),
                    uploaderTask.useSuccessCheck, "InstanceUploaderActivity");
            loadRecordProgressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(
                    uploaderTask.useSuccessCheck);
            loadRecordProgressDialog.getButton(DialogInterface.BUTTON_POSITIVE).invalidate();
        }

    }

    /**
     * Makes the list's check boxes, each record's value flag and selectedIds agree, then updates
     * the buttons. The first pass checks each row whose id is selected; the second rebuilds
     * selectedIds from the checked rows, which drops ids not in the list and repeated ids.
     * Example: a selection [5, 9, 5] over a list showing rows 5 and 7 ends as [5].
     */
    public final void refreshItemsChecked() {
        ListView ls = getListView();
        for (int i = 0; i < ls.getCount(); i++) {
            FormInstance2 record = (FormInstance2) ls.getItemAtPosition(i);
            if (selectedIds.contains(record.rowId)) {
                ls.setItemChecked(i, true);
                record.value = new Boolean(true);
            } else {
                ls.setItemChecked(i, false);
                record.value = new Boolean(false);
            }
        }

        Log.i("AdvancedInstanceChooserList", "refreshItemsChecked ls.count:" + ls.getCount()
                + ", selected.size:" + selectedIds.size());
        selectedIds.clear();
        for (int i = 0; i < ls.getCount(); i++) {
            if (ls.isItemChecked(i)) {
                FormInstance2 record = (FormInstance2) ls.getItemAtPosition(i);
                selectedIds.add(record.rowId);
            }
        }
        updateButtonVisibility();
    }

    /**
     * Reloads this screen's records from the database and shows them through a new adapter. The
     * query depends on the sort_review_by preference, the hard-coded package, type backup and
     * reviewStatus. Rows are copied into formInstances before the finally block closes the cursor,
     * then the adapter's filter applies condition off the calling thread; when it finishes the
     * adapter is set and the checks synced. Any exception is printed and leaves the old list
     * shown.
     */
    public final void refreshView() {
        Cursor c = null;
        org.raltalor.collect.android.database.FileDbAdapter db = null;
        try {
            Intent intent = getIntent();
            boolean isSortedByForm = false;
            String requestedType = intent.getStringExtra("type");
            String requestedStatus = intent.getStringExtra("status");
            db = new org.raltalor.collect.android.database.FileDbAdapter(this);
            db.openReadOnly();

            String sortValue =
                    PreferenceManager.getDefaultSharedPreferences(this).getString("sort_review_by",
                            "0");
            // Example: sort_review_by "0" keeps created-date order, "1" sorts by form name and
            // then created date, and a non-numeric value throws into the catch.
            isSortedByForm = Integer.valueOf(sortValue) != 0;
            String orderBy = "createdate ASC";
            if (isSortedByForm) {
                if (getPackageName().equals(("com.renvorio.bayada.android"))) {
                    BayadaDeleteSaveSubmService.deleteSavedSubm(this);
                    // Backup mode for the hard-coded package lists sent records newest first,
                    // filtered by the three spinners, whatever the sort preference.
                    if ("backup".equals(requestedType)) {
                        orderBy = "createdate DESC";

                        c = db.querySentRecords(getFormCondition(), getEmployeeCondition(),
                                getDateRangeCondition(), orderBy, true);
                    } else {
                        orderBy = "form_name ASC, createdate ASC";
                        c = db.queryFilesByProjectForm(orderBy, null, null, null);
                    }
                } else {
                    orderBy = "form_name ASC, createdate ASC";
                    // A chosen review status narrows the query; empty means every review status.
                    if (reviewStatus != null && !reviewStatus.equals("")) {
                        c =
                                db.queryFiles(requestedType, requestedStatus, reviewStatus, orderBy,
                                        null);

                    } else {
                        c = db.queryFilesByTypeAndStatus(requestedType, requestedStatus, orderBy);
                    }
                }
            } else {
                orderBy = "createdate ASC";
                if (getPackageName().equals(("com.renvorio.bayada.android"))) {
                    BayadaDeleteSaveSubmService.deleteSavedSubm(this);
                    if ("backup".equals(requestedType)) {
                        orderBy = "createdate DESC";

                        c = db.querySentRecords(getFormCondition(), getEmployeeCondition(),
                                getDateRangeCondition(), orderBy, true);
                    } else {
                        c = db.queryFilesByProjectForm(orderBy, null, null, null);
                    }
                } else {
                    if (reviewStatus != null && !reviewStatus.equals("")) {
                        c =
                                db.queryFiles(requestedType, requestedStatus, reviewStatus, orderBy,
                                        null);

                    } else {
                        c = db.queryFilesByTypeAndStatus(requestedType, requestedStatus, orderBy);
                    }
                }
            }

            startManagingCursor(c);

            formInstances = new ArrayList<FormInstance2>();
            while (!c.isAfterLast()) {
                FormInstance2 file = new FormInstance2();
                if (isSortedByForm) {
                    file.loadFromCursor(c, new String[] {
                            "form_name", "createdate"
                    }, false);
                } else {
                    file.loadFromCursor(c, new String[] {
                                    "createdate"
                            },
                            false);
                }
                file.extraInfo = file.formName;
                // Every row starts unchecked; refreshItemsChecked sets it from selectedIds.
                file.value = new Boolean(false);
                formInstances.add(file);
                c.moveToNext();
            }
            stopManagingCursor(c);
            Log.i("AdvancedInstanceChooserList", "refreshView arrFormInstance.size: " + formInstances.size());

            // Search results and the hard-coded package use the platform two-line item; other
            // packages use the multiple-choice layout with check boxes.
            if (getIntent().getStringExtra("search_condition") != null) {
                instanceAdapter =
                        new FormInstanceAdapter(this, android.R.layout.simple_list_item_2,
                                android.R.id.text1, formInstances);

                findViewById(R.id.buttonholder).setVisibility(View.GONE);
            } else {
                if (getPackageName().equals("com.renvorio.bayada.android")) {
                    instanceAdapter =
                            new FormInstanceAdapter(this, android.R.layout.simple_list_item_2,
                                    android.R.id.text1, formInstances);
                } else {
                    instanceAdapter =
                            new FormInstanceAdapter(this,
                                    R.layout.two_item_multiple_choice2,
                                    R.id.text1,
                                    formInstances);

                }
            }
            // a tap on a row opens the record, its check box selects it
            instanceAdapter.listener = openRecordListener;
            instanceAdapter.callback = selectRecordListener;

            // The empty view is hidden while the filter runs so the progress bar shows instead.
            View progressBar = findViewById(R.id.search_progress_bar);
            if (progressBar != null) {
                findViewById(android.R.id.empty).setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
            }

            instanceAdapter.getFilter().filter(condition, new Filter.FilterListener() {
                @Override
                public void onFilterComplete(int count) {
                    setListAdapter(instanceAdapter);
                    View progressBar = findViewById(R.id.search_progress_bar);
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                    refreshItemsChecked();
                }
            });

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            } finally {
                if (db != null) {
                    db.release();
                }
            }
        }

    }

    public final void showMessageToast(String msg) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.toast_view, null);

        // set the text in the view
        TextView tv = (TextView) layout.findViewById(R.id.message);
        tv.setText(msg);

        // The previous message is cancelled before the same toast gets the new view.
        if (toast != null)
            toast.cancel();
        // set the view for the Toast
        toast.setView(layout);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Only does anything when the parent is InstanceChooserTabs or InstanceUploaderTabs.
     */
    public final void refreshParentTabs() {

        if (getParent() instanceof InstanceChooserTabs) {
            InstanceChooserTabs tabs = (InstanceChooserTabs) getParent();
            tabs.updateTabCounts();
        } else if (getParent() instanceof InstanceUploaderTabs) {
            ((InstanceUploaderTabs) getParent()).updateTabCounts();
        }

    }

    /**
     * Called when the status-update task finishes; each entry holds an sms key, a status and a
     * message. A failed entry adds a detail line, and a successful one deletes the record along
     * with orphaned files and instances; an entry whose key matches no record counts only in
     * totalCount. The result dialog is then shown, or left in dialogState while paused.
     */
    @Override
    public final void updateStatusComplete(ArrayList<String[]> updatedInstances) {
        Log.i("AdvancedInstanceChooserList", "updateStatusComplete");
        org.raltalor.collect.android.database.FileDbAdapter db = null;
        try {
            Cursor c;
            // The load dialog is removed and the task detached from this activity before the
            // results are counted.
            removeDialog(LOAD_PROGRESS_DIALOG);

            dialogState = 0;
            if (uploaderTask != null) {
                uploaderTask.setListener(null);
            }

            totalCountFailed = 0;
            totalCountSuccess = 0;
            totalCount = updatedInstances.size();
            int total = updatedInstances.size();
            db = new org.raltalor.collect.android.database.FileDbAdapter(this);
            db.open();

            resultDetail = "\n";

            // Example: entries [k1, failed, timeout], [k2, ok, ...] and [k3, ...] with k3 unknown
            // give totalCount 3, one failure with the line "- <form name> : timeout", one success,
            // and k3 counted only in the total.
            for (int i = 0; i < total; i++) {

                c = db.fetchFileBySmsKey(updatedInstances.get(i)[0]);
                try {
                    if (c.getCount() > 0) {
                        String formName = c.getString(c.getColumnIndex("form_name"));
                        String keyid = c.getString(c.getColumnIndex("_id"));

                        if (updatedInstances.get(i)[1].equals("update_status_failed")) {
                            totalCountFailed++;
                            resultDetail +=
                                    "- " + formName + " : " + updatedInstances.get(i)[2]
                                            + "\n";
                        } else {
                            totalCountSuccess++;
                            Log.i("AdvancedInstanceChooserList", "delete file with keyid: "
                                    + keyid);
                            db.deleteFile(Long.valueOf(keyid));
                            db.deleteOrphanFiles();
                            db.removeAllOrphanInstances();
                        }
                    }
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }

            }
            if (totalCountFailed != 0 || totalCountSuccess != 0) {

                // The old result dialog is removed so showDialog(1) builds one with the new
                // counts.
                removeDialog(1);
                dialogState = 0;
                if (!isPaused) {
                    showDialog(1);
                } else {
                    dialogState = 1;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close2();
            }
        }
    }

    /**
     * Deletes, in the background, the selected records that have no sms key, then either finishes
     * or hands the keyed records on. It works on the activity's selectedIds and totalCount
     * directly.
     */
    public class DeleteRecordsTask extends
            AsyncTask<FormInstance2, Integer, ArrayList<String>> implements
            DeleteRecordsListener {

        private Context mContext;

        DeleteRecordsTask() {

        }

        @Override
        public ArrayList<String> doInBackground(FormInstance2... records) {
            StringBuilder b = new StringBuilder("doInBackground: Number of records ");
            com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppendedValueFirst(records.length, "DeleteRecordsTask", b);
            AppUtils.instance.logActionInfo(mContext, "Delete", "");
            ArrayList<String> list = new ArrayList<String>();
            // Reset here so it counts only this task's local deletions; deleteComplete and request
            // 2's result read it.
            totalCount = 0;
            org.raltalor.collect.android.database.FileDbAdapter db = new org.raltalor.collect.android.database.FileDbAdapter(mContext);
            db.open();
            try {
                for (int j = 0; j < records.length; j++) {
                    String id = records[j].rowId;
                    // Keyed records are left in place and stay selected, which is how
                    // deleteComplete finds them to send to the status-update screen.
                    if (selectedIds.contains(id) && records[j].smsKey.equals("")) {
                        db.deleteFile(Long.valueOf(id));
                        File xmlFile = new File(records[j].path);
                        // The whole folder holding the instance file is deleted, not only the
                        // file.
                        org.raltalor.collect.android.utilities.FileUtils.deleteDirectory(xmlFile.getParent());
                        // also delete the record's media folder in the cache
                        String mediaFolderInCache = xmlFile.getParent()
                                .replace(
                                        StoragePaths.instancesDir,
                                        StoragePaths.formlistDir
                                );

                        // Example: a parent folder <instancesDir>/Visit_x becomes
                        // <formlistDir>/Visit_x, and the log line shows whether deleting it
                        // worked.
                        Log.i("DeleteRecordsTask", "deleteFolder:" + "   " + mediaFolderInCache + ":"
                                + org.raltalor.collect.android.utilities.FileUtils.deleteDirectory(mediaFolderInCache));
                        // Removing the id here leaves only keyed records selected when the loop
                        // ends.
                        selectedIds.remove(id);
                        totalCount++;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.close2();
            }

            // The list is always returned empty.
            return list;
        }

        @Override
        public void onPostExecute(ArrayList<String> resultMessages) {
            synchronized (this) {
                deleteComplete(resultMessages);
            }
        }

        /**
         * Runs on the main thread after the deletions. With selected records left, their sms keys
         * go to UpdateGetDataStatusActivity under request 2 and totalCount is kept for
         * onActivityResult to add to; otherwise the list reloads and a toast reports the count,
         * which is then reset.
         */
        @Override
        public void deleteComplete(ArrayList<String> deleted) {
            Log.i("DeleteRecordsTask", "deleteComplete:  " + deleted);
            if (deleteProgressDialog != null && deleteProgressDialog.isShowing()) {
                deleteProgressDialog.dismiss();
                Log.i("DeleteRecordsTask", "dismiss dialog");
            }
            if (dialogState == DELETE_PROGRESS_DIALOG) {
                dialogState = 0;
            }
            if (selectedIds.size() > 0) {
                Log.i("DeleteRecordsTask", "unlockRecords2");
                selectedInstances = new ArrayList<String>();
                ListView ls = getListView();
                for (int i = 0; i < ls.getCount(); i++) {
                    FormInstance2 record = (FormInstance2) ls.getItemAtPosition(i);
                    if (selectedIds.contains(record.rowId)) {
                        String smsKey = record.smsKey;
                        if (smsKey.equals("")) {
                            // no update
                        } else {
                            selectedInstances.add(smsKey);
                        }
                    }
                }
                Intent iUpdate =
                        new Intent(getApplicationContext(), UpdateGetDataStatusActivity.class);
                iUpdate.putStringArrayListExtra("selected_items", selectedInstances);
                startActivityForResult(iUpdate, 2);
            } else {
                refreshView();
                updateButtonVisibility();
                refreshParentTabs();
                if (totalCount > 0) {
                    Toast.makeText(
                                    getApplicationContext(),
                                    getString(R.string.file_deleted_many_ok,
                                            totalCount), Toast.LENGTH_SHORT).show();
                    totalCount = 0;
                }
            }
        }

        public void setActivity(Context ctx) {
            mContext = ctx;
        }

    }

    public class CopySignatureTask extends AsyncTask<FormInstance2, Void, Boolean> {

        /**
         * Signs one group that shares the loaded form. The loaded item itself is skipped by the
         * import call, and every other item is first imported into the shared formHandler (FormLoaderTask.importData).
         * Each signed item leaves bulkItems. An exception stops the group, and the items not yet
         * reached are picked up by the next processBulkSignature call.
         */
        @Override
        public Boolean doInBackground(FormInstance2... formInstances) {
            boolean ret = true;
            try {
                Log.d("AdvancedInstanceChooserList", "processBulkSignature #3 group size:"
                        + formInstances.length);
                for (FormInstance2 formInstance : formInstances) {
                    if (currentBulkItem != formInstance) {
                        Log.d("AdvancedInstanceChooserList", "processBulkSignature #3 import:"
                                + formInstance.path);
                        org.raltalor.collect.android.tasks.FormLoaderTask.importData(
                                formInstance.path,
                                formHandler);
                    }
                    Log.d("AdvancedInstanceChooserList", "processBulkSignature #3 set data:"
                            + formInstance.path);
                    copyBulkSignature(AdvancedInstanceChooserList.this, formInstance);
                    bulkItems.remove(formInstance);
                }
            } catch (Exception e) {
                ret = false;
                e.printStackTrace();
            }

            return ret;
        }

        /**
         * Back on the main thread: while records remain the next group is started, otherwise the
         * run ends. This is what chains the groups until the queue is empty.
         */
        @Override
        public void onPostExecute(Boolean ret) {
            try {
                Log.d("AdvancedInstanceChooserList", "processBulkSignature #3 mBulkItems.size:"
                        + bulkItems.size());
                if (bulkItems.size() > 0) {
                    processBulkSignature();
                } else {
                    Log.d("AdvancedInstanceChooserList", "processBulkSignature #3 STOP");
                    endBulkSignature();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Callback for the end of a delete; DeleteRecordsTask implements it and calls it from
     * onPostExecute.
     */
    public interface DeleteRecordsListener {
        public void deleteComplete(ArrayList<String> deletedFormTitles);
    }

    /**
     * Starts a bulk signature on the app's own sketch screen: it opens that screen for a signature
     * image under request 3, queues the selected records that need a bulk signature unless a run
     * already has a current record, and shows the saving dialog when anything is queued.
     */
    static class BulkSignatureClickListener implements View.OnClickListener {
        final AdvancedInstanceChooserList chooser;

        public BulkSignatureClickListener(AdvancedInstanceChooserList advancedinstancechooserlist) {
            this.chooser = advancedinstancechooserlist;
        }

        @Override
        public void onClick(View view) {
            // The image goes to a fixed file under appPath, and an existing file there is deleted
            // first.
            String path = android.device.StringHelpers.appendToString(new StringBuilder(), StoragePaths.appPath, "UNKNOWN_FORM_ID$$bulk_signature.jpg");
            if (android.device.StringHelpers.fileExists(path))
                new File(path).delete();
            Intent intent = new Intent(chooser, SketchActivity.class);
            intent.putExtra("sketch_type", "sketch_type_signature");
            intent.putExtra("instancepath", path);
            // Landscape when auto-rotate is set, otherwise keep the current orientation
            int orientation = -1;
            if (PreferenceManager.getDefaultSharedPreferences(chooser).getBoolean("signature_auto_rotate_landscape", false))
                orientation = 0;
            else
                switch (chooser.getResources().getConfiguration().orientation) {
                    // The platform reports 2 for landscape and 1 for portrait; these become 0 and
                    // 1 here, and an undefined orientation sends no extra.
                    case 2:
                        orientation = 0;
                        break;

                    case 1:
                        orientation = 1;
                        break;
                }
            if (orientation != -1)
                intent.putExtra("request_orientation", orientation);
            Activity host = chooser;
            // When embedded two levels under NavBarStyleMainActivity, that host starts the sketch
            // screen and has its auto select turned off.
            if (chooser.getParent() != null && chooser.getParent().getParent() instanceof NavBarStyleMainActivity) {
                Log.i("AdvancedInstanceChooserList", (new StringBuilder()).append("onClick bulk:").append(chooser.getParent().getParent().getClass().getSimpleName()).toString());
                host = chooser.getParent().getParent();
                ((NavBarStyleMainActivity) host).autoSelectEnabled = false;
            }
            host.startActivityForResult(intent, 3);
            FormInstance2 formobj = chooser.currentBulkItem;
            ArrayList lst = chooser.bulkItems;
            // A run already in progress keeps its queue; otherwise the queue is built from
            // selected rows with a bulkSignature value and sorted with InstanceNameComparator.
            if (formobj == null) {
                AdapterView listView = chooser.getListView();
                Log.d("AdvancedInstanceChooserList", (new StringBuilder()).append("processBulkSignature #1 ").append(listView.getCount()).toString());
                for (int i = 0; i < listView.getCount(); i++) {
                    FormInstance2 instance = (FormInstance2) listView.getItemAtPosition(i);
                    if (!chooser.selectedIds.contains(instance.rowId))
                        continue;
                    if (instance.bulkSignature == null || instance.bulkSignature.equals(""))
                        continue;
                    lst.add(instance);
                    android.device.StringHelpers.logDebugAppended(new StringBuilder("processBulkSignature #1 startBulkSignature add path:"), instance.path, "AdvancedInstanceChooserList");
                }

                Collections.sort(lst, new InstanceNameComparator(chooser));
            }
            // The fail count starts at the queue size, and dialog 7 is the saving progress dialog;
            // nothing is shown when the queue is empty.
            if (lst.size() > 0) {
                chooser.bulkFailCount = lst.size();
                chooser.bulkSuccessCount = 0;
                chooser.showDialog(7);
            }
        }
    }

    /**
     * Collects the paths of the selected records that may be submitted and starts
     * InstanceUploaderActivity for all of them under request 4, or shows a toast when none
     * qualify.
     */
    static class SubmitAllClickListener implements View.OnClickListener {
        final AdvancedInstanceChooserList chooser;

        public SubmitAllClickListener(AdvancedInstanceChooserList advancedinstancechooserlist) {
            this.chooser = advancedinstancechooserlist;
        }

        @Override
        public void onClick(View view) {
            Log.i("AdvancedInstanceChooserList", "onClick ");
            Log.i("AdvancedInstanceChooserList", "submitAll");
            AppUtils.instance.elapsedTimer.start("submitAll");
            ArrayList lstInstances = new ArrayList();
            FileDbAdapter mFileDbAdapter = new FileDbAdapter(chooser);
            mFileDbAdapter.openReadOnly();
            try {
                AdapterView listView = chooser.getListView();
                for (int i = 0; i < listView.getCount(); i++) {
                    FormInstance2 instance = (FormInstance2) listView.getItemAtPosition(i);
                    if (!chooser.selectedIds.contains(instance.rowId))
                        continue;
                    // With the complete status extra every selected record qualifies without a
                    // database check.
                    if (chooser.getIntent().getStringExtra("status").equals("complete")) {
                        Log.i("AdvancedInstanceChooserList", (new StringBuilder()).append("submitAll path:").append(instance.path).toString());
                        lstInstances.add(instance.path);
                        continue;
                    }
                    // Other tabs check the stored req_completed value: "true" qualifies, null is
                    // worked out from the file with isCompletedRecord and stored for later clicks,
                    // and any other value skips the record. Example: values true, null with a
                    // complete file, and false give two paths.
                    Cursor instanceCursor = mFileDbAdapter.getFileById(Long.parseLong(instance.rowId));
                    try {
                        String instancePath = instanceCursor.getString(instanceCursor.getColumnIndex("path"));
                        String reqCompleted = instanceCursor.getString(instanceCursor.getColumnIndex("req_completed"));
                        Log.i("AdvancedInstanceChooserList", (new StringBuilder()).append("submitAll path:").append(instancePath).append(", reqComplete:").append(reqCompleted).toString());
                        if ("true".equals(reqCompleted)) {
                            lstInstances.add(instancePath);
                        } else if (reqCompleted == null) {
                            boolean bCompleted = AppUtils.isCompletedRecord(instancePath);
                            if (bCompleted)
                                lstInstances.add(instancePath);
                            mFileDbAdapter.updateRequiredCompleted(instancePath, String.valueOf(bCompleted));
                            Log.i("AdvancedInstanceChooserList", (new StringBuilder()).append("submitAll updateRequiredCompleted path:").append(instancePath).append(", bCompleted:").append(bCompleted).toString());
                        }
                    }
                    finally {
                        instanceCursor.close();
                    }
                }

                Log.i("AdvancedInstanceChooserList", (new StringBuilder()).append("submitAll size:").append(lstInstances.size()).toString());
                if (lstInstances.size() > 0) {
                    Activity host;
                    // As with the bulk sketch screen, a NavBarStyleMainActivity two levels up
                    // starts the uploader and has its auto select turned off.
                    if (chooser.getParent() != null && chooser.getParent().getParent() instanceof NavBarStyleMainActivity) {
                        ((NavBarStyleMainActivity) (host = chooser.getParent().getParent())).autoSelectEnabled = false;
                    } else {
                        host = chooser;
                    }
                    Intent i = new Intent(host, InstanceUploaderActivity.class);
                    i.putExtra("instances", lstInstances);
                    i.putExtra("KEY_IS_SUBMIT_ALL_RECORDS", true);
                    host.startActivityForResult(i, 4);
                    // The receiver is registered only once the uploader has been started; request
                    // 4's result and onDestroy unregister it.
                    BroadcastReceiver broadcastreceiver = chooser.submitAllReceiver;
                    IntentFilter si = new IntentFilter((new StringBuilder()).append(chooser.getPackageName()).append(".submit.all").toString());
                    chooser.registerReceiver(broadcastreceiver, si, 2);
                } else {
                    Toast toaster = new Toast(chooser);
                    String text = chooser.getString(R.string.submit_all_no_record_message);
                    AppUtils.showToastWithView(chooser, toaster, text);
                }
            } finally {
                // The database is released even if a lookup throws; the timer started at the click
                // is ended only when nothing escapes.
                mFileDbAdapter.release();
            }
            AppUtils.instance.elapsedTimer.end();
        }
    }
}
