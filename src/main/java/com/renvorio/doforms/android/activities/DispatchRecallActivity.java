/*
 * Works through pending dispatch recall records one at a time. processAcknowledge first settles
 * the current record: it marks the job open for editing as recalled, or deletes other local copies
 * whose status allows it, then cancels the record's notification and drops its stored entry. It
 * then takes the next record from AppUtils and shows an acknowledge dialog, or finishes when none
 * is left. Acknowledging sends a status update through UpdateDispatchStatusTask under a spinner.
 * updateStatusComplete then calls processAcknowledge again, or shows a failure dialog that marks
 * the record ACK_FAILED before moving on. On destroy, any deletions are announced with the
 * display-event broadcast so the calendar recounts.
 */
package com.renvorio.doforms.android.activities;

import com.renvorio.doforms.android.listeners.ProgressListener;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.tasks.UpdateDispatchStatusTask;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.DispatchRecallRecord;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.utilities.FileUtils;

import paths.StoragePaths;

public class DispatchRecallActivity extends Activity implements ProgressListener {

	/**
	 * Task started by the acknowledge button; its listener is cleared once it reports back.
	 */
	public UpdateDispatchStatusTask updateTask;
	public ProgressDialog progressDialog;
	/**
	 * Record now being shown; it is null between records, and processAcknowledge settles it before
	 * picking the next.
	 */
	public DispatchRecallRecord recallRecord;
	public final String logTag = "DispatchRecallActivity";
	
	/**
	 * Jobs deleted so far; a non-zero value triggers the display-event broadcast in onDestroy.
	 */
	public int deletedCount = 0;
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		Log.i(logTag, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dispatch_recall);

