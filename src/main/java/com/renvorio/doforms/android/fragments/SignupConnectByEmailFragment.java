/*
 * Runs the sign-in page where an existing user enters an email and password. The forgot-password
 * link checks the email field, then sends an asynchronous POST carrying the address to the data
 * center's reset endpoint and turns the HTTP status into an alert. On next, the inputs are
 * validated in order (base checks, then email, then password) and copied into the shared signup
 * model. A SignupDataCenterSelect page is then queued with request code 22, and that page reacts
 * to the results of this flow. When the app is a hub app, a scaled banner image also replaces the
 * standard header.
 */
package com.renvorio.doforms.android.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.data.SignupProcessModel;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.ImageUtils;
import com.renvorio.doforms.android.utilities.StringUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class SignupConnectByEmailFragment extends SignupBaseFragment {

	public SignupConnectByEmailFragment() {
		// Step number given to the base page; the credential choice page uses 1 and, when shown
		// again, removes a returning page whose mSignupStep is higher, such as this one.
		super(2);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup root,
			Bundle savedInstanceState) {
		helpTextResId = R.string.signup_help_scr_connect_email;
		final View view = inflater.inflate(
				R.layout.signup_connect_by_email, root, false);

		// Forgot password link
		TextView forgotPasswordTxtView = (TextView) view.findViewById(R.id.forgot_pwd);
		if (forgotPasswordTxtView != null) {

			forgotPasswordTxtView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final EditText emailTxtView = (EditText) view.findViewById(R.id.email);
					final String email = emailTxtView.getText().toString();

					// With an empty email no request is sent; focus returns to the field so the
					// alert points at it.
					if (StringUtils.isNullOrEmpty(email)) {
						emailTxtView.requestFocus();
						showAlert(getString(R.string.signup_err_recover_empty_email));
						return;
					}
					
					// Invokes the email field's own focus listener as if focus had just left it,
					// so its blur handling runs before the request; this assumes a listener is
					// already attached to the field.
					emailTxtView.getOnFocusChangeListener().onFocusChange(emailTxtView, false);
					openForgotPassword(email);
				}
			});
		}

		// The layout may include a cancel control, which this page never shows.
		if(view.findViewById(R.id.cancel) != null)
			view.findViewById(R.id.cancel).setVisibility(View.GONE);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Don't complain about an empty second field		
		getView().findViewById(R.id.password).setOnFocusChangeListener(null);		
		// The password listener is cleared before these calls, so they run against the field
		// without its focus check.
		findAllTitleViewsOfInput(getView(), null);
		
		applyEmptyCheckOnTyping();
	}
	
	@Override
	public void onShowed(SignupBaseFragment fromPage) {
		super.onShowed(fromPage);
		final View root = getView();
		// The focus and keyboard request is posted on the page view to run 300 ms later on the UI
		// thread, not at once inside onShowed.
		root.postDelayed(
			new Runnable() {
				@Override
				public void run() {
					InputMethodManager mgr = 
							(InputMethodManager) processActivity.getSystemService(
									Context.INPUT_METHOD_SERVICE);
					View email = root.findViewById(R.id.email);
					email.requestFocus();
					mgr.showSoftInput(email, 0);	
				}
			},
			300);	
	}
	
	/**
	 * Returns silently without a connection or when the address fails StringUtils.validEmail, so
	 * an invalid address gives no alert here. Otherwise a progress dialog covers the request,
	 * which runs off the UI thread, and the result is shown on the UI thread.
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
					Log.d(logTag, "openForgotPassword - Url: " + openAccountURL);
					URL urlObject = new URL(openAccountURL);
					HttpURLConnection conn = (HttpURLConnection) urlObject.openConnection();
					conn.setRequestMethod("POST");
					// The POST carries no body; the only parameters travel in the query string.
					conn.setRequestProperty("Content-Length", "0");
					conn.connect();

					// Read server response
					respCode = conn.getResponseCode();
					Log.d(logTag, "openForgotPassword - respCode: " + respCode);

				} catch (IOException e) {
					e.printStackTrace();
				}

				// Stays null when opening the connection or reading the status throws an
				// IOException.
				return respCode;
			}

			@Override
			protected void onPostExecute(Integer respCode) {
				View view = getView();
				EditText txtPassword = (EditText) view.findViewById(R.id.password);
				EditText txtEmail = (EditText) view.findViewById(R.id.email);
				
				waiting.dismiss();
				// Used for any status not matched below, for example 403 or the -1 that stands for
				// a failed request.
				int msgStringID = R.string.signup_err_unknown_from_server;
				// A failed request has no response code and is reported as an unknown error
				switch (respCode != null ? respCode : -1) {
				// On success the password field is emptied and focused.
				case 200:
					msgStringID = R.string.signup_help_recovery_pwd;
					txtPassword.setText("");
					txtPassword.requestFocus();
					break;
					
				case 404:
				case 500:
					msgStringID = R.string.could_not_connect;
					break;

				// Both codes mean the address is unknown; focus moves back to the email field so
				// it can be corrected.
				case 906:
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

	@Override
	protected void onNext(View cxView) {
		// Nothing is stored or queued while any input is invalid.
		if (!isDataValid())
			return;
		updateData();
		// Request code 22 makes SignupDataCenterSelect handle the account test result with its
		// code-22 branch, which can re-send the password reset or go back.
		processActivity.addPage(SignupDataCenterSelect.newInstance(22));
		processActivity.showNext();
	}

	@Override
	protected View findFirstInvalidInput() {
		
		// The base checks run first; email is checked only if they pass and password only if email
		// passes. The first failing view is returned, and null means every input is valid.
		View view = super.findFirstInvalidInput();
		View root = getView();
		
		if (view == null) {
			view = validateInput((EditText)root.findViewById(R.id.email), true);
		} 
		
		if (view == null) {
			view = validateInput((EditText)root.findViewById(R.id.password), true);
		}
		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// show the soft keyboard for the Email field
		if(null != getView().findViewById(R.id.email)){
			((InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
				.showSoftInput((EditText)getView().findViewById(R.id.email), 0);
		}

		if(AppUtils.getInstance().isHubTruckApp(getActivity())){
			setHubBanner();
		}
		
	}
	
	@Override
	protected void setHubBanner(){
		// If the banner decodes, it is stretched with FIT_XY to the full screen width and a
		// quarter of the screen height; if not, the image is hidden and loses its click listener.
		if(getView() != null){
			final ImageView bannerImage = (ImageView) getView().findViewById(R.id.doforms_image);

			Bitmap hubTitle = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.banner_title_hub_login);
			if(null != hubTitle){
				DisplayMetrics dm = getResources().getDisplayMetrics();
				int orgBannerWidth = dm.widthPixels;				
				bannerImage.setScaleType(ImageView.ScaleType.FIT_XY);
				ViewGroup.LayoutParams bannerImageLayout = bannerImage.getLayoutParams(); 
				// For example, a 1080×1920 screen gives a 1080×480 banner.
				bannerImageLayout.height = (int) (dm.heightPixels * 0.25);
				bannerImageLayout.width = orgBannerWidth;
				
				bannerImage.setPadding(0, 0, 0, 0);
				 
				Bitmap scaledBitmap = ImageUtils.createScaleBitmap(new ImageUtils.BitmapInfo(hubTitle),
	                    orgBannerWidth, 
	                    orgBannerWidth);
				BitmapDrawable hubTitlefit = new BitmapDrawable(getResources(), scaledBitmap);
				bannerImage.setImageDrawable(hubTitlefit);
				bannerImage.setVisibility(View.VISIBLE);
				
				RelativeLayout header = (RelativeLayout)getView().findViewById(R.id.header_signup);
		        if(header != null){
		        	// The cast requires the header's parent to be a LinearLayout.
		        	LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)header.getLayoutParams();
		        	params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
		        	params.leftMargin = 0;
		        }
			} else {				
				bannerImage.setImageDrawable(null);
				bannerImage.setVisibility(View.GONE);
				bannerImage.setOnClickListener(null);
			}
			
		}
	}
	
	private void updateData() {
		SignupProcessModel model = processActivity.getSignupModel();
		View view = getView();
		
		// The email is trimmed but the password is stored as typed, so leading or trailing spaces
		// in it are kept.
		model.setEmail(((TextView) view.findViewById(R.id.email)).getText().toString().trim());
		model.setPassword(((TextView) view.findViewById(R.id.password)).getText().toString());
	}
}
