package com.renvorio.doforms.android.activities;

import com.renvorio.doforms.android.listeners.ProgressListener;
import com.renvorio.doforms.android.listeners.ItemClickListener;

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
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.adapters.FormInstanceAdapter;
import com.renvorio.doforms.android.data.FormInstance2;
import com.renvorio.doforms.android.services.SendPendingDataService;
import com.renvorio.doforms.android.tasks.UpdateStatusTask;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.CsvHelper;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.doforms.android.utilities.DispatchStatusSender;
import com.renvorio.doforms.android.utilities.DispatchStatusUtils;
import com.renvorio.doforms.android.utilities.GeofenceUtils;
import com.renvorio.doforms.android.utilities.ModifyDataUtils;
import com.renvorio.doforms.android.utilities.SendStatusToGps;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import org.raltalor.collect.android.activities.InstanceUploaderActivity;
import org.raltalor.collect.android.activities.InstanceUploaderTabs;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.utilities.FileUtils;

public class PendingInstanceChooserList extends ListActivity implements ProgressListener {

    private static final String TAG = "PendingInstanceChooserList";
    public static final int NO_DIALOG = 0;

    // Dialog ids used with showDialog().
    static final int MSG_FAILED_SEND_DIALOG = 1;
    static final int PROGRESS_LOAD_RECORDS = 3;
    static final int MSG_STOP_SENDING_MANY = 4;
    static final int MSG_DELETE_CHECK = 5;
    static final int PROGRESS_DELETE_RECORDS = 6;
    static final int PROGRESS_UNLOCK_RECORDS = 7;

    public final ArrayList selectedIds =  new ArrayList();
    public final String searchCondition ="";
    public UpdateStatusTask updateStatusTask;
    /**
     * 0 means there is no dialog to re-show. Any other value is one of the dialog ids above.
     */
    public int dialogState =0;
    public boolean sortAscending= true;
    public boolean isPaused = false;
    public int progressCurrent =0;
    public ProgressDialog progressDialog;
    public ProgressDialog deleteProgressDialog;
    public AlertDialog confirmDialog;
    public Toast toast;
    public  FormInstanceAdapter adapter;
    public AlertDialog resultDialog;
    public ArrayList allRecordList;
    public ArrayList recordList;
    /**
     * Starts with a line break so failure lines begin below the heading. "\n" alone means there
     * are no details.
     */
    public String resultDetail ="\n";
    /**
     * totalCount has two uses. It holds the number of deleted records for the toasts, and the
     * number of keys for the status-update progress and result messages.
     */
    public int totalCount =0;
    public int successCount =0;
    public int failedCount =0;
    public  final String updatedProgress ="";
    public ArrayList selectedInstancePaths;
    public FormInstance2 selectedRecord =null;
    public int selectedPosition = -1;


