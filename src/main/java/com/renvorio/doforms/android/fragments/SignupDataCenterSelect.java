/*
 * Lets the user pick a data center from a spinner or leave it to automatic detection. The two
 * radio buttons keep each other and the spinner's enabled state in step, and the choice lives in
 * mDataCenterUrl and mAutoDetection, which survive recreation through the saved state.
 * getSubmition builds an intent for TestAccountActivity that carries the choice, and in the
 * server-settings flow it also carries phone, PIN and request code 23. onActivityResult then
 * routes by request code (22, 23, 25) to show partner info, re-send a password reset, go back, or
 * finish the signup activity with the returned data.
 */
package com.renvorio.doforms.android.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.TestAccountActivity;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.StringUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.raltalor.collect.android.preferences.ServerPreferences;

public class SignupDataCenterSelect extends SignupAbstractSubmit implements CompoundButton.OnCheckedChangeListener
{
	// Fragment arguments
	private static final String ARG_REQUEST_CODE = "SignupDataCenterSelect.ARG_REQUEST_CODE";
	private static final String ARG_PHONE_NUMBER = "SignupDataCenterSelect.ARG_PHONE_NUMBER";
	private static final String ARG_PIN = "SignupDataCenterSelect.ARG_PIN";
	private static final String ARG_ACTION_FROM = "SignupDataCenterSelect.ARG_ACTION_FROM";
	
	private static final String KEY_DATA_CENTER = "SignupDataCenterSelect.DATA_CENTER";
	private static final String KEY_AUTO_DETECT_DATA_CENTER = "SignupDataCenterSelect.AUTO_DETECT_DATA_CENTER";
	
	private static final String TAG = "SignupDataCenterSelect";
	
	private String mDataCenterUrl = "";
	private boolean mAutoDetection = true;
	private String mActionFrom = null;
	private String mPhoneNumber = "";
	private String mPIN = "";

	private RadioButton mSelectDataCenterButton;
	private RadioButton mAutoDetectDataCenterButton;
	private Spinner mDataCentersSpinner;


	/**
	 * Factory used by the email sign-in page. Because arguments exist, onCreate reads the absent
	 * phone, PIN and action keys as null, replacing the field defaults.
	 */
	public static SignupDataCenterSelect newInstance(int requestCode) {
		SignupDataCenterSelect signupDataCenterSelect = new SignupDataCenterSelect();
		Bundle args = new Bundle();
		args.putInt(ARG_REQUEST_CODE, requestCode);
		signupDataCenterSelect.setArguments(args);
		return signupDataCenterSelect;
	}
	
	public static SignupDataCenterSelect newInstance(
			String phoneNumber, 
			String pin, 
			String actionFrom, 
			int requestCode) {
		SignupDataCenterSelect signupDataCenterSelect = new SignupDataCenterSelect();
		Bundle args = new Bundle();
		args.putString(ARG_PHONE_NUMBER, phoneNumber);
		args.putString(ARG_PIN, pin);	
		args.putString(ARG_ACTION_FROM, actionFrom);		
		args.putInt(ARG_REQUEST_CODE, requestCode);
		signupDataCenterSelect.setArguments(args);
		return signupDataCenterSelect;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			mPhoneNumber = getArguments().getString(ARG_PHONE_NUMBER);
			mPIN = getArguments().getString(ARG_PIN);
			mActionFrom = getArguments().getString(ARG_ACTION_FROM);
			// mRequestCode is inherited; getSubmition overrides it with 23 in the server-settings
			// flow.
			mRequestCode = getArguments().getInt(ARG_REQUEST_CODE);
		}
		
		Log.i(TAG, "onCreate mPhoneNumber: " + mPhoneNumber + " mActionFrom:" + mActionFrom);
		
		// Values saved by onSaveInstanceState replace the defaults here, before onCreateView lets
		// setupLayout apply them to the radio buttons.
		if(null != savedInstanceState ){
			mDataCenterUrl = savedInstanceState.getString(KEY_DATA_CENTER);
			mAutoDetection = savedInstanceState.getBoolean(KEY_AUTO_DETECT_DATA_CENTER);
		}

