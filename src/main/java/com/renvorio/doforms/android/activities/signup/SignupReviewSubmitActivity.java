package com.renvorio.doforms.android.activities.signup;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.DoFormsBaseActivity;
import com.renvorio.doforms.android.activities.TestAccountActivity;
import com.renvorio.doforms.android.data.SignupProcessModel;
import com.renvorio.doforms.android.listeners.TaskCallback;
import com.renvorio.doforms.android.tasks.ServerCallTask;
import com.renvorio.doforms.android.utilities.AppUtils;

import java.util.ArrayList;

/**
 * Last sign-up step: shows what was entered, then creates the account (ServerCallTask mode 0,
 * MOBILEADD on /customer/customerService) and signs the device in with it (TestAccountActivity).
 * The values come as extras (firstname, lastname, emailaddress, password, countryIndex,
 * state/province, primaryuse, websitename, phonenumber, pin, subscribecheck) or as a
 * SignupProcessModel under its CLASSNAME. The result carries action "next_back" once signed in, or
 * "action_back" for Back.
 */
public class SignupReviewSubmitActivity extends DoFormsBaseActivity implements TaskCallback {

	private static final String TAG = "SignupReviewSubmitActivity";
	private static final int TEST_ACCOUNT_ACTIVITY = 1;

	public String firstName = "";
	public String lastName = "";
	public String emailAddress = "";
	public String password = "";
	public String primaryUse = "";
	public String websiteName = "";
	public String phoneNumber = "";
	public String pin = "";
	public String billingCountry = "";
	public String billingState = "";
	public boolean subscribeCheck = true;
	public SignupProcessModel model;
	public ServerCallTask submitTask;
	public ProgressDialog progressDialog;
	public CheckBox subscribeBox;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signup_review_submit);
		readValues(getIntent());

		setText(R.id.review_name, firstName + " " + lastName);
		setText(R.id.review_email, emailAddress);
		setText(R.id.review_phone, phoneNumber);
		setText(R.id.review_primary_use, primaryUse);
		setText(R.id.review_website, websiteName);
		subscribeBox = (CheckBox) findViewById(R.id.subscribe_check);
		if (subscribeBox != null) {
			subscribeBox.setChecked(subscribeCheck);
		}
		Button submit = (Button) findViewById(R.id.submit_button);
		submit.setOnClickListener(v -> submit());
		Button back = (Button) findViewById(R.id.back_button);
		back.setOnClickListener(v -> {
			Intent result = new Intent();
			result.putExtra("action", "action_back");
			result.putExtra("subscribecheck", isSubscribed());
			setResult(RESULT_OK, result);
			finish();
		});
	}

	private void readValues(Intent intent) {
		Object extra = intent.getSerializableExtra(SignupProcessModel.CLASSNAME);
		if (extra instanceof SignupProcessModel) {
			model = (SignupProcessModel) extra;
			firstName = nonNull(model.getFirstName());
			lastName = nonNull(model.getLastName());
			emailAddress = nonNull(model.getEmail());
			password = nonNull(model.getPassword());
			phoneNumber = nonNull(model.getPhoneNumber());
			pin = nonNull(model.getPIN());
			primaryUse = nonNull(model.getIndustry());
			billingCountry = nonNull(model.getBillingCountry());
			billingState = nonNull(model.getBillingState());
			subscribeCheck = model.isSubscribe();
			return;
		}
		firstName = nonNull(intent.getStringExtra("firstname"));
		lastName = nonNull(intent.getStringExtra("lastname"));
		emailAddress = nonNull(intent.getStringExtra("emailaddress"));
		password = nonNull(intent.getStringExtra("password"));
		primaryUse = nonNull(intent.getStringExtra("primaryuse"));
		websiteName = nonNull(intent.getStringExtra("websitename"));
		phoneNumber = nonNull(intent.getStringExtra("phonenumber"));
		pin = nonNull(intent.getStringExtra("pin"));
		subscribeCheck = intent.getBooleanExtra("subscribecheck", true);
		int countryIndex = intent.getIntExtra("countryIndex", 0);
		int stateIndex = intent.getIntExtra("state/province", 0);
		String[] countries = getResources().getStringArray(R.array.arr_countries_abbr);
		if (countryIndex > 0 && countryIndex < countries.length) {
			billingCountry = countries[countryIndex];
			String[] states = "CA".equals(billingCountry) ? getResources().getStringArray(R.array.arr_ca_provinces_abbr)
					: "US".equals(billingCountry) ? getResources().getStringArray(R.array.arr_us_states_abbr) : null;
			if (states != null && stateIndex > 0 && stateIndex < states.length) {
				billingState = states[stateIndex];
			}
		}
	}

	private static String nonNull(String s) {
		return s == null ? "" : s;
	}

	private void setText(int id, String text) {
		TextView view = (TextView) findViewById(id);
		if (view != null) {
			view.setText(text);
		}
	}

	private boolean isSubscribed() {
		return subscribeBox != null ? subscribeBox.isChecked() : subscribeCheck;
	}

	/** Sends the new account to the data center. */
	public final void submit() {
		if (submitTask != null) {
			return;
		}
		progressDialog = ProgressDialog.show(this, "", getString(R.string.please_wait), true, false);
		if (model != null) {
			model.setSubscribe(isSubscribed());
		}
		submitTask = new ServerCallTask(0);
		submitTask.listener = this;
		submitTask.baseUrl = AppUtils.getDataCenterUrl(this) + "/customer/customerService";
		Object[] params = {firstName, lastName, emailAddress, password, websiteName, primaryUse, phoneNumber, pin,
				String.valueOf(isSubscribed()), "android", getPackageName(), billingCountry, billingState,
				phoneNumber, AppUtils.getDeviceID(this), model};
		submitTask.execute(params);
	}

	@Override
	public final void progressUpdate(int progress, int max) {
		if (progressDialog != null) {
			progressDialog.setMessage(getString(progress == 1 ? R.string.trying_again : R.string.please_wait));
		}
	}

	/** "1" with the new mobile key: sign in with the account; else show why it failed. */
	@Override
	public final void onTestComplete(ArrayList result) {
		submitTask = null;
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		Log.i(TAG, "onTestComplete " + result);
		if (result != null && !result.isEmpty() && "1".equals(result.get(0))) {
			Intent intent = new Intent(this, TestAccountActivity.class);
			intent.putExtra("phonenumber", phoneNumber);
			intent.putExtra("pin", pin);
			intent.putExtra("emailaddress", emailAddress);
			intent.putExtra("password", password);
			intent.putExtra("firstname", firstName);
			intent.putExtra("lastname", lastName);
			intent.putExtra("nickname", "");
			intent.putExtra("primaryuse", primaryUse);
			intent.putExtra("signup", true);
			intent.putExtra("mobileupdate", true);
			startActivityForResult(intent, TEST_ACCOUNT_ACTIVITY);
			return;
		}
		String message = result != null && result.size() > 1 && "0".equals(result.get(0))
				? String.valueOf(result.get(1)) : getString(R.string.update_failed);
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == TEST_ACCOUNT_ACTIVITY && data != null && "next_back".equals(data.getStringExtra("action"))) {
			data.putExtra("subscribecheck", isSubscribed());
			setResult(RESULT_OK, data);
			finish();
		}
	}
}