		// recallRecord is still null here, so the first call skips the cleanup and only picks a
		// record to show.
		processAcknowledge();
		
	}
	/**
	 * Settles the record just acknowledged, if any, then moves to the next; it runs again after
	 * each acknowledgement, so the queue shrinks by one record per pass.
	 */
	public final void processAcknowledge()
	{
		// showDialog reuses a dialog already built for the same id, so removing dialog 1 makes
		// onCreateDialog build a fresh message for the next record.
		removeDialog(1);

		if (this.recallRecord != null)
		{
			FileDbAdapter dbHelper = new FileDbAdapter(this);
			dbHelper.open();
			Cursor cursor = null;
			String path = "";
			try {
				// Every row stored under the record's SMS key is visited.
				cursor = dbHelper.queryFilesBySmsKey(this.recallRecord.getRecordKey());
				if (cursor.getCount() > 0) {
					while (!cursor.isAfterLast()) {
						// Key of the record open for editing, passed in the intent; it is the same
						// for every row, so all rows of one record take the same branch.
						String recordKey = getIntent().getStringExtra("DISPATCH_RECALL_CURRENT_RECORD");
						String status = cursor.getString(cursor.getColumnIndex("status"));
						Log.i(logTag, "processAcknowledge  status [" + status + "]");
					    if (recordKey.equals(this.recallRecord.getRecordKey()))
					    {
							// Only a blank, dispatch_viewed or Received status allows the change;
							// any other status leaves the row as it is.
							if (status == null || status.equals("") || status.equals("dispatch_viewed")
									|| status.equals("Received"))  {
								Log.i(logTag, "processAcknowledge update status [dispatch_recalled]");
								// The job in edit is kept but marked recalled, and a close-event
								// broadcast carrying its key is sent.
								dbHelper.insertDispatchStatusFile(
										cursor.getString(cursor.getColumnIndex("path")),
										"dispatch_recalled");
								Log.d(logTag,"processAcknowledge send broadcast");
								Intent intent = new Intent("com.renvorio.doforms.android.activities.closeevent");
								intent.putExtra("record key", recordKey);
								sendBroadcast(intent);
							} 
					    } else {
							boolean deleted = false;
							String id = cursor.getString(cursor.getColumnIndex("_id"));
							String filePath = cursor.getString(cursor.getColumnIndex("path"));
							if (status == null || status.equals("") || status.equals("dispatch_viewed")
									|| status.equals("Received")) {
								deleted = dbHelper.deleteFile(Long.valueOf(id));
								if (deleted) {
									// Directory of the file with its trailing slash, e.g.
									// "/a/b/form.xml" gives "/a/b/"; the same folder under the
									// external root is removed as well.
									path = filePath.substring(0, filePath.lastIndexOf("/") + 1);
									FileUtils.deleteDirectory(path);
									String target = path.replace(StoragePaths.internalRoot, StoragePaths.externalRoot);
									Log.i(logTag, "processAcknowledge deleteFolder: " + target + ":" + FileUtils.deleteDirectory(target));
									deletedCount++;
								}
								Log.i(logTag, "processAcknowledge delete ["
										+ this.recallRecord.getRecordName()+ "] , path:" + filePath + ", result: " + deleted);
							} else {
								Log.i(logTag, "processAcknowledge not delete due to status:" + status + ", path:" + filePath);
							}
					    }
						cursor.moveToNext();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (cursor != null && !cursor.isClosed()) {
						cursor.close();
					}
				} finally {
					// The nested finally reaches close2 even if closing the cursor throws.
					dbHelper.close2();
				}
			}
			// A blank id or the text "null" means there is no notification to cancel; otherwise
			// the id is parsed as an int, and a non-number would throw.
			if (this.recallRecord.getNotificationID() != null && !this.recallRecord.getNotificationID().equals("") && !this.recallRecord.getNotificationID().equals("null"))
			{	
				int notificationId = Integer.valueOf(this.recallRecord.getNotificationID());
				((NotificationManager) getSystemService("notification")).cancel(notificationId);
				Log.i("CommonUtils", "clearNotification id: " + notificationId);
			}
			String recallKey = this.recallRecord.getRecordKey();
			SharedPreferences recallPrefs = getSharedPreferences("DISPATCH_RECALL_PREFS_NAME", MODE_PRIVATE);
			if (recallPrefs.contains(recallKey)) {
				// commit writes synchronously, so the entry is gone before the next record is
				// read.
				recallPrefs.edit().remove(recallKey).commit();
			}
		}
        this.recallRecord = null;
        Hashtable recallRecords = AppUtils.instance.getDispatchRecallRecords(this);
        if (recallRecords.size() > 0)
        {
			// Only the first key is taken; a Hashtable's iteration order is unspecified, so
			// records are not shown in any fixed order.
			Iterator<String> iter = recallRecords.keySet().iterator();
				
	        if (iter.hasNext())
	        {
			  String key = iter.next();
			  this.recallRecord = (DispatchRecallRecord)recallRecords.get(key);
	        }
        } 
        // With nothing left the activity finishes; otherwise the acknowledge dialog is shown for
        // the chosen record.
        if (this.recallRecord != null)
        {
        	Log.i(logTag, "processAcknowledge RecordKey:" + this.recallRecord.getRecordKey());			
		    showDialog(1);	        	
        } else {
        	finish();
        }
	}

	@Override
	public final Dialog onCreateDialog(int id) {
		Log.i(logTag, "onCreateDialog id:" + id);
		Dialog dialog = null;
		switch (id) {
		case 1: {
			AlertDialog.Builder ignoreConnectMsgAlert = new AlertDialog.Builder(this);
		    AlertDialog alertDialog = ignoreConnectMsgAlert.create();
		    
		    String currentRecordKey = getIntent().getStringExtra("DISPATCH_RECALL_CURRENT_RECORD");
		    // The wording differs when the recalled record is the one open for editing: that
		    // message names only who recalled it.
		    if (currentRecordKey.equals(this.recallRecord.getRecordKey()))
		    {
			    String message = getString(R.string.dispatch_recall_message_in_edit, this.recallRecord
			    		.getRecallBy());
			    alertDialog.setMessage(message);	    	
		    } else {
			    String message = getString(R.string.dispatch_recall_message, this.recallRecord
			    		.getRecordName(),
			    		this.recallRecord
			    		.getRecallBy());
			    alertDialog.setMessage(message);
		    }

		    // Not cancelable, so the user must press acknowledge to go on.
		    alertDialog.setCancelable(false);
		    alertDialog.setButton(getString(R.string.dispatch_recall_acknowledge),
			    new DialogInterface.OnClickListener() {

	          	    public void onClick(DialogInterface dialog, int which) {
		        	switch (which) {
	        	    	case DialogInterface.BUTTON_POSITIVE:
	        	            FileDbAdapter dbHelper = new FileDbAdapter(DispatchRecallActivity.this);
	        	            dbHelper.openReadOnly();
	        	            try {
	            	            ArrayList<String> paths = new ArrayList<String>();
	            	            // The request has the form
	            	            // filePath::recordKey::Acknowledged::name::mobileKey; "::" in the
	            	            // name becomes "..", so a name like "A::B" stays one field.
	            	            String path = DispatchRecallActivity.this.recallRecord.getFilePath() 
	            	            		+ "::" + DispatchRecallActivity.this.recallRecord.getRecordKey()
	            	              		+ "::" + "Acknowledged" 
	            	            		+ "::" + DispatchRecallActivity.this.recallRecord.getRecordName().
	            	              				replace("::", "..")
	            	              		+ "::" + DispatchRecallActivity.this.recallRecord.getMobileKey();
	            	            Log.i(logTag, "onClick recall path: " + path);
	            	            paths.add(path);
	            	            
	            		        DispatchRecallActivity.this.updateTask = new UpdateDispatchStatusTask();
	            		        AppUtils.setBusy(DispatchRecallActivity.this, true);

	            				 DispatchRecallActivity.this.updateTask.setListener(DispatchRecallActivity.this);
	            				String pathArr[] = paths.toArray(new String[paths.size()]);
	            			    // One path is sent; the spinner dialog 2 stays until
	            			    // updateStatusComplete removes it.
	            			    DispatchRecallActivity.this.updateTask.execute(pathArr);        
	            			    DispatchRecallActivity.this.showDialog(2);
	        	            } finally {
	        	            	dbHelper.release();
	        	            }                		
	        	    		break;
	        		}
	          	    }
	        	    });
		    
		    dialog = alertDialog;
		} break;
		case 2:
			this.progressDialog = new ProgressDialog(this);
			this.progressDialog.setIndeterminate(true);
			this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			this.progressDialog.setCancelable(false);
			this.progressDialog.setMessage(getString(R.string.please_wait));

			dialog = this.progressDialog;
			break;
		case 3: {
				String msg = getString(R.string.dispatch_recall_update_failed);
				AlertDialog alertDialog = new AlertDialog.Builder(this).create();
				alertDialog.setMessage(msg);
				alertDialog.setCancelable(false);
				alertDialog.setButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
							    DispatchRecallActivity.this.removeDialog(3);
								// Pressing OK stores the record as ACK_FAILED, drops it and
								// resumes the queue with the next record.
								DispatchRecallActivity.this.recallRecord.setStatus("ACK_FAILED");
								AppUtils.instance.saveDispatchRecallRecord(DispatchRecallActivity.this,
										DispatchRecallActivity.this.recallRecord);
								DispatchRecallActivity.this.recallRecord = null;
								processAcknowledge();
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								DispatchRecallActivity.this.finish();
						}
					}
				});
				dialog = alertDialog;
		}
	    	break;
		}
	    return dialog;
	}
	@Override
	public final void onDestroy() {
		Log.i(logTag, "onDestroy");
		super.onDestroy();	
		if (deletedCount > 0)
		{
			// Sent only when some job was deleted; DispatchCalendarActivity's receiver recounts
			// the month when it arrives.
			Intent broadcastIntent = new Intent ("com.renvorio.doforms.android.services.displayevent");		
			broadcastIntent.putExtra("count",Integer.valueOf(deletedCount));
			this.sendBroadcast(broadcastIntent);	
		}
	}

	@Override
	public final void progressUpdate(int totalCount, int currentProcess) {
		
	}

	@Override
	public final void updateStatusComplete(ArrayList result) {
		Log.i(logTag, "updateStatusComplete");		
		try {
			removeDialog(2);
			if (this.updateTask != null) {
				// Detaching the listener stops later callbacks from reaching this activity.
				this.updateTask.setListener(null);
			}
			if (result == null)	
			{
				Log.e(logTag, "updateStatusComplete finish due to result null");
				finish();
			}
			int count = result.size();
		    for (int i = 0; i < count; i++) {
		    	Log.i(logTag, "updateStatusComplete " + ((String[])result.get(i))[1]);    	
				if (((String[])result.get(i))[1].equals("record_deleted")) {				
	                processAcknowledge(); //will check other message next
		    	} else if (((String[])result.get(i))[1].equals("update_failed")) {
		    		showDialog(3);
		    	} else {
	                processAcknowledge(); //will check other message next
		    	}
		    }
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