		Log.i(TAG, "onCreate mAutoDetection: " + mAutoDetection + " mDataCenterUrl:" + mDataCenterUrl);
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup view, Bundle bundle) {
		View page = inflater.inflate( R.layout.signup_data_center_select, view, false);
		setupLayout(page);
		return page;
	}


	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		// Save data center and auto-detection information before leaving
		savedInstanceState.putString(KEY_DATA_CENTER, mDataCenterUrl);
		savedInstanceState.putBoolean(KEY_AUTO_DETECT_DATA_CENTER, mAutoDetection);
				

	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		setSubmitEnabled(true);
		
	}

	
	private void setupLayout(View view) {
		
		mSelectDataCenterButton = (RadioButton) view.findViewById(R.id.select_data_center_button);
		mAutoDetectDataCenterButton = (RadioButton) view.findViewById(R.id.data_center_detect_automatically_button);
		
		mDataCentersSpinner = (Spinner) view.findViewById(R.id.data_center_spinner);
		// The spinner shows getAllDataCenters, but a selection is looked up by the same position
		// in getAllDataCenterUrls, so the two lists must share order and length.
		ArrayAdapter<Object> adapter = new ArrayAdapter<Object>(getContext(), android.R.layout.simple_spinner_item, AppUtils.getAllDataCenters(getContext()).toArray());
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);		
		mDataCentersSpinner.setAdapter(adapter);
		mDataCentersSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View selectedView, int position,
					long id) {
				mDataCenterUrl = (String) AppUtils.getAllDataCenterUrls(getContext()).get(position);					
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				mDataCenterUrl = "";
			}
		});
		

		// Choose right control 
		View cancel = view.findViewById(R.id.cancel);
		View back = view.findViewById(R.id.back);

		// Reached from server settings, the page offers cancel instead of back.
		if (ServerPreferences.class.getName().equals(mActionFrom)) {
			// Coming from server settings 
			if (cancel != null)
				cancel.setVisibility(View.VISIBLE);
			if (back != null)
				back.setVisibility(View.GONE);				

		}
		
		// Listeners are attached before the initial setChecked calls, so any call that changes a
		// button runs onCheckedChanged and keeps mAutoDetection and the spinner consistent with
		// it.
		mSelectDataCenterButton.setOnCheckedChangeListener(this);
		mAutoDetectDataCenterButton.setOnCheckedChangeListener(this);
		
		if (mAutoDetection)
		{
			mSelectDataCenterButton.setChecked(false);
			mDataCentersSpinner.setEnabled(false);
			mAutoDetectDataCenterButton.setChecked(true);
		}
		else
		{
			mSelectDataCenterButton.setChecked(true);
			mDataCentersSpinner.setEnabled(true);
			mAutoDetectDataCenterButton.setChecked(false);
		}
		
	}
	


	@Override
	protected void updateData() {
		// The URL is taken from the spinner position even when automatic detection is chosen; the
		// radio button decides which mode is reported.
		mDataCenterUrl = (String) AppUtils.getAllDataCenterUrls(getContext()).get(mDataCentersSpinner.getSelectedItemPosition());
		mAutoDetection = mAutoDetectDataCenterButton.isChecked();
	}
	
	@Override
	protected Intent getSubmition() {
		Intent intent = null;
		// The server-settings flow also passes phone and PIN and switches to request code 23. Any
		// other flow sends only the two data center extras and keeps the request code from the
		// arguments, such as 22.
		if (ServerPreferences.class.getName().equals(mActionFrom)) {
			// Coming from server settings 
			intent = new Intent(getContext(), TestAccountActivity.class);
			intent.putExtra("dataCenterUrl", mDataCenterUrl);
			intent.putExtra("dataCenterSelection", mAutoDetection);
			intent.putExtra("phonenumber", mPhoneNumber);
			intent.putExtra("pin", mPIN);
			intent.putExtra("mobileupdate", false);

			intent.putExtra("action_from", ServerPreferences.class.getName());
			mRequestCode = 23;

		} else {
			intent = new Intent(processActivity, TestAccountActivity.class);
			intent.putExtra("dataCenterUrl", mDataCenterUrl);
			intent.putExtra("dataCenterSelection", mAutoDetection);
		}
		
		return intent;		
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Each button sets the other to the opposite state, which can run this method again for
		// the other button. For example, tapping auto gives (auto, true), then unchecks select,
		// giving (select, false): the spinner is enabled and mAutoDetection becomes false. The
		// outer call then finishes by disabling the spinner and setting mAutoDetection to true, so
		// the button actually tapped decides the final state.
		if (buttonView.getId() == mSelectDataCenterButton.getId())
		{
			mAutoDetectDataCenterButton.setChecked(!isChecked);
			mDataCentersSpinner.setEnabled(true);
			mAutoDetection = false;
		}
		else if (buttonView.getId() == mAutoDetectDataCenterButton.getId())
		{
			mSelectDataCenterButton.setChecked(!isChecked);
			mDataCentersSpinner.setEnabled(false);
			mAutoDetection = true;
		}
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent dat) {
		super.onActivityResult(requestCode, resultCode, dat);

		// Results arriving while mActionProcessing is unset, or with no data, are ignored.
		if (!mActionProcessing)
			return;	
		
		if (dat == null)
			return;
		if (requestCode == 23) {
			String action = dat.getStringExtra("action");
			//Go back to Server Settings screen on Back button.
			if("next_back".equals(action)){
				String partners = dat.getStringExtra("accountpartner");
				if(partners != null){
					SignupPartnerInfo fragment = new SignupPartnerInfo();
					JSONArray partnerJsonObj;
					try {
						partnerJsonObj = new JSONArray(partners);
						fragment.setStates(partnerJsonObj);
					} catch (JSONException e) {
						e.printStackTrace();						
					}

					//show screen My Account Info
					processActivity.addPage(fragment);
					processActivity.showNext();
					
					return;
				}
				
			}
			
			// Hub and white-label apps always report signup as false; a white-label result intent
			// also gets that flag written into it. Other apps take the flag from the result.
			if(AppUtils.getInstance().isHubTruckApp(processActivity)){
				bSignup = false;
			} else if (AppUtils.getInstance().isWhiteLabel(processActivity)){
				bSignup = false;
				dat.putExtra("signup", bSignup);
			} else {
				bSignup = dat.getBooleanExtra("signup", false);
			}

			// When showMyInfo returns true the activity stays open; otherwise the result data goes
			// back to the caller and the activity finishes.
			if (showMyInfo()) {
				return;
			}


			// Result to previous screen
			processActivity.setResult(Activity.RESULT_OK, dat);
			processActivity.finish();

		} else if (requestCode == 22){
			// Flag "14" re-sends the reset for the email that the email sign-in page stored in the
			// model; flag "20" returns to the previous page.
			if(dat.getBooleanExtra("14", false)){
				// send the forgot password request
				openForgotPassword(processActivity.getSignupModel().getEmail());
				return;

			} else if(dat.getBooleanExtra("20", false)){
				// Go back
				onBack(null);
				return;
			}



			bSignup = dat.getBooleanExtra("signup", false);

			if (showMyInfo()) {
				return;
			} 


			// Result to previous screen
			processActivity.setResult(Activity.RESULT_OK, dat);
			processActivity.finish();

		}else if (requestCode == 25 && dat != null){
			String action = dat.getStringExtra("action");
			//Signup successfully then return to previous screens
			if("next_back".equals(action)){
				dat.putExtra("signup", bSignup);
				processActivity.setResult(Activity.RESULT_OK, dat);
				processActivity.finish();
			}
		}

	}
	
	/**
	 * Same reset request as on the email sign-in page, using this page's TAG for logging. Only 960
	 * is matched as email-not-found, so other statuses such as 906 show the unknown-error message.
	 */
	private void openForgotPassword(final String email){
		if(!validateConnection())return;

		if (StringUtils.validEmail(email) == false)
			return;

		AsyncTask<Void, Void, Integer> openForgotPassword = new AsyncTask<Void, Void, Integer>() {
			ProgressDialog waiting;

			@Override
			protected void onPreExecute() {
				waiting = ProgressDialog.show(processActivity, "", getString(R.string.please_wait));
			}

			@Override
			protected Integer doInBackground(Void... params) {
				// The response from server
				Integer respCode = null;

				// Reset password url
				String openAccountURL = AppUtils.getDataCenterUrl(mApp)
						+ "/user/resetpassword?isMobile=true";

				openAccountURL += "&forgot_password_email=" + Uri.encode(email);
				try {					
					Log.d(TAG, "openForgotPassword - Url: " + openAccountURL);
					URL urlObject = new URL(openAccountURL);
					HttpURLConnection conn = (HttpURLConnection) urlObject.openConnection();
					conn.setRequestMethod("POST");
					conn.setRequestProperty("Content-Length", "0");
					conn.connect();

					// Read server response
					respCode = conn.getResponseCode();
					Log.d(TAG, "openForgotPassword - respCode: " + respCode);

				} catch (IOException e) {
					e.printStackTrace();
				}

				return respCode;
			}

			@Override
			protected void onPostExecute(Integer respCode) {
				View view = getView();
				EditText txtPassword = (EditText) view.findViewById(R.id.password);
				EditText txtEmail = (EditText) view.findViewById(R.id.email);
				
				waiting.dismiss();
				int msgStringID = R.string.signup_err_unknown_from_server;
				// A failed request has no response code and is reported as an unknown error
				switch (respCode != null ? respCode : -1) {
				case 200:
					msgStringID = R.string.signup_help_recovery_pwd;
					txtPassword.setText("");
					txtPassword.requestFocus();
					break;
					
				case 404:
				case 500:
					msgStringID = R.string.could_not_connect;
					break;

				case 960:
					msgStringID = R.string.signup_err_email_not_found;
					txtEmail.requestFocus();
					break;
				}

				showAlert(getString(msgStringID));
			}
		};
		openForgotPassword.execute();
	}	
	
}
