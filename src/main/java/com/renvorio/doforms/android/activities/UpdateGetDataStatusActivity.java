/*
 * Runs a background status update for the record keys passed in "selected_items", shows its
 * progress, and deletes local records whose update succeeded. startUpdateTask hands the keys to an
 * UpdateStatusTask, which calls back into progressUpdate and updateStatusComplete because this
 * activity is its ProgressListener. Dialogs are built in onCreateDialog from numeric ids and the
 * count fields, so the counts must be set before showDialog. A running task survives configuration
 * changes through onRetainNonConfigurationInstance, while the counts and any deferred dialog id go
 * through the saved instance state.
 */
package com.renvorio.doforms.android.activities;

import paths.StoragePaths;

import com.renvorio.doforms.android.listeners.ProgressListener;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.tasks.UpdateStatusTask;
import com.renvorio.doforms.android.utilities.AppUtils;
import org.raltalor.collect.android.database.FileDbAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class UpdateGetDataStatusActivity
  extends DoFormsBaseActivity
  implements ProgressListener
{
  public static final int DEFAULT_CODE = 0;
  public AlertDialog resultDialog;
  public ProgressDialog loadProgressDialog;
  public ProgressDialog cancellingDialog;
  public UpdateStatusTask updateTask;
  public AlertDialog noInternetDialog;
  public ArrayList selectedItems;
  /**
   * Id of a dialog to show on the next onResume, or 0 for none; it is set when the result arrives
   * while the activity is paused.
   */
  public int pendingDialog = 0;
  /**
   * Lets updateStatusComplete decide whether it can show the result dialog now or must defer it
   * through pendingDialog.
   */
  public boolean isPaused = false;
  /**
   * Last record number reported by the task, so a recreated progress dialog can show "record X of
   * Y" instead of the wait text.
   */
  public int progressCount = 0;
  public int totalCount = 0;
  public int successCount = 0;
  public int failedCount = 0;
  /**
   * Starts as a single newline and gets one line per failure, so an all-blank value after trim
   * means no failure details.
   */
  public String resultDetail = "\n";
  private final DialogInterface.OnClickListener resultDialogListener = new DialogInterface.OnClickListener()
  {
    public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
    {
      UpdateGetDataStatusActivity.this.finish();
    }
  };
  // Consumes the search key so it cannot act on the dialogs
  public final DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener()
  {
    public final boolean onKey(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt, KeyEvent paramAnonymousKeyEvent)
    {
      return paramAnonymousInt == KeyEvent.KEYCODE_SEARCH;
    }
  };
  
  /**
   * The "totalcount" extra carries successCount, the number of records removed locally, not the
   * totalCount field.
   */
  public final void returnResult()
  {
    Intent localIntent = new Intent();
    localIntent.putExtra("totalcount", this.successCount);
    setResult(RESULT_OK, localIntent);
    finish();
  }
  
  public final void startUpdateTask()
  {
    // Without a network, the no-internet dialog (id 4) is shown instead, and it offers to delete
    // the records without updating them.
    if (AppUtils.instance.isNetworkAvailable(this))
    {
      showDialog(3);
      this.totalCount = this.selectedItems.size();
      this.updateTask = new UpdateStatusTask();
      this.updateTask.setListener(this);
      // The task receives the keys as a String array and sends its per-key results back to
      // updateStatusComplete.
      this.updateTask.execute((String[])this.selectedItems.toArray(new String[this.selectedItems.size()]));
    }
    else
    {
      showDialog(4);
    }
  }
  
  public final void onCreate(Bundle savedInstanceState)
  {
    Log.i("UpdateGetDataStatusActivity", "onCreate ");
    super.onCreate(savedInstanceState);
    AppUtils.instance.setActivityContentView(this, R.layout.update_getdata_status_layout);
    
    Intent localIntent = getIntent();
    this.selectedItems = localIntent.getStringArrayListExtra("selected_items");
    // A task handed over by onRetainNonConfigurationInstance is still running, so it is reattached
    // rather than started a second time.
    Object localObject = getLastNonConfigurationInstance();
    if ((localObject instanceof UpdateStatusTask))
    {
    	updateTask = ((UpdateStatusTask)localObject);
    	updateTask.setListener(this);
    }
    else
    {
      // A non-null bundle means the activity is being recreated after its task ended; the counts
      // and any deferred dialog come back through onRestoreInstanceState and onResume, so no new
      // task is started.
      if (savedInstanceState == null) {

      	startUpdateTask();
      }
    }
  }
  
  /**
   * Dialog ids: 1 is the result, 3 the update progress, 4 no internet and 5 cancelling; any other
   * id yields null.
   */
  public final Dialog onCreateDialog(int paramInt)
  {
    com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoValueFirst(paramInt, "onCreateDialog: ", "UpdateGetDataStatusActivity");
    Object localObject;
    switch (paramInt)
    {
    default: 
      return null;
    case 1: 
      this.resultDialog = new AlertDialog.Builder(this).create();
      this.resultDialog.setTitle(getString(R.string.update_status_get_data_result));
      localObject = "";
      // The summary depends on the counts: with 2 successes and 1 failure out of 3, it uses the
      // mixed string with the arguments 2, 3, 1, 3. If both counts are 0, the message stays empty.
      if ((this.successCount > 0) && (this.failedCount > 0)) {
        localObject = getString(R.string.update_status_get_data_uccessful_and_failed, new Object[] { Integer.valueOf(this.successCount), Integer.valueOf(this.totalCount), Integer.valueOf(this.failedCount), Integer.valueOf(this.totalCount) });
      } else if ((this.successCount > 0) && (this.failedCount == 0)) {
        localObject = getString(R.string.update_status_get_data_all_successful, new Object[] { Integer.valueOf(this.successCount), Integer.valueOf(this.totalCount) });
      } else if ((this.successCount == 0) && (this.failedCount > 0)) {
        localObject = getString(R.string.update_status_get_data_some_failed, new Object[] { Integer.valueOf(this.failedCount), Integer.valueOf(this.totalCount) });
      }
      // resultDetail holds only its starting newline unless failures were appended, so the details
      // header is added only when there is at least one failure line.
      if (!this.resultDetail.trim().equals("")) {
        localObject = new StringBuilder().append((String)localObject).append(getString(R.string.error_details)).append(this.resultDetail).toString();
      }
      this.resultDialog.setMessage((CharSequence)localObject);
      this.resultDialog.setButton(getString(R.string.ok), 
        new DialogInterface.OnClickListener()
        {
          public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
          {
            UpdateGetDataStatusActivity.this.returnResult();
          }
        });
      // The second button appears only when something failed and lets the user delete all selected
      // records locally anyway.
      if (this.failedCount > 0)
      {
        localObject = getString(R.string.delete_without_update_status);
        DialogInterface.OnClickListener local3 = new DialogInterface.OnClickListener()
        {
          public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
          {
            // deleteRecords replaces the update-based count with the number of records actually
            // deleted, and returnResult then reports that number.
            UpdateGetDataStatusActivity.this.successCount = 
              UpdateGetDataStatusActivity.deleteRecords(UpdateGetDataStatusActivity.this);
            UpdateGetDataStatusActivity.this.returnResult();
          }
        };
        this.resultDialog.setButton2((CharSequence)localObject, local3);
      }
      this.resultDialog.setCancelable(false);
      this.resultDialog.setOnKeyListener(this.keyListener);
      return this.resultDialog;
    case 3: 
      Log.i("UpdateGetDataStatusActivity", "createLoadRecordProgressDialog totalCount:" + this.totalCount);
      
      this.loadProgressDialog = new ProgressDialog(this);
      this.loadProgressDialog.setTitle(getString(R.string.update_status_get_data_updating_record));
      // A nonzero progressCount means the dialog is being rebuilt mid-run, for example after
      // rotation, so it shows the last reported position.
      if (this.progressCount != 0)
      {
        String message = getString(R.string.update_status_get_data_recordXofY, new Object[] { Integer.valueOf(this.progressCount), Integer.valueOf(this.totalCount) });
        this.loadProgressDialog.setMessage(message);
      }
      else
      {
        this.loadProgressDialog.setMessage(getString(R.string.please_wait));
      }
      this.loadProgressDialog.setIndeterminate(true);
      this.loadProgressDialog.setCancelable(false);
      
      
      String str = getString(R.string.cancel);
      DialogInterface.OnClickListener local1 = new DialogInterface.OnClickListener()
      {
        public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
        {
          // Cancelling the task does not close this dialog; the cancelling dialog (id 5) is shown
          // until updateStatusComplete removes both.
          if (updateTask != null)
          {
            updateTask.cancel(true);
            UpdateGetDataStatusActivity.this.showDialog(5);
          }
        }
      };
      this.loadProgressDialog.setButton(DialogInterface.BUTTON_POSITIVE, str, local1);
      this.loadProgressDialog.setOnKeyListener(this.keyListener);
      return this.loadProgressDialog;
    case 5: 
      this.cancellingDialog = new ProgressDialog(this);
      this.cancellingDialog.setMessage("Cancelling...");
      this.cancellingDialog.setIndeterminate(true);
      this.cancellingDialog.setProgressStyle(0);
      this.cancellingDialog.setCancelable(false);
      this.cancellingDialog.setOnKeyListener(this.keyListener);
      return this.cancellingDialog;
    // Id 4 leaves the switch and falls through to the no-internet dialog built below it.
    case 4: 
    }
    localObject = View.inflate(this, 
      R.layout.no_internet_dialog, null);
    
    ((ImageView)((View)localObject).findViewById(R.id.image)).setImageResource(android.R.drawable.ic_dialog_info);
    this.noInternetDialog = new AlertDialog.Builder(this).create();
    this.noInternetDialog.setCancelable(false);
    this.noInternetDialog.setCustomTitle((View)localObject);
    
    ((TextView)((View)localObject).findViewById(R.id.text)).setText(
      getString(R.string.update_status_get_data_no_internet_msg));
    
    this.noInternetDialog.setButton(getString(R.string.close), 
      new DialogInterface.OnClickListener()
      {
        public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
        {
          UpdateGetDataStatusActivity.this.finish();
        }
      });
    // Deleting without an update removes every selected record locally and returns how many were
    // deleted.
    this.noInternetDialog.setButton2(getString(R.string.delete_without_update_status), 
      new DialogInterface.OnClickListener()
      {
        public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
        {
        	successCount = UpdateGetDataStatusActivity.deleteRecords(UpdateGetDataStatusActivity.this);
          returnResult();
        }
      });
    this.noInternetDialog.setOnKeyListener(this.keyListener);
    this.noInternetDialog.setCancelable(false);
    return this.noInternetDialog;
  }
  
  public final void onPause()
  {
    Log.i("UpdateGetDataStatusActivity", "onPause");
    this.isPaused = true;
    super.onPause();
  }
  
  public final void onRestoreInstanceState(Bundle savedInstanceState)
  {
    Log.i("UpdateGetDataStatusActivity", "onRestoreInstanceState");
    super.onRestoreInstanceState(savedInstanceState);
    // These keys mirror onSaveInstanceState; restoring pendingDialog lets onResume show a result
    // dialog that was deferred before the activity was recreated.
    this.totalCount = savedInstanceState.getInt("totalcount");
    this.successCount = savedInstanceState.getInt("totalcountsuccess");
    this.failedCount = savedInstanceState.getInt("totalcountfailed");
    this.pendingDialog = savedInstanceState.getInt("state_dialog");
    this.resultDetail = savedInstanceState.getString("result_detail");
    this.progressCount = savedInstanceState.getInt("progresscount");
  }
  
  public final void onResume()
  {
    super.onResume();
    TextView localTextView = (TextView)findViewById(R.id.title_text);
    if (localTextView != null)
    {
      String str = getString(R.string.app_name) + " > " + getString(R.string.review_data);

      localTextView.setText(AppUtils.instance.truncateTextToWidth(str, localTextView, getWindowManager().getDefaultDisplay().getWidth()));
    }
    // Reattaching here covers a task that was detached or kept across a configuration change.
    if (updateTask != null) {
    	updateTask.setListener(this);
    }
    this.isPaused = false;
    // Shows a dialog that updateStatusComplete deferred while the activity was paused.
    if (this.pendingDialog != 0)
    {
      StringBuilder localStringBuilder = new StringBuilder().append("onResume showDialog:");
      com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppendedValueFirst(this.pendingDialog, "UpdateGetDataStatusActivity", localStringBuilder);
      showDialog(this.pendingDialog);
    }
  }
  
  public final Object onRetainNonConfigurationInstance()
  {
    Log.i("UpdateGetDataStatusActivity", "onRetainNonConfigurationInstance");
    // Only an unfinished task is handed to the next instance; a finished one is dropped, and the
    // next onCreate then sees a saved bundle and does not restart it.
    if ((updateTask != null) && (updateTask.getStatus() != AsyncTask.Status.FINISHED)) {
      return updateTask;
    }
    return null;
  }
  
  public final void onSaveInstanceState(Bundle paramBundle)
  {
    super.onSaveInstanceState(paramBundle);
    paramBundle.putInt("state_dialog", this.pendingDialog);
    paramBundle.putInt("totalcountfailed", this.failedCount);
    paramBundle.putInt("totalcountsuccess", this.successCount);
    paramBundle.putInt("totalcount", this.totalCount);
    paramBundle.putString("result_detail", this.resultDetail);
    paramBundle.putInt("progresscount", this.progressCount);
  }
  
  /**
   * For each selected key, looks up the file row, deletes it and, if deleteFile reports success,
   * removes its folder and the matching folder under the external root. Keys with no row are
   * skipped. The count of rows deleted is returned. Each cursor is closed per key and the adapter
   * is closed even on an exception. For a path ending "/abc/abc.xml", the folder removed is the
   * one ending "/abc".
   */
  public static int deleteRecords(UpdateGetDataStatusActivity paramUpdateGetDataStatusActivity)
  {
    int i = 0;
    FileDbAdapter fda = new FileDbAdapter(paramUpdateGetDataStatusActivity);
    fda.open();
    try
    {
      Iterator localIterator = paramUpdateGetDataStatusActivity.selectedItems.iterator();
      for (;;)
      {
        if (!localIterator.hasNext()) {
          break;
        }
        Object localObject = fda.fetchFileBySmsKey((String)localIterator.next());
        try
        {
          if (((Cursor)localObject).getCount() > 0)
          {
            String keyId = ((Cursor)localObject).getString(((Cursor)localObject).getColumnIndex("_id"));
            Log.i("UpdateGetDataStatusActivity", "deleteRecords delete file with keyid: " + keyId);
            Boolean hasFile = Boolean.valueOf(fda.deleteFile(Long.valueOf(keyId)));
            if (hasFile.booleanValue())
            {
              i++;
              
              String removeDir = ((Cursor)localObject).getString(((Cursor)localObject).getColumnIndex("path"));
              // A path without any "/" would make lastIndexOf return -1, and substring would then
              // throw.
              String folderName = removeDir.substring(0, removeDir
                .lastIndexOf("/"));
              Log.i("UpdateGetDataStatusActivity", "deleteRecords delete folderName: " + folderName);
              org.raltalor.collect.android.utilities.FileUtils.deleteDirectory(folderName);

              removeDir = ((Cursor)localObject).getString(((Cursor)localObject).getColumnIndex("path"));
              
              // Also remove the matching folder under the secondary storage root
              String deleteFolder = new File(removeDir).getParent()
                .replace(StoragePaths.internalRoot, StoragePaths.externalRoot);
              Log.i("UpdateGetDataStatusActivity", 
                "deleteRecords: deleteFolder: " + deleteFolder + ":" + org.raltalor.collect.android.utilities.FileUtils.deleteDirectory(deleteFolder));
            }
          }
        }
        finally
        {
          ((Cursor)localObject).close();
        }
      }
      return  i;
    }
    finally
    {
      fda.close2();
    }
  }
  
  public final void progressUpdate(int progress, int max)
  {
    // A -1 in either argument, or a progress dialog not yet created, skips the update; the message
    // uses totalCount, not max.
    if ((progress != -1) && (max != -1) && (this.loadProgressDialog != null))
    {
      this.progressCount = progress;
      String str = getString(R.string.update_status_get_data_recordXofY, new Object[] { Integer.valueOf(progress), Integer.valueOf(this.totalCount) });
      this.loadProgressDialog.setMessage(str);
      
      com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logDebugAppended(new StringBuilder().append("mInstanceUploaderTask.isCancellable: "), updateTask.useSuccessCheck, "UpdateGetDataStatusActivity");
      


      // The task's useSuccessCheck flag decides whether Cancel can be pressed at this point.
      this.loadProgressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(updateTask.useSuccessCheck);
      this.loadProgressDialog.getButton(DialogInterface.BUTTON_POSITIVE).invalidate();
    }
  }
  
  public final void updateStatusComplete(ArrayList paramArrayList)
  {
    Log.i("UpdateGetDataStatusActivity", "updateStatusComplete");
    try
    {
      // Both the progress and cancelling dialogs are removed so that neither is recreated on a
      // later resume.
      removeDialog(3);
      removeDialog(5);
      
      this.pendingDialog = 0;
      if (this.updateTask != null) {
        // The listener is detached so a finished task no longer calls back into this activity.
        this.updateTask.setListener(null);
      }
      this.failedCount = 0;
      this.successCount = 0;
      // totalCount becomes the number of results returned, which can differ from the number of
      // keys that were sent.
      this.totalCount = paramArrayList.size();
      int i = paramArrayList.size();
      FileDbAdapter fda = new FileDbAdapter(this);
      fda.open();
      try
      {
        this.resultDetail = "\n";
        int j = 0;
        Cursor localCursor;
        for (;;)
        {
          if (j >= i) {
            break;
          }
          // Each result is a String array: [0] is the key, [1] the status and, for
          // "update_status_failed", [2] the error text.
          localCursor = fda.fetchFileBySmsKey(((String[])paramArrayList.get(j))[0]);
          try
          {
            // Results whose key has no row are counted as neither success nor failure, so with 3
            // results and 1 missing row, success plus failure totals 2.
            if (localCursor.getCount() > 0)
            {
              String formName = localCursor.getString(localCursor.getColumnIndex("form_name"));
              String fileId = localCursor.getString(localCursor.getColumnIndex("_id"));
              String status = ((String[])paramArrayList.get(j))[1];
              if (status.equals("update_status_failed"))
              {
                this.failedCount += 1;
                this.resultDetail = (this.resultDetail + "- " + formName + " : " + ((String[])paramArrayList.get(j))[2] + "\n");
              }
              else
              {
                this.successCount += 1;
                Log.i("UpdateGetDataStatusActivity", "delete file with keyid: " + fileId);
                
                // Unlike deleteRecords, a success is counted and its folders are removed whatever
                // deleteFile returns.
                fda.deleteFile(Long.valueOf(fileId));
                

                String removeDir = localCursor.getString(localCursor.getColumnIndex("path"));
                String folderName = removeDir.substring(0, removeDir
                  .lastIndexOf("/"));
                Log.i("UpdateGetDataStatusActivity", 
                  "updateStatusComplete delete folderName: " + folderName);
                org.raltalor.collect.android.utilities.FileUtils.deleteDirectory(folderName);
                
                removeDir =  localCursor.getString(localCursor.getColumnIndex("path"));
                String deleteFolder = new File(removeDir).getParent()
                  .replace(StoragePaths.internalRoot, StoragePaths.externalRoot);
                Log.i("UpdateGetDataStatusActivity", 
                  "updateStatusComplete: deleteFolder: " + deleteFolder + ":" + org.raltalor.collect.android.utilities.FileUtils.deleteDirectory(deleteFolder));
              }
            }
          }
          finally
          {
            localCursor.close();
          }
          j++;
        }
      }
      finally {
        fda.close2();
      }
      
      // Any failure shows the result dialog, or defers it to onResume while paused; no matches
      // finishes without a result; otherwise the result is returned at once.
      if (this.failedCount != 0)
      {
        this.pendingDialog = 0;
        if (!this.isPaused) {
          showDialog(1);
        } else {
          this.pendingDialog = 1;
        }
      }
      else if ((this.failedCount == 0) && (this.successCount == 0))
      {
        finish();
      }
      else if (this.successCount != 0)
      {
        returnResult();
      }
    }
    catch (Exception localException1)
    {
      localException1.printStackTrace();
    }
  }
}
