/*
 * Sends dispatch status updates to the data center's updateDispatchStatus endpoint and keeps
 * failed ones queued in the local dispatch_status table. sendDispatchStatus may store the new
 * record, then reads every queued row in _id order and passes each to sendStatus. After the loop
 * it deletes the rows that were sent, along with their file entries. sendStatus builds a
 * query-string URL for either an action/field update or a plain status update, classifies the
 * response code and appends a String[] triple to the shared results list. A reply body other than
 * "Successful" goes to handleRecallError, which on error code 988 stores a recall description in
 * shared preferences.
 */
package com.renvorio.doforms.android.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.device.DeviceStringUtils;
import android.location.Location;
import android.util.Log;

import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;
import org.json.JSONStringer;
import org.raltalor.collect.android.database.FileDbAdapter;

/**
 * 
 * Title: Send Dispatch Status<br>
 * Description: Send Dispatch Status, to send NOT successful dispatch action <br>
 * 
 */

public final class DispatchStatusSender {
	/**
	 * Assigned once in the static block at the end; the synchronized methods lock on the instance
	 * they are called on, so callers that share this one run one batch at a time.
	 */
	public static final DispatchStatusSender INSTANCE;

	/**
	 * Set true when a batch starts and false after the batch's finally block has finished.
	 */
	public static boolean sending = false;
	
	/**
	 * Holds String[] triples of {argValue or path, result code, message}; sendDispatchStatus
	 * replaces it with a new list, so a later batch does not change a list that was returned
	 * earlier.
	 */
	public ArrayList results = new ArrayList();

	/**
	 * Deletes the queued status row and the file entry linked to fileId; any failure is swallowed,
	 * and the adapter is closed in finally.
	 */
	public final synchronized void removeDispatchStatus(Context context, long fileId) {
		FileDbAdapter fda = new FileDbAdapter(context);
		try {
			fda.open();
			// delete the dispatch status from table
			fda.deleteDispatchStatusDataByFileId(fileId);
			fda.deleteFile(fileId);
		} catch (Exception e) { 
		}finally {
			fda.close2();
		}
	}

