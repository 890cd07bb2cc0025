/*
 * Runs the demo-account sign-up flow. It loads the industry list, asks the user to pick a primary
 * use, fetches demo credentials from the data-center service with up to five attempts, then opens
 * TestAccountActivity with them. startDemo decides the next step from the shared fields
 * industries, industry, phoneNumber and pin. onComplete, onPostExecute, onActivityResult and the
 * Next button all call it again after each step changes those fields. When TestAccountActivity
 * returns "next_back", the account name and industry are stored in preferences, which
 * isSavedAccountCurrent later reads.
 */
package com.renvorio.doforms.android.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.adapters.ModeArrayAdapter;
import com.renvorio.doforms.android.data.IndustryModel;
import com.renvorio.doforms.android.tasks.IndustryLoader;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.HttpConnUtil;
import com.renvorio.doforms.android.utilities.MultipartRequest;
import com.renvorio.doforms.android.utilities.StringUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DemoWelcomeActivity extends DoFormsBaseActivity implements IndustryLoader.LoaderListener {

	private static final String LOGTAG = "DemoWelcomeActivity";

	/**
	 * Static, so every instance shares it; onCreate replaces it with the configured data-center
	 * URL plus the same path.
	 */
	public static String serviceUrl = "https://beta.mobile-demo.example/getMobileDemoAccount";
	public String phoneNumber;
	public String pin;
	public String account = "";
	/**
	 * Holds a one-element JSON array string built from the spinner choice, e.g. value x becomes
	 * ["x"]; null while the placeholder is selected.
	 */
	public String industry;
	/**
	 * Empty means the list is not loaded yet; once loaded, index 0 holds the placeholder entry.
	 */
	public List industries = new ArrayList();
	/**
	 * Counts failed credential requests; reset on each Next tap so each tap allows five attempts.
	 */
	public int retryCount = 0;

	public ProgressDialog progressDialog;
	/**
	 * Assigned only inside doInBackground, so it points at a task only once that task has started
	 * running.
	 */
	public GetDemoAccountTask demoAccountTask;
	public AsyncTask industryTask;
	public boolean industrySelectionShown = false;

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent result) {
		if (resultCode == RESULT_OK) {
			// A missing result intent is replaced so the getStringExtra call and the later
			// setResult have an object to use.
			if (result == null)
				result = new Intent();
			final String action = result.getStringExtra("action");
			Log.d(LOGTAG, "action : " + action);

			if ("retry".equals(action)) {
				// Clearing only the credentials keeps the chosen industry, so startDemo skips the
				// selection screen and requests a fresh account.
				pin = null;
				phoneNumber = null;
				startDemo(null);
				return;
			}

			if (!"next_back".equals(action)) {
				return;
			}

			setResult(RESULT_OK, result);
			// Stores the current account name under the LOGTAG key that isSavedAccountCurrent
			// compares. commit writes synchronously before finish.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					Dialog dialog = ProgressDialog.show(DemoWelcomeActivity.this, "", getString(R.string.please_wait));
					getSharedPreferences(LOGTAG, MODE_PRIVATE)
							.edit()
							.putString(LOGTAG, AppUtils.getAccountName(DemoWelcomeActivity.this))
							.putString("primaryuse", industry).commit();
					dialog.dismiss();
					DemoWelcomeActivity.this.finish();
				}
			});
		}
	}

	@Override
	public final void onBackPressed() {

		if (industrySelectionShown) {
			// Leaving the selection screen clears the choice, so the next startDemo shows the
			// spinner again.
			industrySelectionShown = false;
			industry = null;
			findViewById(R.id.demo_instruction).setVisibility(View.VISIBLE);
			findViewById(R.id.industry_selection).setVisibility(View.GONE);

			Button next = (Button) findViewById(R.id.next);
			next.setText(R.string.cancel);
		} else {
			setResult(RESULT_OK, new Intent());
			finish();
		}
	}

	@Override
	public final void onComplete(List data) {

		if (data != null && !data.isEmpty()) {
			// The placeholder at index 0 makes spinner position 0 mean no choice in
			// onItemSelected.
			data.add(0, new IndustryModel("-- Please Select --"));
			industries = data;

			// A dialog exists only if startDemo already ran and was waiting for this list. The
			// load started from onCreate just stores the data.
			if (progressDialog != null)
				startDemo(null);
		}

		// Dismissed even when the list came back empty, so the wait screen does not stay up.
		if (progressDialog != null)
			progressDialog.dismiss();
	}

	@Override
	public final void onException(Exception ex) {
	}

	@Override
	public final void onFail(String error, int errCode, String errMsg) {
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.setActivityContentView(this, R.layout.demo_welcome);

		serviceUrl = AppUtils.getDataCenterUrl(this) + "/getMobileDemoAccount";

		// load the industry list
		industryTask = new IndustryLoader(this).execute();

		View.OnClickListener onClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// One listener serves both buttons: Next acts as Cancel until the selection screen
				// is shown.
				if (v.getId() == R.id.back) {
					onBackPressed();
					return;
				}

				if (industrySelectionShown) {
					if (StringUtils.isNullOrEmpty(industry)) {
						Toast toast = Toast.makeText(DemoWelcomeActivity.this, "", Toast.LENGTH_SHORT);
						toast.show();
						AppUtils.showToastWithView(DemoWelcomeActivity.this, toast, getString(R.string.primary_use_required));
					} else {
						retryCount = 0;
						startDemo(v);
					}
				} else {
					finish();
				}
			}
		};

		Button back = (Button) findViewById(R.id.back);
		back.setText(R.string.back);
		back.setOnClickListener(onClick);

		Button next = (Button) findViewById(R.id.next);
		next.setText(R.string.cancel);
		next.setOnClickListener(onClick);
	}

	/**
	 * The view argument is not read. Each call advances one step: load industries, show the
	 * selection, fetch credentials, or launch the test account.
	 */
	public void startDemo(View view) {

		// Created once and then reused; later calls only show it again.
		if (progressDialog == null)
			progressDialog = ProgressDialog.show(this, "", getString(R.string.please_wait));

		if (industries.isEmpty()) {
			Log.w(LOGTAG, "There is no industry!");
			// Starts a new loader only when none is running, so repeated calls do not stack loads.
			if (industryTask == null || industryTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
				if (!progressDialog.isShowing())
					progressDialog.show();
				industryTask = new IndustryLoader(this).execute();
			}
			return;
		}

		if (StringUtils.isNullOrEmpty(industry)) {

			progressDialog.dismiss();
			findViewById(R.id.demo_instruction).setVisibility(View.GONE);
			findViewById(R.id.industry_selection).setVisibility(View.VISIBLE);
			industrySelectionShown = true;
			Spinner spinner = (Spinner) findViewById(R.id.reg_form_primary_use_spinner);

			spinner.setAdapter(new ModeArrayAdapter(DemoWelcomeActivity.this, industries));
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
					if (pos == 0)
						industry = null;
					else {
						IndustryModel selection = (IndustryModel) parent.getItemAtPosition(pos);
						JSONArray jsonArray = new JSONArray();
						jsonArray.put(selection.getValue());
						industry = jsonArray.toString();
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

			Button next = (Button) findViewById(R.id.next);
			next.setText(R.string.next);
		} else if (phoneNumber == null || pin == null) {

			Log.w(LOGTAG, "There is no mobile number or pin!");
			// During onPostExecute the current task's status is still RUNNING. A call from there
			// therefore starts no new task.
			if (demoAccountTask == null || demoAccountTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
				if (!progressDialog.isShowing())
					progressDialog.show();
				new GetDemoAccountTask().execute();
			}
		} else {
			Intent intent = new Intent(DemoWelcomeActivity.this, TestAccountActivity.class);
			intent.putExtra("phonenumber", phoneNumber);
			intent.putExtra("pin", pin);
			intent.putExtra("account", account);
			intent.putExtra("nickname", "");
			intent.putExtra("primaryuse", industry);
			intent.putExtra("mobileupdate", true);
			intent.putExtra("DemoWelcomeActivity", true);
			// Request code 1; the outcome returns through onActivityResult.
			startActivityForResult(intent, 1);
		}
	}

	/**
	 * Returns true only when the account name stored at the end of the flow equals the current
	 * account name.
	 */
	public static boolean isSavedAccountCurrent(Context context) {

		String currentAccount = AppUtils.getAccountName(context);

		String savedAccount = context.getSharedPreferences(LOGTAG, Context.MODE_PRIVATE).getString(LOGTAG, "");
		boolean isCurrent = savedAccount.equals(currentAccount);
		Log.d(LOGTAG, String.format("%1$s == %2$s : %3$s", currentAccount, savedAccount, isCurrent));
		return isCurrent;
	}

	public class GetDemoAccountTask extends AsyncTask<Void, Void, String> {

		private GetDemoAccountTask() {
		}

		@Override
		public void onPreExecute() {
			// From here on the credentials are null until a response sets them. After the fifth
			// failure, startDemo therefore does not go on to TestAccountActivity.
			pin = null;
			phoneNumber = null;
		};

		private static final String KEY_NUMBER = "MobileNumber";
		private static final String KEY_PIN = "Pin";
		private static final String KEY_ACCOUNT = "Account";
		private static final int TIMEOUT = 6000;

		@Override
		public String doInBackground(Void... args) {
			demoAccountTask = this;

			// Setting retryCount to 5 makes onPostExecute stop retrying and call startDemo, which
			// then shows the selection screen.
			if (StringUtils.isNullOrEmpty(industry)) {
				Log.d(LOGTAG, "We can't reach here!!!!");
				retryCount = 5;
				return null;
			}

			try {
				JSONArray jsonArray = new JSONArray(industry);
				// Sends the first array element URL-encoded, e.g. ["a b"] becomes ?Industry=a+b.
				String url = serviceUrl + "?Industry=" + URLEncoder.encode(jsonArray.getString(0));
				Log.d(LOGTAG, "url = " + url);
				MultipartRequest request = new MultipartRequest(url, HttpConnUtil.METHOD.GET);
				request.execute();
				// A non-200 response or an exception yields null, which onPostExecute counts as a
				// failed attempt.
				if (request.responseCode == 200)
					return request.getResponseText();
			}
			catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		public void onPostExecute(String result) {
			android.device.StringHelpers.logInfo("DemoAccount : ", result, LOGTAG);

			if (result == null) {
				retryCount++;
				StringBuilder builder = new StringBuilder("Retry to get demo account...");
				android.device.StringHelpers.logDebugAppendedValueFirst(retryCount, LOGTAG, builder);
				// Failures one through four each start a new task. The fifth dismisses the dialog,
				// and startDemo then starts nothing, because this task still counts as running.
				if (retryCount < 5) {
					new GetDemoAccountTask().execute();
				} else {
					progressDialog.dismiss();
					startDemo(null);
				}
				return;
			}

			progressDialog.dismiss();

			try {
				// Fields are read in order. If a key is missing, the later fields stay null, and
				// startDemo is not called.
				JSONObject json = new JSONObject(result);
				account = json.getString(KEY_ACCOUNT);
				pin = json.getString(KEY_PIN);
				phoneNumber = json.getString(KEY_NUMBER);
				startDemo(null);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