    // Shows the result dialog now, or remembers it for onResume() while paused.
    public final void showDialogWhenResumed(){
        // Cleared first so an earlier pending id is not re-shown. It is set again only when the
        // dialog must wait for onResume().
        dialogState = 0;
        Log.i(TAG, "showDialogInPause: isPaused " + isPaused +" id = " + MSG_FAILED_SEND_DIALOG);
        if (isPaused) {
            dialogState = MSG_FAILED_SEND_DIALOG;
        } else {
            showDialog(MSG_FAILED_SEND_DIALOG);
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A cancelled child returns before its intent is read, so a null intent does no harm on
        // this path. The list is refreshed only when something was deleted.
        if (resultCode == RESULT_CANCELED) {
            if (requestCode == 2 && totalCount > 0) {
                selectedIds.clear();
                loadRecords();
                restoreCheckedItems();
                refreshTabs();
                Toast.makeText(getApplicationContext(),
                        getString(R.string.file_deleted_many_ok, totalCount),
                        Toast.LENGTH_SHORT).show();
            }
            return;
        }
        if (requestCode==1) {
            Activity parent = getParent();
            parent.setResult(RESULT_OK, intent);
            finish();
        } else if (requestCode == 2) {
            selectedIds.clear();
            loadRecords();
            restoreCheckedItems();
            refreshTabs();
            // Adds the child's reported count to the number DeleteRecordsTask counted, so the
            // toast covers both. The child's count defaults to 0 when absent.
            totalCount += intent.getIntExtra("totalcount", 0);
            if (totalCount > 0) {
                Toast.makeText(getApplicationContext(),
                        getString(R.string.file_deleted_many_ok, totalCount),
                        Toast.LENGTH_SHORT).show();
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
    public final void refreshTabs() {
        if  ((getParent() instanceof InstanceUploaderTabs)) {
            ((InstanceUploaderTabs) getParent()).updateTabCounts();
        }
    }
    public final Activity getDialogActivity(){
        // Inside a host activity, dialogs are built on the parent. Standalone, they use this
        // activity.
        if (getParent() != null)
            return getParent();
        else
            return this;
    }

    // Shows a centred custom toast, cancelling the previous one.
    public static void showToast(PendingInstanceChooserList activity, String message) {
        View v = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.toast_view, null);
        ((TextView) v.findViewById(R.id.message)).setText(message);
        // The previous toast is cancelled so repeated messages do not queue. The same Toast object
        // is then reused with a new view.
        if (activity.toast != null) {
            activity.toast.cancel();
        }
        activity.toast.setView(v);
        activity.toast.setDuration(Toast.LENGTH_SHORT);
        activity.toast.setGravity(Gravity.CENTER, 0, 0);
        activity.toast.show();
    }

    // Starts sending the selected records: special pending types are sent on background threads,
    // plain instances are handed to the uploader.
    public static void uploadSelectedRecords(final PendingInstanceChooserList activity) {
        Log.i(TAG, "Set isSendingPendingRecords = TRUE");
        // The flag is raised before any record is read. Both Send Now paths refuse a second send
        // while it is true.
        SendPendingDataService.isSendingPendingRecords = true;
        ArrayList paths = new ArrayList();
        FileDbAdapter dba = new FileDbAdapter(activity);
        dba.openReadOnly();
        try {
            for (int i = 0; i < activity.selectedIds.size(); i++) {
                // Ids are stored as strings. A non-numeric id throws here, outside the per-record
                // catch, and ends the loop, though the outer finally still releases the adapter.
                Cursor cursor = dba.fetchFileById(String.valueOf(Long.parseLong((String) activity.selectedIds.get(i))));
                try {
                    if (cursor.getCount() > 0) {
                        activity.startManagingCursor(cursor);
                        String type = cursor.getString(cursor.getColumnIndex("type"));
                        Log.i(TAG, "uploadSelectedFiles: type:" + type);
                        if ("pending_modify".equals(type)) {
                            final ModifyDataUtils.ModifyData modifyData = new ModifyDataUtils.ModifyData();
                            modifyData.fileId = cursor.getLong(cursor.getColumnIndex("_id"));
                            // Each special pending record gets its own thread and is not added to
                            // paths. Only plain instances go to the uploader.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    CsvHelper.instance.sendModifyData(activity.getDialogActivity(), modifyData);
                                }
                            }).start();
                        } else if ("pending_send_status".equals(type)) {
                            final DispatchStatusUtils.DispatchStatusData dispatchStatusData = new DispatchStatusUtils.DispatchStatusData();
                            dispatchStatusData.fileId = cursor.getLong(cursor.getColumnIndex("_id"));
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    DispatchStatusSender.INSTANCE.sendDispatchStatus(activity.getDialogActivity(), dispatchStatusData);
                                }
                            }).start();
                        } else if ("pending_send_gps".equals(type)) {
                            final GeofenceUtils.StatusToGpsData statusToGpsData = new GeofenceUtils.StatusToGpsData();
                            statusToGpsData.fileId = cursor.getLong(cursor.getColumnIndex("_id"));
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    SendStatusToGps.instance.uploadStatusToGps(activity.getDialogActivity(), statusToGpsData);
                                }
                            }).start();
                        } else {
                            paths.add(cursor.getString(cursor.getColumnIndex("path")));
                        }
                        activity.stopManagingCursor(cursor);
                    }
                } catch (Exception e) {
                    // A failing record is logged and skipped, so the rest of the selection is
                    // still processed.
                    e.printStackTrace();
                } finally {
                    cursor.close();
                }
            }
            // The uploader starts even when paths is empty, for example when every selected record
            // was a special pending type.
            Intent intent = new Intent(activity, InstanceUploaderActivity.class);
            intent.putExtra("instances", paths);
            intent.putExtra("isSendingPendingRecords", true);
            activity.startActivityForResult(intent, 0);
        } finally {
            dba.release();
        }
    }

    // Update Select All / Send Now buttons.
    public final void updateButtons() {
        // With no rows, both button bars are hidden. Otherwise the action buttons are enabled only
        // while something is selected, and the select-all label switches to its deselect text.
        if  (adapter.getCount() == 0 )  {
            findViewById(R.id.buttonholder).setVisibility(View.GONE);
            findViewById(R.id.buttonholder2).setVisibility(View.GONE);
        } else {
            findViewById(R.id.buttonholder).setVisibility(View.VISIBLE);
            findViewById(R.id.buttonholder2).setVisibility(View.VISIBLE);
            Button selectButton = (Button) findViewById(R.id.select_all_button);
            Button deleteButton = (Button) findViewById(R.id.delete_button);
            Button stopSendingButton = (Button) findViewById(R.id.stop_sending_button);
            Button sendNowButton = (Button) findViewById(R.id.send_now_button);
            if (selectedIds.isEmpty()) {
                selectButton.setText(getString(R.string.toggle_selected));
                deleteButton.setEnabled(false);
                stopSendingButton.setEnabled(false);
                sendNowButton.setEnabled(false);
            } else {
                selectButton.setText(getString(R.string.toggle_de_selected));
                deleteButton.setEnabled(true);
                stopSendingButton.setEnabled(true);
                sendNowButton.setEnabled(true);
            }
        }

    }
    // Check which items that were previously checked. Restore all checkboxes.
   public final void restoreCheckedItems() {
        ListView lv = getListView();
        // Check state is set by position and copied into each record's value. It must therefore
        // run after any reload or sort that moves rows.
        for (int i = 0; i < lv.getCount(); i++) {
            FormInstance2 r = (FormInstance2)lv.getItemAtPosition(i);
            if (selectedIds.contains(r.rowId)) {
                lv.setItemChecked(i,true);
                r.value = new Boolean(true);
            } else {
                lv.setItemChecked(i,false);
                r.value = new Boolean(false);
            }
        }
       updateButtons();
    }
    // load all rows into list.
   public final void loadRecords() {
        Cursor cursor = null;
        FileDbAdapter dba = null;
        String currentStatus;

        try {
            Intent data = getIntent();
            data.getStringExtra("type");
            currentStatus = data.getStringExtra("status");

            dba = new FileDbAdapter(this);
            dba.openReadOnly();

            cursor = dba.fetchPendingFilesByStatus(currentStatus);

            startManagingCursor(cursor);

            // Both lists are rebuilt on every call and share the same FormInstance2 objects, all
            // unchecked. restoreCheckedItems() must follow to reapply selectedIds.
            recordList = new ArrayList();
            allRecordList = new ArrayList();
            // The loop starts at the cursor's current position and does not call moveToFirst().
            while (cursor.isAfterLast() == false) {
                FormInstance2 rec = new FormInstance2();
                rec.loadFromCursor(cursor,new String[]{"form_name",
                        "createdate"},true);
                rec.extraInfo = rec.formName;
                rec.value = new Boolean(false);
                recordList.add(rec);
                allRecordList.add(rec);
                cursor.moveToNext();
            }
            stopManagingCursor(cursor);
            adapter = new FormInstanceAdapter(this, R.layout.two_item_multiple_choice2,
                    R.id.text1, recordList);
            setListAdapter(adapter);
            getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            getListView().setItemsCanFocus(true);
            adapter.getFilter().filter(searchCondition);
            // Listeners are attached to each new adapter, because the previous one is replaced.
            adapter.listener = itemClickListener;
            adapter.callback = checkClickListener;

            // Only a descending order is applied here. Reversing moves rows, so the checks are
            // reapplied by position afterwards.
            if (!sortAscending) {
                if (sortAscending)
                    adapter.sort(null);
                else
                    adapter.sort(Collections
                            .reverseOrder());
                restoreCheckedItems();
            }

        } finally {
            // The cursor and adapter are closed even if loading throws.
            try { if (cursor != null && !cursor.isClosed()) cursor.close(); } finally { if (dba != null) { dba.release();}}
        }
    }
   public class UnlockRecordsTask extends AsyncTask<FormInstance2, Integer, ArrayList<String>>
            implements UnlockRecordsListener
    {
        private Context activity;

        public void setActivity (Activity c) {
            activity = c;
        }

        @Override
        public ArrayList<String> doInBackground(FormInstance2... records){
            Log.i("DeleteRecordsTask","doInBackground: Number of records " + records.length);
            ArrayList<String> res = new ArrayList<String>();
            PendingInstanceChooserList parentActivity = PendingInstanceChooserList.this;
            // The count is reset and not incremented here, so the unlock path shows no count
            // toast.
            parentActivity.totalCount=0;

            FileDbAdapter dba = new FileDbAdapter(activity);
            dba.open();
            try {
                for (int i = 0; i < records.length; i++) {
                    String id = records[i].rowId;
                    // A selected record is retyped to "instance" and dropped from the selection.
                    // An unselected record is retyped only when it is the tapped selectedRecord.
                    if (parentActivity.selectedIds.contains(id)){
                        dba.updateFileType(id, "instance");
                        parentActivity.selectedIds.remove(id);
                    }
                    else // Check on selected Record
                    if(parentActivity.selectedRecord == null) {
                        continue;
                    } else  if (id.equals(parentActivity.selectedRecord.rowId)) {
                        dba.updateFileType(id, "instance");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                dba.close2();
            }
            // The result list is always empty, so the return serves only as a completion signal.
            return res;
        }

        @Override
        public void onPostExecute(ArrayList<String> res) {
            synchronized(this) {
                unlockComplete(res);
            }
        }

        @Override
        public void unlockComplete(ArrayList<String> result) {
            PendingInstanceChooserList parentActivity = PendingInstanceChooserList.this;
            parentActivity.removeDialog(PROGRESS_UNLOCK_RECORDS);
            if (parentActivity.dialogState == PROGRESS_UNLOCK_RECORDS ) {
                parentActivity.dialogState = 0;
            }
            // Clearing selectedRecord makes the next stop-sending act on the checked rows again.
            parentActivity.selectedRecord = null;
            parentActivity.loadRecords();
            parentActivity.restoreCheckedItems();
            parentActivity.refreshTabs();
        }
    }

    public class DeleteRecordsTask extends AsyncTask<FormInstance2, Integer, ArrayList<String>>
            implements   DeleteRecordsListener
    {
        private Context context;

        public void setActivity (Context c) {
            context = c;
        }

        @Override
        public ArrayList<String> doInBackground(FormInstance2... records){
            Log.i("DeleteRecordsTask","doInBackground: Number of records " + records.length);
            ArrayList<String> res = new ArrayList<String>();
            PendingInstanceChooserList parentActivity = PendingInstanceChooserList.this;
            parentActivity.totalCount=0;

            FileDbAdapter dba = new FileDbAdapter(context);
            dba.open();
            try {
                for (int i = 0; i < records.length; i++) {
                    String id = records[i].rowId;
                    if (parentActivity.selectedIds.contains(id)) {
                            dba.deleteFile(Long.valueOf(id));
                             // Deletes the whole folder that holds the record's file.
                             FileUtils.deleteDirectory(new File(records[i].path).getParent());

                            // Removed from the selection so deleteComplete() can tell which
                            // selected records were not handled here.
                            parentActivity.selectedIds.remove(id);
                        parentActivity.totalCount++;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                dba.close2();
            }
            return res;
        }

        @Override
        public void onPostExecute(ArrayList<String> res) {
            synchronized(this) {
                deleteComplete(res);
            }
        }

        @Override
        public void deleteComplete(ArrayList<String> result) {
            Log.i("DeleteRecordsTask", "deleteComplete:  " + result);
            PendingInstanceChooserList pca = PendingInstanceChooserList.this;
            pca.removeDialog(PROGRESS_DELETE_RECORDS);
            if (pca.dialogState == PROGRESS_DELETE_RECORDS ) {
                pca.dialogState = 0;
            }
            // Records still selected here were not passed to this task. Only those with a
            // non-empty smsKey are sent to UpdateGetDataStatusActivity, and request code 2 brings
            // its count back to onActivityResult().
            if (pca.selectedIds.size() > 0) {
                Log.i("DeleteRecordsTask", "unlockRecords2" );
                // Remaining selected records are passed on for a status update.
                pca.selectedInstancePaths = new ArrayList();
                ListView lv = pca.getListView();
                for (int i = 0; i < lv.getCount(); i++) {
                    FormInstance2 record = (FormInstance2) lv.getItemAtPosition(i);
                    if (pca.selectedIds.contains(record.rowId) && !record.smsKey.equals("")) {
                        pca.selectedInstancePaths.add(record.smsKey);
                    }
                }
                Intent intent = new Intent(pca.getApplicationContext(), UpdateGetDataStatusActivity.class);
                intent.putStringArrayListExtra("selected_items", pca.selectedInstancePaths);
                pca.startActivityForResult(intent, 2);
            }  else {
                pca.loadRecords();
                pca.restoreCheckedItems();
                pca.updateButtons();
                pca.refreshTabs();
                if (pca.totalCount > 0) {
                    Toast.makeText(pca.getApplicationContext(),
                            pca.getString(R.string.file_deleted_many_ok, pca.totalCount),
                            Toast.LENGTH_SHORT).show();
                    // Reset after the toast so the next operation starts counting from 0.
                    pca.totalCount = 0;
                }
            }
        }
    }

    // Opens the stop-sending dialog for a tapped record unless it is locked.
   public final ItemClickListener itemClickListener  = new ItemClickListener() {
       @Override
       public void onItemClick(final View v,final FormInstance2 rec){
           // selectedRecord is set before the lock check. Because of this, unlockRecords() acts on
           // this record alone instead of the checked rows.
           selectedRecord = rec;
           Log.d(TAG, "onListItemClick");
           FormInstance2 record = selectedRecord;
           Log.d(TAG, "isLocked");
           FileDbAdapter dba = new FileDbAdapter(PendingInstanceChooserList.this);
           dba.openReadOnly();
           boolean locked = false;
           Cursor cursor = null;
           try {
               cursor = dba.fetchFileById(record.rowId);
               if (cursor != null && cursor.getCount() > 0) {
                   cursor.moveToFirst();
                   String type = cursor.getString(cursor.getColumnIndex("type"));
                   Log.d(TAG, "isLocked.Type " + type);
                   // The type match ignores case. A lookup error leaves the record treated as
                   // unlocked.
                   if (type.equalsIgnoreCase("pending_locked")) {
                       locked = true;
                   }
               }
           } catch (Exception e) {
               Log.d(TAG, "isLocked.Error " + e);
           } finally {
               try { if (cursor != null) cursor.close(); } finally { dba.release(); }
           }
           Log.d(TAG, "isLocked: " + locked);
           if (locked) {
               selectedRecord = null;
               showToast(PendingInstanceChooserList.this,getString(R.string.pending_locked_msg));
           } else {
               showDialog(MSG_STOP_SENDING_MANY);
           }
       }
   };
   public final ItemClickListener checkClickListener = new ItemClickListener() {

        @Override
        public void onItemClick(View v, FormInstance2 rec) {
          // Toggling by row id keeps the selection correct across reloads, where positions and
          // objects change.
          if (selectedIds.contains(rec.rowId)) {
                selectedIds.remove(rec.rowId);
            } else {
                selectedIds.add(rec.rowId);
            }
            ListView lv = getListView();
            if (v instanceof CheckBox) {
                CheckBox cb = (CheckBox) v;
                // The checkbox tag holds its row position, which keeps the ListView's check state
                // in line with the box.
                Integer pos = (Integer) cb.getTag();
                lv.setItemChecked(pos,cb.isChecked());
            }
            updateButtons();
        }
    };


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate: ");
        super.onCreate(savedInstanceState);

        // A status-update task still running from before a configuration change is taken back
        // here. Its listener is set again in onResume().
        Object data = getLastNonConfigurationInstance();
        if ( data instanceof UpdateStatusTask ) {
            updateStatusTask = (UpdateStatusTask) data;
        }
        if (getResources().getBoolean(R.bool.large_screen)) {
            setContentView(R.layout.pending_chooser_list_layout);
        } else {
            setContentView(R.layout.pending_chooser_list_layout);
        }
        ((TextView) this.findViewById(android.R.id.empty))
                .setText(getString(R.string.no_items_display));
        final Button button = (Button) findViewById(R.id.select_all_button);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The label decides the direction. It reads toggle_selected only when nothing is
                // selected, so a tap then selects every row; otherwise it clears all.
                boolean chk = button.getText().toString().equals(getString(R.string.toggle_selected));
                ListView lv = getListView();
                // Cleared first so selecting all adds no duplicate ids.
                selectedIds.clear();
                for (int i = 0; i < lv.getCount(); i++) {
                    FormInstance2 r = (FormInstance2)lv.getItemAtPosition(i);
                    lv.setItemChecked(i,chk);
                    r.value = new Boolean(chk);
                    if (chk) {
                        selectedIds.add(r.rowId);
                    }
                }
                updateButtons();
            }
        });
        Button deleteButton = (Button) findViewById(R.id.delete_button);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Show alert msg about deleting record
                showDialog(MSG_DELETE_CHECK);
            }
        });
        Button stopSendingButton = (Button) findViewById(R.id.stop_sending_button);
        stopSendingButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDialog(MSG_STOP_SENDING_MANY);
            }
        });

        Button sendNowButton = (Button) findViewById(R.id.send_now_button);
        sendNowButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Check storage
                if (!FileUtils.isExternalStorageMounted()) {
                    showToast(PendingInstanceChooserList.this,getString(R.string.sd_card_is_not_available));
                } else if (!FileUtils.isSdCardSpaceAvailable()) {
                    showToast(PendingInstanceChooserList.this,getString(R.string.sdcard_full, 10));
                } else {
                    if (AppUtils.instance.isConnectionAcceptedForSend(PendingInstanceChooserList.this)) {
                        if (selectedIds.size() > 0) {
                            Log.i(TAG,"isSendingPendingRecords = " + SendPendingDataService.isSendingPendingRecords);
                            // While a send is running, another is refused with a toast instead of
                            // being started.
                            if (SendPendingDataService.isSendingPendingRecords) {
                                Toast.makeText(getApplicationContext(),
                                        getString(R.string.sending_pending_records),
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                uploadSelectedRecords(PendingInstanceChooserList.this);
                                // Reloads right after starting the send, while the threads and
                                // uploader may still be running.
                                loadRecords();
                            }
                            return;
                        } else {
                            Toast.makeText(getApplicationContext(),
                                    getString(R.string.noselect_error),
                                    Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        if (selectedIds.size() > 0) {
                            LayoutInflater inflater = LayoutInflater.from(PendingInstanceChooserList.this);
                            View titleView = inflater.inflate(R.layout.no_internet_dialog, null);
                            ((ImageView) titleView.findViewById(R.id.image)).setImageResource(android.R.drawable.ic_dialog_info);
                            TextView textView = (TextView) titleView.findViewById(R.id.text);
                            String msg = getString(R.string.send_no_internet_msg);
                            if (AppUtils.instance.isSendOverWifiOnly(PendingInstanceChooserList.this)) {
                                msg = getString(R.string.send_over_wifi_only_alert);
                            }
                            textView.setText(msg);
                            // This replaces the reference to any earlier result dialog. The dialog
                            // is shown directly, not through showDialog(), so it is not re-shown
                            // after a restart.
                            resultDialog = new AlertDialog.Builder(getDialogActivity()).create();
                            resultDialog.setCancelable(false);
                            resultDialog.setCustomTitle(titleView);
                            resultDialog.setButton(getString(R.string.close), dismissListener);
                            // Try again skips the connection check and sends at once, but still
                            // refuses while a send is running.
                            resultDialog.setButton2(getString(R.string.try_again_now), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Log.i(TAG, "isSendingPendingRecords = " + SendPendingDataService.isSendingPendingRecords);
                                    if (SendPendingDataService.isSendingPendingRecords) {
                                        Toast.makeText(getApplicationContext(),
                                                getString(R.string.sending_pending_records),
                                                Toast.LENGTH_SHORT).show();
                                    } else {
                                        uploadSelectedRecords(PendingInstanceChooserList.this);
                                        loadRecords();
                                    }
                                    return;
                                }
                            });
                            resultDialog.show();
                        } else {
                            Toast.makeText(getApplicationContext(),
                                    getString(R.string.noselect_error),
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                }
            }
        });
        // The selection is restored before loadRecords() so the first load shows it.
        // onSaveInstanceState() always writes the array read here.
        if (savedInstanceState != null) {
            sortAscending = savedInstanceState.getBoolean("sort state");
            selectedIds.clear();
            String [] checked = savedInstanceState.getStringArray("selected_items");
            for (int i=0;i<checked.length;i++) {
                selectedIds.add(checked[i]);
            }
        }
        //Apply Background Image
        CustomLayoutUtils.INSTANCE.applyWallPaper(PendingInstanceChooserList.this);
        loadRecords();
        // Created after the first load; showToast() reuses this object.
        toast = new Toast(PendingInstanceChooserList.this);
        // Each broadcast reloads the list and tab counts. The receiver is unregistered in
        // onDestroy().
        registerReceiver(sendDataReceiver, new IntentFilter("com.renvorio.doforms.android.services.send.displayevent"), RECEIVER_EXPORTED);
    }

    public final DialogInterface.OnKeyListener searchKeyBlocker = new DialogInterface.OnKeyListener(){
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // Consuming the Search key keeps it from acting while these dialogs are up.
            if (keyCode == KeyEvent.KEYCODE_SEARCH) return true;
            return false;
        }
    };


    @Override
    @SuppressWarnings("deprecation")
    public final Dialog onCreateDialog(int id) {
        Log.d(TAG, "onCreateDialog: " + id);
        // Records the open dialog so onResume() can show it again after a pause or a state
        // restore. Each button handler sets it back to 0.
        dialogState = id;
        DialogInterface.OnKeyListener keyListener = searchKeyBlocker;
        switch(id) {
            // Result.
            case MSG_FAILED_SEND_DIALOG:{
                resultDialog = new AlertDialog.Builder(getDialogActivity()).create();
                resultDialog.setTitle(getString(R.string.update_status_get_data_result));
                String result ="";
                // Example: 3 succeeded and 1 failed out of 4, so the combined message gets 3, 4,
                // 1, 4. With both counts at 0 the message is empty apart from any details.
                if (successCount >0 && failedCount >0) {
                    result=getString(R.string.update_status_get_data_uccessful_and_failed,successCount,totalCount,failedCount,totalCount);
                }  else  if (successCount>0 && failedCount ==0)  {
                    result+=getString(R.string.update_status_get_data_all_successful,successCount,totalCount);
                } else  if (successCount == 0 )  {
                    if (failedCount > 0 ) {
                        result += getString(R.string.update_status_get_data_some_failed,failedCount,totalCount);
                    }
                }

                // resultDetail starts as "\n", so trimming shows whether any failure line was
                // added.
                if (!resultDetail.trim().equals("")) {
                    result = new StringBuilder().append(result).append(getString(R.string.error_details)).append(resultDetail).toString();
                }
                resultDialog.setMessage(result);
                DialogInterface.OnClickListener
                        dialogYesNoListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        // OK clears the selection and counters and reloads, so the next run starts
                        // fresh.
                        dialogState = 0;
                        selectedIds.clear();
                        loadRecords();
                        restoreCheckedItems();
                        failedCount = 0;
                        successCount = 0;
                        resultDetail = "\n";
                        refreshTabs();
                    }
                };
                resultDialog.setButton(getString(R.string.ok),dialogYesNoListener);
                resultDialog.setCancelable(false);
                resultDialog.setOnKeyListener(keyListener);
                return  resultDialog;
            }
            // Progress Dialog Updating Records.
            case PROGRESS_LOAD_RECORDS: {

                Log.i(TAG, "createLoadRecordProgressDialog totalCount:" + totalCount);
                progressDialog = new ProgressDialog(getDialogActivity());
                progressDialog.setTitle(getString(R.string.update_status_get_data_updating_record));
                // When the dialog is rebuilt mid-run, it shows the last progress instead of the
                // waiting text.
                if (progressCurrent != 0)
                    progressDialog.setMessage(getString(R.string.update_status_get_data_recordXofY,progressCurrent, totalCount));

                else
                    progressDialog.setMessage(getString(R.string.please_wait));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                // The positive button cancels the task. progressUpdate() enables it only while the
                // task reports isCancellable.
                progressDialog.setButton(ProgressDialog.BUTTON_POSITIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialogState = 0;
                        if (updateStatusTask != null)
                            updateStatusTask.cancel(true);
                    }
                });
                progressDialog.setOnKeyListener(keyListener);

                return  progressDialog;
            }
            // Progress Dialog delete record.
            case PROGRESS_DELETE_RECORDS:{
                Log.i(TAG, "createDeleteRecordProgressDialog");
                deleteProgressDialog = new ProgressDialog(getDialogActivity());
                deleteProgressDialog.setTitle(getString(R.string.deleting_records));
                deleteProgressDialog.setMessage(getString(R.string.please_wait));
                deleteProgressDialog.setCancelable(false);
                return  deleteProgressDialog;
            }
            // Yes/No dialog for delete record from phone.
            case MSG_DELETE_CHECK: {
                DialogInterface.OnClickListener dialogYesNoListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                // Removing the dialog makes the next showDialog() rebuild it, so
                                // the count in its message matches the selection at that time.
                                // Otherwise onCreateDialog() runs only once per id.
                                removeDialog(MSG_DELETE_CHECK);
                                dialogState = 0;
                                switch (i) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Storage is checked before anything is deleted. A failed
                                        // check only shows a toast and keeps the selection.
                                        if (!FileUtils.isExternalStorageMounted()) {
                                            AppUtils.instance.showToastWithView(PendingInstanceChooserList.this, toast,getString(R.string.sd_card_is_not_available));
                                        } else if (!FileUtils.isSdCardSpaceAvailable()) {
                                            AppUtils.instance.showToastWithView(PendingInstanceChooserList.this, toast, getString(R.string.sdcard_full, 10));
                                        } else {
                                            deleteAndUnlockRecords();
                                        }
                                        break;
                                }
                            }
                        };
                confirmDialog = new AlertDialog.Builder(getDialogActivity()).create();
                confirmDialog.setTitle(getString(R.string.delete_from_device));
                confirmDialog.setMessage(getString(R.string.delete_confirm_many,selectedIds.size()));
                confirmDialog.setCancelable(false);
                confirmDialog.setButton(getString(R.string.yes), dialogYesNoListener);
                confirmDialog.setButton2(getString(R.string.no), dialogYesNoListener);
                return confirmDialog;
            }

            // Yes/No for Stop Sending/Pending
            case MSG_STOP_SENDING_MANY: {
                DialogInterface.OnClickListener dialogYesNoListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                removeDialog(MSG_STOP_SENDING_MANY);
                                dialogState = 0;
                                switch (i) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        selectedRecord = null;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        try {
                                            unlockRecords();
                                        } catch (Exception ex) {
                                            Log.e(TAG,ex.toString());
                                        }
                                        break;
                                }
                            }
                        };
                confirmDialog = new AlertDialog.Builder(getDialogActivity()).create();
                confirmDialog.setMessage(getString(R.string.remove_pending_flag_confirm_msg));
                confirmDialog.setCancelable(false);

                confirmDialog.setButton(getString(R.string.yes), dialogYesNoListener);
                confirmDialog.setButton2(getString(R.string.no), dialogYesNoListener);
                return confirmDialog;
            }
            case PROGRESS_UNLOCK_RECORDS: {
                Log.i(TAG, "createUnlockRecordProgressDialog");
                progressDialog = new ProgressDialog(getDialogActivity());
                progressDialog.setTitle(getString(R.string.processing));
                progressDialog.setMessage(getString(R.string.please_wait));
                progressDialog.setCancelable(false);
                dialogState = PROGRESS_UNLOCK_RECORDS;
                return  progressDialog;

            }

        }
        return null;
    }

    private void deleteAndUnlockRecords() {
        ListView lv = getListView();
        totalCount = 0;
        ArrayList<FormInstance2> unlockList = new ArrayList<FormInstance2>();
        boolean keyed = false;
        for (int i = 0; i < lv.getCount(); i++) {
            FormInstance2 record = (FormInstance2)lv.getItemAtPosition(i);
            String id = record.rowId;
            if (selectedIds.contains(id)){
                Log.i(TAG, "deleteAndUnlockRecords: " + record.formName + " Type: " + record.type);

                // Special pending types are removed through their own helpers on the UI thread.
                // They are dropped from selectedIds.
                if ("pending_modify".equals(record.type)){
                    CsvHelper.instance.removeModifyData(PendingInstanceChooserList.this, Long.parseLong(record.rowId));
                    selectedIds.remove(id);
                } else if ("pending_send_status".equals(record.type)){
                    DispatchStatusSender.INSTANCE.removeDispatchStatus(PendingInstanceChooserList.this, Long.parseLong(record.rowId));
                    selectedIds.remove(id);
                } else if ("pending_send_gps".equals(record.type)){
                    SendStatusToGps.instance.deleteSentStatus(PendingInstanceChooserList.this, Long.parseLong(record.rowId));
                    selectedIds.remove(id);
                } else {
                    // Only plain records with an empty smsKey go to the delete task. Records with
                    // a key stay selected, and deleteComplete() handles them.
                    if (record.smsKey.equals(""))
                        unlockList.add(record);
                    else
                        keyed = true;
                }
            }
        }

        // the delete task also runs for keyed records alone: its deleteComplete hands them on
        if (unlockList.size() > 0 || keyed) {
                AppUtils.instance.setScreenOrientationLocked(PendingInstanceChooserList.this,false);
                showDialog(PROGRESS_DELETE_RECORDS);
                PendingInstanceChooserList.DeleteRecordsTask rst = new PendingInstanceChooserList.DeleteRecordsTask();
                rst.setActivity(PendingInstanceChooserList.this);
                rst.execute(unlockList.toArray(new FormInstance2[unlockList.size()]));
        } else {
            loadRecords();
            restoreCheckedItems();
            updateButtons();
        }
    }

    private void unlockRecords() {

        ListView lv = getListView();

        ArrayList<FormInstance2> unlockList = new ArrayList<FormInstance2>();
        // A tapped row takes precedence over the checked rows. Only that record is passed, and its
        // special-type data is not removed.
        if (selectedRecord != null ) {
            unlockList.add(selectedRecord);
        } else {
            for (int i = 0; i < lv.getCount(); i++) {
                FormInstance2 record = (FormInstance2) lv.getItemAtPosition(i);
                if (selectedIds.contains(record.rowId)) {
                    Log.i(TAG, "stopSending: " + record.formName + " Type: " + record.type);
                    if ("pending_modify".equals(record.type)){
                        CsvHelper.instance.removeModifyData(PendingInstanceChooserList.this, Long.parseLong(record.rowId));
                    } else if ("pending_send_status".equals(record.type)){
                        DispatchStatusSender.INSTANCE.removeDispatchStatus(PendingInstanceChooserList.this, Long.parseLong(record.rowId));
                    } else if ("pending_send_gps".equals(record.type)){
                        SendStatusToGps.instance.deleteSentStatus(PendingInstanceChooserList.this, Long.parseLong(record.rowId));
                    } else {
                        unlockList.add(record);
                    }
                }
            }
        }
        AppUtils.instance.setScreenOrientationLocked(PendingInstanceChooserList.this,false);
        // The task and its dialog run even for an empty list. unlockComplete() removes the dialog
        // and reloads.
        showDialog(PROGRESS_UNLOCK_RECORDS);
        PendingInstanceChooserList.UnlockRecordsTask rst = new PendingInstanceChooserList.UnlockRecordsTask();
        rst.setActivity(PendingInstanceChooserList.this);
        rst.execute(unlockList.toArray(new FormInstance2[unlockList.size()]));
    }


    public final DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which){

            dialog.dismiss();
        }

    };

    public final BroadcastReceiver sendDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "broadcastSendDataReceiver");
            loadRecords();
            restoreCheckedItems();
            if (getParent() instanceof InstanceUploaderTabs) {
                ((InstanceUploaderTabs) getParent()).updateTabCounts();
            }
        }
    };
    // When hosted in NavBarStyleMainActivity: swallow Back, show the nav bar on Menu.
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back is consumed only under NavBarStyleMainActivity. Menu shows the nav bar and
                // still reaches super.
                if (getParent() != null && getParent().getParent() instanceof NavBarStyleMainActivity) {
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_MENU:
                if (getParent() != null && getParent().getParent() instanceof NavBarStyleMainActivity) {
                    ((NavBarStyleMainActivity) getParent().getParent()).showNavBar();
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    // Preserve state when flipping.
    @Override
    public final void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onCreate() has loaded the list and before onResume() reloads it and reapplies
        // the restored selection.
        Log.i(TAG, "onRestoreInstanceState");
        super.onRestoreInstanceState(savedInstanceState);
        totalCount= savedInstanceState.getInt("totalcount");
        successCount= savedInstanceState.getInt("totalcountsuccess");
        failedCount = savedInstanceState.getInt("totalcountfailed");
        dialogState= savedInstanceState.getInt("state_dialog");
        resultDetail= savedInstanceState.getString("result_detail");
        // Restore objects that are not restored automatically
        selectedPosition =savedInstanceState.getInt("selectedPostion");
        ListView lv = getListView();
        // The saved position is checked against the current row count. The record found here is
        // replaced by the next reload; only its rowId is used afterwards.
        if (selectedPosition > -1 && selectedPosition < lv.getCount())
            selectedRecord = (FormInstance2)lv.getItemAtPosition(selectedPosition);
        String [] checked = savedInstanceState.getStringArray("selected_items");
        selectedIds.clear();
        for (int i=0;i< checked.length;i++) {
            selectedIds.add(checked[i]);
        }

    }
    @Override
    public final void onResume() {
        super.onResume();
        TextView titleText = (TextView)findViewById(R.id.title_text);
        if (titleText != null) {
            String title = getString(R.string.review_data) + " > " + getString(R.string.search_title);
            title += " > " + getString(R.string.get_data_search_results);
            AppUtils.instance.setTitleText(PendingInstanceChooserList.this, title);
        }

        // Re-attaches a retained task so its callbacks reach this instance.
        if (updateStatusTask != null) {
            updateStatusTask.setListener(this);
        }
        loadRecords();
        // Cleared before showDialog() so showDialogWhenResumed() shows dialogs immediately from
        // now on.
        isPaused = false;
        // Shows a dialog deferred while paused or restored from saved state.
        if (dialogState != 0) {
            Log.d(TAG, "onResume showDialog:" + dialogState);
            showDialog(dialogState);
        }
        restoreCheckedItems();
        if  ((getParent() instanceof InstanceUploaderTabs)) {
            ((InstanceUploaderTabs) getParent()).updateTabCounts();
        }
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        Log.i(TAG, "onRetainNonConfigurationInstance");
        // Only an unfinished task is handed over to the next instance.
        if (updateStatusTask != null && updateStatusTask.getStatus() != AsyncTask.Status.FINISHED) {
            return updateStatusTask;
        }
        return null;
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in onCreate() and onRestoreInstanceState(),
        // including the spelling "selectedPostion".
        String[] checked = new String[selectedIds.size()];
        for (int i = 0; i < selectedIds.size(); i++) {
            checked[i] = (String) selectedIds.get(i);
        }
        outState.putStringArray("selected_items", checked);
        outState.putBoolean("sort state", sortAscending);
        outState.putString("condition", searchCondition);
        outState.putInt("state_dialog", dialogState);
        outState.putInt("totalcountfailed", failedCount);
        outState.putInt("totalcountsuccess", successCount);
        outState.putInt("totalcount", totalCount);
        outState.putString("result_detail", resultDetail);
        outState.putString("updatedprogress", updatedProgress);
        outState.putStringArrayList("selectedinstance", selectedInstancePaths);
        outState.putInt("selectedPostion", selectedPosition);
    }

    @Override
    public final void onPause() {
        Log.i(TAG, "onPause");
        isPaused = true;
        super.onPause();
    }
    @Override
    public final void onDestroy() {

        unregisterReceiver(sendDataReceiver);
        super.onDestroy();
    }
    @Override
    public final void updateStatusComplete(ArrayList result) {
        Log.i(TAG, "updateStatusComplete");
        FileDbAdapter dba = null;
        try {
            removeDialog(PROGRESS_LOAD_RECORDS);
            dialogState = 0;
            if (updateStatusTask != null) {
                // set the current listener to null so that that activity can be garbage collected
                updateStatusTask.setListener(null);
            }

            failedCount =0;
            successCount =0;

            // Each entry is a String[] of key, status and message. Example: 5 entries, 2 marked
            // "update_status_failed" and 3 not, give failedCount 2, successCount 3 and totalCount
            // 5.
            totalCount = result.size();
            int resultSize = result.size();
            dba = new FileDbAdapter(this);
            dba.open();
            resultDetail ="\n";
            for (int i = 0; i < resultSize; ++i) {
                Cursor cursor = dba.getFormsByKey(((String[]) result.get(i))[0]);
                try{
                if (cursor.getCount()>0) {
                String formName = cursor.getString(cursor.getColumnIndex("form_name"));
                String filePath = cursor.getString(cursor.getColumnIndex("_id"));

                    if (((String[]) result.get(i))[1].equals("update_status_failed")) {
                        failedCount++;
                        // Failure reasons add one line per form to resultDetail, shown under the
                        // error-details heading.
                        resultDetail += "- " + formName + " : " + ((String[]) result.get(i))[2] + "\n";
                    } else {
                        successCount++;
                        Log.i(TAG, "delete file with keyid: " + filePath);
                        // After a success, the adapter's orphan cleanup runs. Failed entries leave
                        // the database as it was here.
                        dba.deleteFile(Long.valueOf(filePath));
                        dba.deleteOrphanFiles();
                        dba.removeAllOrphanInstances();
                    }
                }
                }  finally{
                    if(cursor != null){
                        cursor.close();
                    }
                }
            }
            // Result screen.
            if (failedCount != 0 || successCount != 0) {
                removeDialog(MSG_FAILED_SEND_DIALOG);  // Force re-create.
                // While paused, this defers the dialog to onResume() through dialogState.
                showDialogWhenResumed();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally{
            if(dba != null){
                dba.close2();
            }
        }
    }


    @Override
    public final void progressUpdate(int current, int  total) {
        // -1 in either argument means there is no progress to show. Example: current 2 with
        // totalCount 5 formats the message with 2 and 5; the total argument is not used.
        if (current != -1
                && total != -1) {
            if (progressDialog != null) {
                progressCurrent = current;
                String message = getString(R.string.update_status_get_data_recordXofY, current, totalCount);
                progressDialog.setMessage(message);
                Log.i("InstanceUploaderActivity", "mInstanceUploaderTask.isCancellable: " + updateStatusTask.useSuccessCheck);
                progressDialog.getButton(ProgressDialog.BUTTON_POSITIVE).setEnabled(updateStatusTask.useSuccessCheck);
                progressDialog.getButton(ProgressDialog.BUTTON_POSITIVE).invalidate();
            }
        }
    }

    public interface UnlockRecordsListener {
        void unlockComplete(ArrayList<String> result);
    }

    public interface DeleteRecordsListener {
        void deleteComplete(ArrayList<String> result);
    }

    static class StatusUpdateDialogListener
        implements android.content.DialogInterface.OnClickListener {

        final PendingInstanceChooserList  activity;
        public StatusUpdateDialogListener(PendingInstanceChooserList activity) {
            this.activity =activity;
        }
        @Override
        public void onClick(DialogInterface dialog, int which) {
            activity.dialogState = 0;
            dialog.dismiss();
            // -2 is DialogInterface.BUTTON_NEGATIVE and starts the status update. -1 is
            // BUTTON_POSITIVE and closes the activity.
            switch (which) {
                case -2: // send the selected records' keys for a status update
                    activity.showDialog(PendingInstanceChooserList.PROGRESS_LOAD_RECORDS);
                    activity.selectedInstancePaths = new ArrayList();
                    ListView lv = activity.getListView();
                    for (int i = 0; i < lv.getCount(); i++) {
                        FormInstance2 record = (FormInstance2) lv.getItemAtPosition(i);
                        String id = record.rowId;
                        if (activity.selectedIds.contains(id)) {
                            String path = record.smsKey;
                            if (!path.equals("")) {
                                activity.selectedInstancePaths.add(path);
                             }
                        }
                    }
                    // The total counts non-empty keys, not selected rows. For example, 4 selected rows
                    // with one empty smsKey give 3, and the progress and result messages use that
                    // number as the total.
                    activity.totalCount = activity.selectedInstancePaths.size();
                    activity.updateStatusTask = new UpdateStatusTask();
                    // The task calls progressUpdate() and updateStatusComplete() on the activity.
                    // onResume() attaches it again after a restart.
                    activity.updateStatusTask.setListener(activity);
                    activity.updateStatusTask.execute((String[]) activity.selectedInstancePaths.toArray(new String[activity.selectedInstancePaths.size()]));
                    break;
                case -1:
                    activity.finish();
                    break;
            }
        }
    }
}