	/**
	 * once the reply received from server, we checked the recall
	 * 
	 * when the server replies with error code 988, the recall details are stored
	 * in the recall preferences, keyed by the sms key
	 * 
	 * @param context
	 * @param replyString
	 * @param smskey this is to identify the unprocessed recall 
	 * @param mobileKey
	 */
	public static void handleRecallError(Context context,String replyString,String smskey,String mobileKey) {
		// Read-only access is enough here, because the only writes go to shared preferences.
		FileDbAdapter fda = new FileDbAdapter(context);
		fda.openReadOnly();

		Cursor fileCursor = null;
		try {
			// A reply that is not valid JSON throws here and is only printed, so nothing is stored
			// for it.
			JSONObject resp = new JSONObject(replyString);

			if(resp.has("errorcode")){
				if("988".equals(resp.getString("errorcode"))){
					//need to recall
					fileCursor = fda.queryFilesBySmsKey(smskey);

					// Reads the cursor's current row; when no file matches the sms key, no recall
					// is stored and no message is shown.
					if (fileCursor.getCount() > 0) {
						String recalledBy = resp.getString("recalledby");

						String action = "RECALL";

						JSONStringer jState = new JSONStringer().object()
								.key("mobileKey").value(mobileKey)
								.key("smskey").value(smskey)
								.key("projectId").value(fileCursor.getString(fileCursor.getColumnIndex("project_id")))
								.key("recordName").value(fileCursor.getString(fileCursor.getColumnIndex("form_name")))
								.key("formId").value(fileCursor.getString(fileCursor.getColumnIndex("form_id")))
								.key("formName").value(fileCursor.getString(fileCursor.getColumnIndex("form_name")))
								.key("recalledBy").value(recalledBy)
								.key("status").value(action)
								.key("keyID").value(fileCursor.getString(fileCursor.getColumnIndex("_id")))
								.key("filePath").value(fileCursor.getString(fileCursor.getColumnIndex("path")));
						jState.endObject();

						// There is one entry per smskey, so a later recall for the same key
						// overwrites the earlier JSON, and commit writes it synchronously.
						SharedPreferences settings = context.getSharedPreferences("DISPATCH_RECALL_PREFS_NAME", Context.MODE_PRIVATE);
						SharedPreferences.Editor edit = settings.edit();
						edit.putString(smskey, jState.toString());
						Log.i("l", "handleError value:"+jState.toString());
						edit.commit();


						// The acknowledgement is shown only after the recall has been saved.
						AppUtils.instance.showAcknowledgeMessage(context);
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();			 
		}finally {
			//must close both cursor and database
			if(fileCursor !=null && !fileCursor.isClosed()){
				fileCursor.close();
			}			 
			fda.release();
		}
	}

	/**
	 * Returns the results triples that sendStatus added during this batch; records that were sent
	 * successfully and have a positive id are removed from the table at the end.
	 */
	public final synchronized ArrayList sendDispatchStatus(Context context, DispatchStatusUtils.DispatchStatusData data) {
		Log.d("l", "sendDispatchStatus START");
		results = new ArrayList();
		sending = true;
		// records that were sent and can be removed from the table
		ArrayList dispatchStatusList = new ArrayList();
		boolean autoSendIfFailed = false;
		FileDbAdapter fda = new FileDbAdapter(context);

		try {
			if(data != null) {
				Log.d("l", "sendDispatchStatus data: " + data);
				// For example, with status "Viewed", sendStatus false and fileId 0 the flag is
				// true, so the record is inserted below and picked up by the table query; if all
				// three are false the record is not stored and is only appended to the list later.
				autoSendIfFailed = data.isSendStatus() || ("Viewed".equals(data.status)) || (data.fileId > 0);
				// Only records with no fileId are inserted, and the generated row id is written
				// back into data.id so the deletion step can find the row.
				if(autoSendIfFailed && (data.fileId <= 0)) {
					try {
						fda.open();
						//store the dispatch status in table for record
						long dispatchstatusID = fda.insertDispatchStatus(data.path, data.action, 
								data.recordKey, data.status, data.fieldName, data.mobileUnitKey, data.sendStatus, data.customStatus, data.formName, data.argValue);
						data.id = dispatchstatusID;
					} catch(Exception e) {
						e.printStackTrace();
					} finally {
						fda.close2();
					}				
				}
			} else {
				Log.d("l", "sendDispatchStatus data: NULL");
			}

			ArrayList statusDataList = new ArrayList();
			Cursor dispatchStatusDataCursor = null;
			try {
				fda.openReadOnly();
				//Get all Dispatch Status Data from DISPATCH_STATUS table
				dispatchStatusDataCursor = fda.baseAdapter.queryDb(true, "dispatch_status", null, null, null, null, "_id ASC", null);

				if (dispatchStatusDataCursor != null){
					dispatchStatusDataCursor.moveToFirst();
				}

				if(dispatchStatusDataCursor != null && dispatchStatusDataCursor.getCount() > 0) {

					while (!dispatchStatusDataCursor.isAfterLast() ) {

						DispatchStatusUtils.DispatchStatusData record = DispatchStatusUtils.DispatchStatusData.fromCursor(dispatchStatusDataCursor);

						statusDataList.add(record);

						dispatchStatusDataCursor.moveToNext();
					}
					dispatchStatusDataCursor.close();
				}

			} catch (Exception e) { 
				e.printStackTrace();
			} finally {
				if(dispatchStatusDataCursor !=null && !dispatchStatusDataCursor.isClosed()){
					dispatchStatusDataCursor.close();
				}
				fda.release();
			}

			Log.d("l", "sendDispatchStatus autoSendIfFailed: " + autoSendIfFailed);
			// A record that was not stored is tried once, after the queued rows.
			if (data != null && !autoSendIfFailed) {
				statusDataList.add(data);
			}

			if (statusDataList.size() > 0) {
				Log.d("l", "sendDispatchStatus Data List Size: " + statusDataList.size());
				// if data exists, send the data and update the status to server
				for (Iterator iterator = statusDataList.iterator(); iterator.hasNext();) {
					DispatchStatusUtils.DispatchStatusData dispatchStatusRecord = (DispatchStatusUtils.DispatchStatusData) iterator.next();

					boolean sendStatusSuccess = sendStatus(context, dispatchStatusRecord);

					// Only stored rows are tracked. Successes are collected for deletion, and a
					// failed row without a file gets a pending record, which gives it a positive
					// fileId so later failures skip this step.
					if(dispatchStatusRecord.id > 0){
						if(sendStatusSuccess){
							dispatchStatusList.add(dispatchStatusRecord);
						} else if(dispatchStatusRecord.fileId <= 0){
							recordPendingSendStatus(fda, dispatchStatusRecord);
						}
					}
				}
			}

		} catch (Exception e) {
			Log.e("l", "sendDispatchStatus Exception: " + e.getMessage());
			e.printStackTrace();
		} catch (Error e) {
			Log.e("l", "sendDispatchStatus Error: " + e.getMessage());
			e.printStackTrace();
		} finally {
			try {
				// Deletion runs in finally, so rows sent before an exception are still removed.
				if(dispatchStatusList.size() > 0){
					fda.open();
					Iterator iterator = dispatchStatusList.iterator(); 
					while (iterator.hasNext()) {
						DispatchStatusUtils.DispatchStatusData dispatchStatusRecord = (DispatchStatusUtils.DispatchStatusData) iterator.next();
						fda.deleteDispatchStatusData(dispatchStatusRecord.id);
						fda.deleteFile(dispatchStatusRecord.fileId);
					}

					fda.close2();				
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Reset only after the deletions, so the flag covers the whole batch.
		sending = false;
		Log.i("l", "sendDispatchStatus END");
		return results;
	}

	/**
	 * Creates a "pending_send_status" file entry for the record and stores its id as the row's
	 * fileId; if the returned id is not positive, the row stays unlinked and the next failure
	 * tries again. Opens and closes the caller's adapter itself.
	 */
	public static void recordPendingSendStatus(final FileDbAdapter fda, DispatchStatusUtils.DispatchStatusData data) {
		try {
			fda.open();
			
			long pendingFileId = fda.createPendingRecord(data.path, data.formKey, data.formName, "pending_send_status");
			if(pendingFileId > 0){
				fda.updateDispatchStatusFileId(data.id, pendingFileId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			fda.close2();
		}
	}
	
	/**
	 * Returns true for response codes 200 and 901. Any other code returns false, and a code
	 * outside 200, 404, 500, 401 and 901 adds no results entry.
	 */
	public final boolean sendStatus(Context context, DispatchStatusUtils.DispatchStatusData record)
	{
		Log.d("l", "sendStatus START");
		boolean sendSuccess = false;
		try{
			//get the server Url to send the dispatch status
			String recordId = record.recordKey;
			String status =record.status;
			String customStatus =record.argValue;
			String mobileKey = record.mobileUnitKey; 
			String action = record.action;  		 
			String actionField = record.fieldName;

			// When offline, no request is made, "update_failed" is recorded against the record
			// path, and false is returned.
			if(AppUtils.isNetworkAvailable(context)){
				String baseServerURLString = AppUtils.getDataCenterUrl(context)+"/updateDispatchStatus";


				boolean hasActionField = record.isCustomStatus();
				boolean sendStatus = record.isSendStatus();
				String customServerStatus = record.customStatus;

				Location locationRecord = AppUtils.instance.getLastLocation();

				// Action updates send action, id and field, while plain updates send id and
				// status; both send mobileKey and the location suffix.
				if(sendStatus){
					// id, field and customStatus are encoded with URLEncoder.encode, while action
					// and mobileKey are appended as they are.
					String requestString = baseServerURLString
							+ "?action="+action
							+ "&id=" + URLEncoder.encode(recordId)
							+ "&field=" + URLEncoder.encode(actionField)
							+ "&mobileKey="+mobileKey;
					// customStatus is added only for custom-status records whose value is not
					// blank.
					if(hasActionField && customServerStatus != null && !customServerStatus.trim().equals("")){
						requestString = requestString + "&customStatus="+URLEncoder.encode(customServerStatus);
					}

					requestString = requestString+AppUtils.getLocationString(locationRecord);

					Log.i("l", "sendStatus:"+requestString);

					MultipartRequest request = new MultipartRequest(requestString);
					request.execute();

					int responseCode = request.responseCode;
					Log.i("l", "sendStatus:Response code:"+responseCode);

					// A 200 counts as sent even when the body is empty or is a recall error, so
					// the row is still deleted; an empty body adds no results entry.
					if(responseCode == 200){
						if(!StringUtils.isNullOrEmpty(request.getResponseText())){

							String responseBody = request.getResponseText();

							Log.i("l", "sendStatus: responseBody:"+responseBody);

							if(responseBody.equals("Successful")){
								results.add(new String[]{customStatus, "Successful", ""});
							} else {
								handleRecallError(context, responseBody, recordId, mobileKey);
							}
						}
						sendSuccess = true;
					} else if(responseCode == 404){
						// This is caught by the generic catch below, so a 404 is reported as "no
						// Internet connection".
						throw new Exception("Server being temporarily unavailable");
					} else if(responseCode == 500 || responseCode == 401){
						sendSuccess = false;
						throw new Exception("Update status failed");
					} else if(responseCode ==901){
						//Record has been deleted on server, delete record from client
						sendSuccess = true;
						Log.e("l", "Record has been deleted in server");
						results.add(new String[]{customStatus, "record_deleted", "Server: Record has been deleted in server"});
					}
				} else {
					// Plain status form: the status text replaces action and field.
					String requestString = baseServerURLString
							+ "?id=" + URLEncoder.encode(recordId)
							+ "&status=" + URLEncoder.encode(status)
							+ "&mobileKey="+mobileKey;

					requestString = requestString+AppUtils.getLocationString(locationRecord);

					Log.i("l", "sendStatus:"+requestString);

					MultipartRequest request = new MultipartRequest(requestString);
					request.execute();

					int responseCode = request.responseCode;

					Log.i("l", "sendStatus:Response code:"+responseCode);

					if(responseCode == 200){
						// Set before the body is checked, with the same outcome as the action
						// form.
						sendSuccess = true;

						if(!StringUtils.isNullOrEmpty(request.getResponseText())){

							String responseBody = request.getResponseText();

							Log.i("l", "sendStatus: responseBody:"+responseBody);

							if(responseBody.equals("Successful")){
								results.add(new String[]{customStatus, "Successful", ""});
							} else {
								handleRecallError(context, responseBody, recordId, mobileKey);
							}
						}
					} else if(responseCode==404){
						throw new Exception("Server being temporarily unavailable");
					} else if(responseCode == 500 || responseCode == 401){
						sendSuccess = false;
						throw new Exception("Update status failed");
					} else if(responseCode ==901){
						//Record has been deleted on server, delete record from client
						sendSuccess = true;
						Log.e("l", "Record has been deleted in server");
						results.add(new String[]{customStatus, "record_deleted", "Server: Record has been deleted in server"});
					}
				}
			} else {
				results.add(new String[]{record.path, "update_failed", "no Internet connection"});
			}
		} catch(SocketTimeoutException e){
			e.printStackTrace();
			results.add(new String[]{record.path, "update_failed", "Server being temporarily unavailable"});
			sendSuccess = false;
		} catch (Exception e) {
			e.printStackTrace();
			// Any other failure, including the exceptions thrown above for 404, 500 and 401, is
			// recorded against the record path with this message.
			results.add(new String[]{record.path, "update_failed", "no Internet connection"});
			sendSuccess = false;	
		}		
		
		DeviceStringUtils.logInfoBoolean("sendStatus END: ", "l", sendSuccess);
		return sendSuccess;
	}

	static {
		DispatchStatusSender instance;

		// Runs once, when the class is loaded.
		instance = new DispatchStatusSender();
		INSTANCE = instance;
	}
}
