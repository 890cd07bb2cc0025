/*
 * Fetches server notices for the stored mobile account and shows them in a non-cancelable list
 * dialog, then returns to the caller with action "next_back". onCreate reads the stored phone
 * number and PIN, starts a ServerNoticeTask against the data-center "/mobilenoticelist" URL and
 * shows a progress dialog. The task reports back through onNoticeResult, which stores the result
 * list and then either opens the notice dialog or finishes. The task survives configuration
 * changes as the non-configuration instance and the results survive in the saved bundle, while
 * onResume reattaches the listener and picks the dialog to show from the task's status.
 */
package com.renvorio.doforms.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.tasks.ServerNoticeTask;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.KeyStoreCrypto;
import org.raltalor.collect.android.database.FileDbAdapter;

import com.renvorio.doforms.android.listeners.NoticeCallback;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceNoticeUpdateActivity extends Activity implements
		NoticeCallback {

	private static final int PROGRESS_DIALOG = 1;
	private static final int ALERT_DIALOG = 2;

	public ServerNoticeTask noticeTask;
	public ProgressDialog progressDialog;
	public AlertDialog alertDialog;

	/**
	 * Element 0 is the status, where "1" means success, and element 1 is the notices as a JSON
	 * object string; onNoticeResult and the ALERT_DIALOG case both read this layout.
	 */
	public ArrayList results = null;
	@SuppressWarnings("unchecked")
	@Override
	public final void onNoticeResult(ArrayList result) {
		dismissDialog(PROGRESS_DIALOG);
		String[] serviceNotice = null;
		// Stored before any dialog is shown, because onCreateDialog(ALERT_DIALOG) builds its list
		// from this field, not from the argument.
		results = result;

		if (result.get(0).equals("1")) {
			JSONObject serviceNoticeObj = null;
			JSONArray serviceNoticeArr = null;
			try {
				serviceNoticeObj = new JSONObject((String) result.get(1));
				// Each value of the object becomes one string, in the order of names(); for
				// example {"a":"Maintenance tonight","b":"New forms"} gives two entries. Here the
				// array only proves the payload parses, since the dialog parses results again.
				serviceNoticeArr = serviceNoticeObj.toJSONArray(serviceNoticeObj
						.names());
				serviceNotice = new String[serviceNoticeArr.length()];
				for (int i = 0; i < serviceNoticeArr.length(); i++)
					serviceNotice[i] = serviceNoticeArr.getString(i);
			} catch (Exception e) {
				// Any parse failure lands here, so the branch below finishes instead of showing a
				// broken dialog.
				serviceNoticeObj = null;
			}
			
			if (serviceNoticeObj != null)
				showDialog(ALERT_DIALOG);
			else {// no notice, return to the caller
				Intent resultData = new Intent();
				resultData.putExtra("action", "next_back");
				setResult(RESULT_OK, resultData);
				finish();
			}
		} else { // if not successful
			// return to the caller
			Intent resultData = new Intent();
			resultData.putExtra("action", "next_back");
			setResult(RESULT_OK, resultData);
			finish();
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.start_up_layout);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.main_menu_title);
		TextView header = (TextView) findViewById(R.id.title_text);
		String myString = getString(R.string.app_name)
				+ " > "
				+ getString(R.string.server_notice);
		header.setText(myString);

		// Non-null only after a configuration change, when onRetainNonConfigurationInstance handed
		// over the running task; reusing it avoids sending a second request.
		noticeTask = (ServerNoticeTask) getLastNonConfigurationInstance();

		if (noticeTask == null) { // if not resumed from configuration change
			FileDbAdapter databaseAdapter = new FileDbAdapter(this);
			databaseAdapter.openReadOnly();
			Cursor c = null;
			try{
			c = databaseAdapter.fetchMobiles();
			// With no stored mobile row no task starts, noticeTask stays null, and onResume takes
			// its alert branch, which yields no dialog while results is null.
			if (c.getCount() > 0) {
				this.startManagingCursor(c);
				String phoneNumber = c.getString(c
						.getColumnIndex("phonenumber"));
				String pin = c.getString(c
						.getColumnIndex("pin"));
				// Phone number first, then PIN. Both stored values pass through
				// KeyStoreCrypto.instance.decrypt before being sent.
				String[] params = { KeyStoreCrypto.instance.decrypt(phoneNumber),
						KeyStoreCrypto.instance.decrypt(pin) };

				// start task to get server notice
				String urlString = AppUtils.getDataCenterUrl(this)
						+ "/mobilenoticelist";

				noticeTask = new ServerNoticeTask();
				noticeTask.serverUrl = urlString;
				noticeTask.context = this;
				// The listener is set before execute so the result reaches this activity.
				noticeTask.setListener(this);
				showDialog(PROGRESS_DIALOG);
				noticeTask.execute(params);
			}
			}finally{
				// The cursor is closed as soon as both values are read, so the task never depends
				// on it; the nested finally releases the adapter even if closing throws.
				try {
					if (c != null) {
						this.stopManagingCursor(c);
						c.close();
					}
				} finally {
					databaseAdapter.release();
				}
			}
		}

		if (savedInstanceState != null) {
			// With a retained finished task, onResume rebuilds the notice dialog from these
			// restored results.
			results = savedInstanceState.getStringArrayList("key result");
		}
	}

	@Override
	public final Dialog onCreateDialog(int id) {
		Log.i("ServiceNoticeUpdateActivity", "onCreateDialog");
		String[] noticeList = null;
		JSONObject serviceNoticeObj = null;
		JSONArray serviceNoticeArr = null;
		switch (id) {
		case PROGRESS_DIALOG:
			progressDialog = new ProgressDialog(this);
			// Stops the task and detaches the listener so a late result cannot reach
			// onNoticeResult on a finishing activity.
			DialogInterface.OnClickListener loadingButtonListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					noticeTask.cancel(true);
					noticeTask.setListener(null);
					// back to previous activity
					Intent resultData = new Intent();
					resultData.putExtra("action", "next_back");
					setResult(RESULT_OK, resultData);
					finish();
				}
			};
			progressDialog.setTitle(getString(R.string.server_notice));
			progressDialog.setMessage(getString(R.string.please_wait));
			progressDialog.setIndeterminate(true);
			// The back key cannot dismiss it, so the Cancel button is the only way out while
			// loading.
			progressDialog.setCancelable(false);
			progressDialog.setButton(getString(R.string.cancel),
					loadingButtonListener);
			return progressDialog;
		case ALERT_DIALOG:
			if (results == null)
				return null;
			// Needs both the success flag and a nonempty payload; otherwise control falls through
			// to default and returns null, so no dialog appears.
			if (results.get(0).equals("1") && !results.get(1).equals("")) {
				try {
					serviceNoticeObj = new JSONObject((String) results.get(1));
					serviceNoticeArr = serviceNoticeObj.toJSONArray(serviceNoticeObj
							.names());
					noticeList = new String[serviceNoticeArr.length()];
					for (int i = 0; i < serviceNoticeArr.length(); i++)
						noticeList[i] = serviceNoticeArr.getString(i);
				} catch (Exception e) {
					serviceNoticeObj = null;
				}
				if (serviceNoticeObj == null)
					return null;
				

				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					    android.R.layout.simple_list_item_1, noticeList);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setAdapter(adapter, null);
				builder.setItems(noticeList, null);
				
				alertDialog = builder.create();
				alertDialog.setTitle(R.string.server_notice);
				alertDialog.setCancelable(false);
				DialogInterface.OnClickListener okButton;
				okButton = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// back to previous activity
						Intent resultData = new Intent();
						resultData.putExtra("action", "next_back");
						setResult(RESULT_OK, resultData);
						finish();

					}
				};
				alertDialog.setButton(getString(R.string.ok), okButton);
			
				return alertDialog;
				
			}
		default:
			break;
		}
		return null;
	}

	@Override
	public final void onDestroy() {
		// Keeps the task from calling back into a destroyed instance; onResume sets the listener
		// on the new one.
		if (noticeTask != null)
			noticeTask.setListener(null);
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public final void onPause() {
		Log.i("ServiceNoticeUpdateActivity", "onPause");
		// Open dialogs are closed while paused; onResume shows the right one again.
		if (progressDialog!=null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		if (alertDialog!=null && alertDialog.isShowing()) {
			alertDialog.dismiss();
		}
		super.onPause();

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public final void onResume() {
		Log.i("ServiceNoticeUpdateActivity", "onResume");
		if (noticeTask != null) {
			noticeTask.setListener(this);
			AsyncTask.Status taskStatus = noticeTask.getStatus();
			// A finished task has already delivered its result, so the progress dialog is swapped
			// for the notice list built from results.
			if (taskStatus == AsyncTask.Status.FINISHED ) {
				dismissDialog(PROGRESS_DIALOG);
				showDialog(ALERT_DIALOG);
			} else {
				Log.i("ServiceNoticeUpdateActivity", "show progress");
				showDialog(PROGRESS_DIALOG);
			}
		} else {
			Log.i("ServiceNoticeUpdateActivity", "show alert 2");
			showDialog(ALERT_DIALOG);
		}
		super.onResume();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.app.Activity#onRestoreInstanceState(android.os.Bundle)
	 */
	@Override
	public final void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.app.Activity#onRetainNonConfigurationInstance()
	 */
	@Override
	public final Object onRetainNonConfigurationInstance() {
		// Hands the task to the next instance across a configuration change; onDestroy clears its
		// listener and onResume sets it again.
		return noticeTask;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Uses the same key that onCreate reads; results may still be null if no answer has
		// arrived.
		outState.putStringArrayList("key result", results);
	}

}
