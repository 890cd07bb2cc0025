/*
 * Presents the signup menu, where four choice buttons all route to onNext. Depending on the
 * button, onNext either pushes the next signup page onto the hosting process activity and
 * advances, or first runs a background request. Starting a trial asks the server whether this
 * device already has a demo, and only an explicit false lets the click proceed. Trying without
 * signing up fetches a demo account and launches a test-account activity, whose result chains a
 * start-up activity, whose result in turn stores the trial flag and shows the sample-form list.
 * Each showing of this screen resets the shared signup model.
 */
package com.renvorio.doforms.android.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.StartUpSignUpActivity;
import com.renvorio.doforms.android.activities.TestAccountActivity;
import com.renvorio.doforms.android.activities.signup.SignupProcessActivity;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.REST;
import com.renvorio.doforms.android.utilities.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SignupMenuSelect extends SignupBaseFragment {
	
	/**
	 * Request codes for the two chained activity launches handled in onActivityResult; a
	 * CONNECT_WITHOUT_SIGNING_UP result starts the DOWNLOAD_SAMPLE_FORMS launch.
	 */
	public static final int CONNECT_WITHOUT_SIGNING_UP = 30;
	public static final int DOWNLOAD_SAMPLE_FORMS= 31;
	/**
	 * Set only after the server reports no demo for this device, so later trial clicks on this
	 * fragment instance skip the check and go straight to the personal-info page.
	 */
	private boolean checkedRegisteredDevice = false;
	
	public SignupMenuSelect() {
		// Step 1 of the signup sequence; onShowed compares it with the previous page's step.
		super(1);
		helpTextResId = R.string.signup_help_scr_menu;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		final View rootView = inflater.inflate(R.layout.signup_menu_select, container, false);
		
		// Each menu choice advances by itself, so the generic next button is not shown.
		rootView.findViewById(R.id.next).setVisibility(View.GONE);
		
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onNext(v);
			}
		};
		
		View backView = rootView.findViewById(R.id.back);
		if(AppUtils.getInstance().isLogout(inflater.getContext())){
			backView.setVisibility(View.GONE);
		}
		
		rootView.findViewById(R.id.get_trial).setOnClickListener(listener);
		rootView.findViewById(R.id.connect_trial).setOnClickListener(listener);
		rootView.findViewById(R.id.connect_account).setOnClickListener(listener);
		rootView.findViewById(R.id.connect_without_signing_up).setOnClickListener(listener);
		return rootView;
	}
	
	@Override
	public void onShowed(SignupBaseFragment baseScr) {
		validateConnection();
		
		// Returning to the menu discards earlier answers and clears the existing-account flag that
		// the connect_account choice sets.
		processActivity.getSignupModel().reset();
		processActivity.isExistedAccount = false;

        if (baseScr == null) {
            return;
        }

		// A page at this step or later is being left behind and is removed; a page from an earlier
		// step that is a language page saves its chosen language first.
		if (baseScr.mSignupStep >= mSignupStep) {
            processActivity.removePage(baseScr);
        }else {
        	if (baseScr instanceof SignupLangSelect) {
        		((SignupLangSelect) baseScr).saveLang();
        	}
        }
	}
	
	@Override
	protected void onNext(View btn) {
		// Every choice is refused while validateConnection reports no connection.
		if (!validateConnection()) return;
		
		final int id = btn.getId();
		if (R.id.get_trial == id) {
			// The first trial click only starts the async check and returns; once the check
			// passes, it calls onNext again with the same button.
			if(!checkedRegisteredDevice){
				checkingRegisteredDevice();
				return;
			}else{
				processActivity.addPage(new SignupPersonalInfo());
			}
		} else if (R.id.connect_trial == id) {			
			processActivity.addPage(new SignupConnectByEmailFragment());
		} else if (R.id.connect_account == id) {
			processActivity.addPage(new SignupCredentialSelect());
			// The flag is set on the way forward and cleared again by onShowed when the menu is
			// shown.
			processActivity.isExistedAccount = true;
		} else if (R.id.connect_without_signing_up == id) {
			// The demo account is fetched until onActivityResult stores the trial flag; after
			// that, this choice goes straight to the sample forms.
			if(!AppUtils.isTryWithoutSigningUp(processActivity)){
				tryWithoutSigningUp();
				return;
			}
			else{
				processActivity.addPage(new SignupSampleFormList());
			}
		}
		// Branches that return early leave navigation to their async callbacks.
		processActivity.showNext();
	}
	
	private synchronized void checkingRegisteredDevice(){
		if(checkedRegisteredDevice) return;
		
		new AsyncTask<Void, Void, Boolean>(){
			private Dialog waiting;
			
			@Override
			protected void onPreExecute() {
				waiting = ProgressDialog.show(processActivity, "", getString(R.string.please_wait));
			}
			
			@Override
			protected Boolean doInBackground(Void... params) {
				// The query appends the device id from getDeviceId to the data-center URL.
				String url = AppUtils.getDataCenterUrl(mApp) + "/checkDeviceDemoServlet?mobileID=";
				url += getDeviceId();
				Log.d(logTag, "checkingRegisteredDevice - Url: " + url);
				
				String result = REST.openGetConnection(url, null);
				Log.d(logTag, "checkingRegisteredDevice - Return: " + result);
				
				// Both an empty reply and an unreadable or missing HasDemo give null, which
				// onPostExecute treats like true.
				if (StringUtils.isNullOrEmpty(result)) return null;
				
				Boolean registeredDevice = null;
				try {
					JSONObject json = new JSONObject(result);
					registeredDevice = json.getBoolean("HasDemo");
				} catch (JSONException e) {				
				}
				return registeredDevice;
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				waiting.dismiss();
				Log.d(logTag, "checkingRegisteredDevice - Final: " + result);
				// Anything other than an explicit false, including a failed request, shows the
				// duplicate-device alert and goes no further.
				if(result == null || result){
					showAlert(getString(R.string.signup_err_device_duplicate));
					return;
				}else{
					// The flag is set before replaying the click so that onNext takes the addPage
					// branch instead of starting another check.
					checkedRegisteredDevice = true;
					onNext(getView().findViewById(R.id.get_trial));
					return;
				}
			}
		}.execute();
	}
	
	private String getDeviceId(){
		return AppUtils.getInstance().getDeviceID(processActivity);
	}
	
	private synchronized void tryWithoutSigningUp() {
		new AsyncTask<Void, Void, JSONObject>(){
			private Dialog waiting;
			
			@Override
			protected void onPreExecute() {
				waiting = ProgressDialog.show(processActivity, "", getString(R.string.please_wait));
			}
			
			@Override
			protected JSONObject doInBackground(Void... params) {
				String url = "https://forms-service.example/getMobileDemoAccount";
				Log.d(logTag, "tryWithoutSigningUp - Url: " + url);
				
				String result = REST.openGetConnection(url, null);
				// The response carries account credentials, so only its presence is logged
				Log.d(logTag, "tryWithoutSigningUp - Return received: " + !StringUtils.isNullOrEmpty(result));
				
				if (StringUtils.isNullOrEmpty(result)) return null;
				
				JSONObject json = null;
				try {
					json = new JSONObject(result);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return json;				
			}
			
			@Override
			protected void onPostExecute(JSONObject result) {
				waiting.dismiss();
				Log.d(logTag, "tryWithoutSigningUp - Final received: " + (result != null));
				// A null result ends the flow once the dialog closes; a missing Account,
				// MobileNumber or Pin key throws before startActivityForResult, so no activity is
				// started.
				if(result != null){
		    		Intent intentconn = new Intent(processActivity, TestAccountActivity.class);

		    		try {
		    			intentconn.putExtra("account", result.getString("Account"));
			    		intentconn.putExtra("phonenumber", result.getString("MobileNumber"));
			    		intentconn.putExtra("pin", result.getString("Pin"));
			    		intentconn.putExtra("action_from", SignupProcessActivity.TAG);
			    		startActivityForResult(intentconn, CONNECT_WITHOUT_SIGNING_UP);
					} catch (Exception e) {
						e.printStackTrace();
					}		    		
		    	}
			}
		}.execute();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Whatever the resultCode, the start-up activity's return stores the trial flag and shows
		// the sample forms, while the test-account activity's return launches that start-up
		// activity.
		if(requestCode == DOWNLOAD_SAMPLE_FORMS){
			AppUtils.setTryWithoutSigningUp(getContext(), true);
			processActivity.addPage(new SignupSampleFormList());
			processActivity.showNext();
		}else if(requestCode == CONNECT_WITHOUT_SIGNING_UP){
			startActivityForResult(new Intent(getContext(), StartUpSignUpActivity.class), DOWNLOAD_SAMPLE_FORMS);
		}
	}
	
}
