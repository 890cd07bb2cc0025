/*
 * Lets a user sign in to a Geotab account. The login button reads the user name, password and
 * database from the form, adds the device's mobile key, and runs ConnectToGeoTabTask, which posts
 * them as JSON to the data center's /geotab/auth path. On HTTP 200 the response text is saved as
 * the session and the password is stored, and onPostExecute then finishes with RESULT_OK. Any
 * other outcome becomes an error string shown as a toast while the form stays open, and Cancel
 * finishes with RESULT_CANCELED. A non-cancelable processing dialog covers the request and is
 * dismissed at the end of doInBackground.
 */
package com.renvorio.doforms.android.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.HttpConnUtil;
import com.renvorio.doforms.android.utilities.MultipartRequest;
import com.renvorio.doforms.android.utilities.StringUtils;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public class GeotabAuthActivity extends Activity
{
	public static final String TAG = "GeotabAuthActivity";
	/**
	 * Result the Cancel button returns; a successful login returns RESULT_OK instead.
	 */
	public static final int defaultResult = RESULT_CANCELED;

	// Associated layout objects
	public Button loginButton;
	public Button cancelButton;

	// Geotab info
	public String userName;
	public String password;
	public String database;
	/**
	 * Set from AppUtils.getMobileKey on each login click and sent as account.code in the request
	 * body.
	 */
	public String authCode;

	/**
	 * Replaced on each login attempt and dismissed either by the task when it ends or by a long
	 * press on its progress bar.
	 */
	public Dialog processingDialog;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.setActivityContentView(this, R.layout.activity_login_geotab);

		cancelButton = (Button) findViewById(R.id.cancel_button);
		loginButton = (Button) findViewById(R.id.geotab_login_button);

		cancelButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				GeotabAuthActivity.this.setResult(defaultResult, null);
				finish();
			}
		});

		loginButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				userName = ((EditText) findViewById(R.id.geotab_user_name)).getText().toString();
				password = ((EditText) findViewById(R.id.geotab_password)).getText().toString();
				database = ((EditText) findViewById(R.id.geotab_database)).getText().toString();
				// All four fields are set here on the UI thread, and doInBackground later reads
				// them from its worker thread, so they must be set before execute. Only the user
				// name and password are checked for emptiness; the database may be blank.
				authCode = AppUtils.getMobileKey(getApplicationContext());

				if(StringUtils.isNullOrEmpty(userName))
				{
					((EditText) findViewById(R.id.geotab_user_name)).requestFocus();
					AppUtils.showCustomToast(
						GeotabAuthActivity.this,
						getString(R.string.geotab_required_error_msg, getString(R.string.geotab_user_name)),
						Gravity.CENTER,
						Toast.LENGTH_SHORT
					);
					return;
				}

				else if(StringUtils.isNullOrEmpty(password))
				{
					((EditText) findViewById(R.id.geotab_password)).requestFocus();
					AppUtils.showCustomToast(
							GeotabAuthActivity.this,
							getString(R.string.geotab_required_error_msg, getString(R.string.geotab_password)),
							Gravity.CENTER,
							Toast.LENGTH_SHORT
					);
					return;
				}
				else
				{
					// The dialog goes up before execute, so it is already showing when
					// doInBackground later tests and dismisses it.
					ConnectToGeoTabTask geotabTask = new ConnectToGeoTabTask();
					showProcessingDialog();
					geotabTask.execute();
				}
			}

		});
	}

	public class ConnectToGeoTabTask extends AsyncTask<Object, Void, Object>
	{
		ConnectToGeoTabTask() {}

		@Override
		public Object doInBackground(Object... params)
		{
			Log.d(TAG, "ConnectToGeoTabTask: doInBackground");

			String errMsg = "";
			String baseUrl = AppUtils.getDataCenterUrl(GeotabAuthActivity.this) + "/geotab/auth";

			try {
				JSONObject jsonData = new JSONObject();
				jsonData.put("userName", userName);
				jsonData.put("password", password);
				jsonData.put("database", database);

				JSONObject accountObj = new JSONObject();
				accountObj.put("code", authCode);
				jsonData.put("account", accountObj);

				MultipartRequest request = new MultipartRequest(baseUrl, HttpConnUtil.METHOD.POST, 0);
				request.writeRawBody(jsonData.toString());
				request.execute();
				int responseCode = request.responseCode;
				Log.d(TAG, "loginGeotab - responseCode : " + responseCode);
				Log.d(TAG, "loginGeotab - response : ".concat(request.getResponseText()));

				// Only status 200 counts as success: the whole response text is stored as the
				// session and the typed password is saved alongside it.
				if (responseCode == HttpURLConnection.HTTP_OK) {
					StringUtils.saveSession(GeotabAuthActivity.this, request.getResponseText());
					StringUtils.savePassword(GeotabAuthActivity.this, password);
				}
				else
				{
					// A non-200 body is parsed as JSON for a message field. A body that is not
					// JSON throws, and the general catch below turns that into the generic server
					// error text, as happens with a missing or empty message.
					JSONObject jsonResp = new JSONObject(request.getResponseText());
					if (jsonResp.has("message")) {
						errMsg = jsonResp.getString("message");
					}
					if (StringUtils.isNullOrEmpty(errMsg)) {
						errMsg = getString(R.string.geotab_server_error_msg);
					}
				}
			}

			catch (IOException ioe)
			{
				ioe.printStackTrace();
				errMsg = getString(R.string.geotab_server_error_msg);
			}

			catch (Exception e) {
				e.printStackTrace();
				errMsg = getString(R.string.geotab_server_error_msg);
			}

			// Reached on every path, so the dialog does not outlive the request; errMsg is empty
			// here only after a 200 response.
			if (processingDialog != null && processingDialog.isShowing())
				processingDialog.dismiss();
			return errMsg;
		}

		@Override
		public void onPostExecute(Object result)
		{
			Log.d(TAG, "ConnectToGeoTabTask: onPostExecute");

			if (result instanceof String)
			{
				String errMsg = (String)result;

				if (!StringUtils.isNullOrEmpty(errMsg))
				{
					// Longer messages get the larger value: a 25-character message passes 10000
					// and a 12-character one 5000. Returning keeps the activity open so the user
					// can try again.
					int toastLength = errMsg.length() > 20 ? 10000 : 5000;
					AppUtils.instance.showToast(GeotabAuthActivity.this, errMsg, toastLength);
					return;
				}
			}

			// Reached only with an empty message, which doInBackground returns only after a 200
			// response.
			setResult(Activity.RESULT_OK, null);
			finish();
		}
	}

	private void showProcessingDialog(){

		processingDialog = new Dialog(GeotabAuthActivity.this, R.style.FullHeightDialog);
		processingDialog.setContentView(R.layout.processing_dialog);
		processingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		processingDialog.setCancelable(false);
		processingDialog.setOnKeyListener(dialogKeyListener);

		// Long press on the progress bar dismisses the processing dialog
		final ProgressBar progressBar = (ProgressBar) processingDialog.findViewById(R.id.progress_bar);
		// Dismissing the dialog here does not cancel the task, so a later success still closes the
		// activity.
		progressBar.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Log.d(TAG, "onLongClick remove PROCESSING_DIALOG");

				processingDialog.dismiss();
				return true;
			}
		});

		processingDialog.show();
	}

	/**
	 * Blocks search button presses for the processing dialog.
	 */
	public final DialogInterface.OnKeyListener dialogKeyListener = new DialogInterface.OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			// Returning true consumes the key while the non-cancelable dialog is up; every other
			// key returns false and gets default handling.
			if (keyCode == KeyEvent.KEYCODE_SEARCH) {
				return true;
			}
			return false;
		}
	};
}
