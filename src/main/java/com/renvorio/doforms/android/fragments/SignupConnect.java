/*
 * Sign-in page of a signup flow where the user connects with either a mobile number and PIN or an
 * email and password, toggled by tapping the switch banner, its label or the hint.
 * switchCredential clears both fields and resets titles, input types, length filters and the text
 * watcher for the chosen mode. Pressing Connect hides the keyboard, runs the inherited connection
 * and data checks, then gets a Play Integrity token and verifies it with VerifyIntegrityTokenTask;
 * a valid result, or integrity error code -8, calls onNext, and any other outcome exits the app.
 * getSubmition targets TestAccountActivity with request code 23 for mobile or 22 for email, and
 * onActivityResult branches on those codes to open a partner-info page, show the my-info step, or
 * finish the process activity with RESULT_OK.
 */
package com.renvorio.doforms.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.play.core.integrity.IntegrityServiceException;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.TestAccountActivity;
import com.renvorio.doforms.android.data.SignupProcessModel;
import com.renvorio.doforms.android.tasks.VerifyIntegrityTokenTask;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.GCMUtils;
import com.renvorio.doforms.android.utilities.IntegrityChecker;
import com.renvorio.doforms.android.utilities.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;

public class SignupConnect extends SignupAbstractSubmit
	implements View.OnClickListener, VerifyIntegrityTokenTask.VerifyCallback {
	private static final String TAG = "SignupConnect";

	/**
	 * Values of connectBy; the constructor starts every instance in mobile mode.
	 */
	private static final int CONNECT_BY_MOBILE_NUMBER = 0;
	private static final int CONNECT_BY_EMAIL = 1;

	/**
	 * Page returned to when the back-to-home footer button is tapped.
	 */
	SignupBaseFragment callingSignupBaseFragment;
	private int connectBy;
	private Button backToHome , connectButton;
	private TextView credentialTitle, credentialSwitch, emailAndPasswordHint, pinTitle;
	private EditText credential, pin;
	private View credentialSwitchBanner;
	/**
	 * Last clicked view, kept so the asynchronous integrity callbacks can pass it to onNext after
	 * checkIntegrity has returned.
	 */
	private View clickedView;

	public SignupConnect(SignupBaseFragment v) {
		super();
		callingSignupBaseFragment = v;
		connectBy = CONNECT_BY_MOBILE_NUMBER;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView");
		View rootView = inflater.inflate(R.layout.signup_connect, container, false);
		setupLayout(rootView);
		// Runs after setupLayout so the views it writes to are bound; getView() is still null
		// here, so its delayed keyboard step is skipped on this first call.
		switchCredential();
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();

		if (this.credential != null) {
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(credential, 0);
		}

		if (AppUtils.getInstance().isHubTruckApp(getActivity())) {
			setHubBanner();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Results that arrive while mActionProcessing is false are ignored entirely.
		if (!this.mActionProcessing) {
			return;
		}
		// Cleared before the null check, so the flag is reset even when the result carries no
		// data.
		AppUtils.setTryWithoutSigningUp(getContext(), false);
		if (data == null) {
			return;
		}

		// 23 is the code getSubmition sets in mobile mode.
		if (requestCode == 23) {
			String action = data.getStringExtra("action");
			String partner = data.getStringExtra("accountpartner");
			// A partner JSON array with action next_back inserts a SignupPartnerInfo page; if the
			// JSON fails to parse, the page is still added, just without states.
			if (partner != null && "next_back".equals(action)) {
				SignupPartnerInfo page = new SignupPartnerInfo();
				JSONArray array = null;
				try {
					array = new JSONArray(partner);
					page.setStates(array);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				processActivity.addPage(page);
				processActivity.showNext();
				return;
			}

			// Hub truck and white-label builds force bSignup to false; only the white-label branch
			// writes it back into data, so the finishing result carries it.
			if (AppUtils.getInstance().isHubTruckApp(this.processActivity)) {
				bSignup = false;
			} else if (AppUtils.getInstance().isWhiteLabel(this.processActivity)) {
				bSignup = false;
				data.putExtra("signup", bSignup);
			} else {
				bSignup = data.getBooleanExtra("signup", false);
			}

			// When showMyInfo returns true the process stays open; otherwise the activity finishes
			// and hands data back as RESULT_OK.
			if (showMyInfo()) {
				return;
			}
			processActivity.setResult(Activity.RESULT_OK, data);
			processActivity.finish();
		} else if (requestCode == 22) {
			boolean tryWithoutSigningIn = data.getBooleanExtra("20", false);
			// Extra "20" set to true sends the user back through onBack instead of finishing.
			if (tryWithoutSigningIn) {
				onBack(null);
				return;
			}
			bSignup = data.getBooleanExtra("signup", false);
			if (showMyInfo()) {
				return;
			}
			processActivity.setResult(Activity.RESULT_OK, data);
			processActivity.finish();
		} else if (requestCode == 25) {
			// Only a next_back action finishes here, with the current bSignup copied into the
			// result; any other action leaves the page as is.
			if (data != null && "next_back".equals(data.getStringExtra("action"))) {
				data.putExtra("signup", bSignup);
				processActivity.setResult(Activity.RESULT_OK, data);
				processActivity.finish();
			}
		}
	}

	@Override
	public void onShowed(SignupBaseFragment v) {
		super.onShowed(v);
		// Coming back from a partner-info page removes that page and blanks the partner fields in
		// the model, so a later pass starts with no partner data.
		if(v!=null && v instanceof SignupPartnerInfo) {
			processActivity.removePage(v);
			SignupProcessModel form = processActivity.getSignupModel();
			form.setFirstName("");
			form.setLastName("");
			form.setPartnerPhone("");
			form.setPartnerEmail("");
			form.setPartnerState("");
		}
		View root=getView();
		if(root!=null){
			// The 300 ms delay lets the page finish showing before focus moves to credential and
			// the keyboard opens.
			root.postDelayed(() -> {
                final InputMethodManager imm = (InputMethodManager) processActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                credential.requestFocus();
                imm.showSoftInput(credential, 0);
            },300);
		}
	}

	protected View findFirstInvalidInput() {
		// Checks inherited inputs first, then credential, then pin, and returns the first that
		// fails or null; empty fields pass validateInput, so blanks are not rejected here.
		View invalidInput = super.findFirstInvalidInput();
		if(invalidInput == null) {
			invalidInput = validateInput(credential, true);
		}
		if(invalidInput == null) {
			invalidInput = validateInput(pin, true);
		}

		return invalidInput;
	}
	
	@Override
	protected void updateData() {
		SignupProcessModel processModel = processActivity.getSignupModel();

		// Only the pair for the current mode is written, trimmed; the other mode's model fields
		// are left unchanged.
		if (connectBy == CONNECT_BY_MOBILE_NUMBER) {
			Log.i(TAG, "onClick: Connect by Mobile # and PIN");
			processModel.setPhoneNumber(credential.getText().toString().trim());
			processModel.setPIN(pin.getText().toString().trim());
		} else {
			Log.i(TAG, "onClick: Connect by Email and Password");
			processModel.setEmail(credential.getText().toString().trim());
			processModel.setPassword(pin.getText().toString().trim());
		}
	}

	@Override
	protected Intent getSubmition() {
		Intent rsp = new Intent(this.processActivity, TestAccountActivity.class);

		// Mobile mode adds no extras; email mode sends mobileupdate false and an empty nickname.
		// The codes must match the branches in onActivityResult.
		if (connectBy == CONNECT_BY_MOBILE_NUMBER) {
			this.mRequestCode = 23;
		}else {
			rsp.putExtra("mobileupdate", false);
			rsp.putExtra("nickname", "");
			this.mRequestCode = 22;
		}	
		return rsp;
	}


	@Override
	public void onClick(View v) {
		Log.i(TAG, "onClick");

		final int viewId = v.getId();
		clickedView = v;

		// Any of the three toggle views flips the mode, and switchCredential then wipes both
		// fields.
		if (viewId == credentialSwitchBanner.getId() ||
			viewId == credentialSwitch.getId() ||
			viewId == emailAndPasswordHint.getId()) {
			if (connectBy == CONNECT_BY_MOBILE_NUMBER) {
				connectBy = CONNECT_BY_EMAIL;
			} else {
				connectBy = CONNECT_BY_MOBILE_NUMBER;
			}
			switchCredential();
		} else if (viewId == backToHome.getId()) {
			Log.i(TAG, "onClick backToHomeBtn");
			showPage(this.callingSignupBaseFragment);
		} else if(viewId==connectButton.getId()) {
			Log.i(TAG, "onClick connectBtn");
			// Connect does not submit directly; submission happens only after the integrity check
			// succeeds.
			checkIntegrity();

		}
	}

	private void setConnectEnable(boolean enable) {
		Log.i(TAG,"setConnectEnable: "+enable);
		if(connectButton !=null){
			connectButton.setEnabled(enable);
		}
	}
	
	@Override
	protected void setSubmitEnabled(boolean enable) {
		// Keeps the footer Connect button in step with the inherited submit state.
		super.setSubmitEnabled(enable);
		setConnectEnable(enable);
	}
	
	/**
	 * Returns the field when its text fails the rule for the current mode, otherwise null. Rules:
	 * email must pass StringUtils.validEmail, password 6–20 chars, mobile 10–20, PIN 4–8. Example:
	 * mobile "12345" has length 5, fails 10 <= len, so the field is returned with an error title.
	 * A field that is neither credential nor pin stays valid.
	 */
	protected EditText validateInput(EditText editText, boolean setFocus) {
		EditText ret = null;
		boolean isValid = true;
		String msg = null;

		int viewId = editText.getId();
		String text = editText.getText().toString();
		int len = text.length();

		// Empty text counts as valid, so required-field checks must happen elsewhere.
		if (len == 0) {    // empty input
			return ret;
		}

		if (connectBy == CONNECT_BY_EMAIL) {
			if (viewId == credential.getId()) {
				msg = getString(R.string.email_invalid);
				isValid = StringUtils.validEmail(text);
			} else if (viewId == pin.getId()) {
				msg = getString(R.string.password_min_length);
				isValid = (6 <= len && len <= 20);
			}
		} else if (connectBy == CONNECT_BY_MOBILE_NUMBER) {
			if (viewId == credential.getId()) {
				msg = getString(R.string.mobile_number_min_length);
				isValid = (10 <= len && len <= 20);
			} else if (viewId == pin.getId()) {
				msg = getString(R.string.pin_length);
				isValid = (4 <= len && len <= 8);
			}
		}

		// The error title is always shown; the alert with msg only when setFocus is true.
		if (!isValid) {
			this.showErrorTitle(editText);
			if (setFocus) {
				this.showAlert(msg);
			}
			ret = editText;
		}
		return ret;
	}
	
	/**
	 * Enables Connect only when the number has at least 10 characters and the PIN has at least 4 or
	 * is GONE, as the 10–20 that validateInput accepts.
	 */
	private final TextWatcher connectByMobileTextWatcher = new TextWatcher() {
		
		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Both fields are read on every change because the same watcher is attached to each.
			// Example: a 10-digit number with a 3-digit PIN keeps Connect disabled; typing a
			// fourth PIN digit enables it. Upper bounds are left to the length filters.
			EditText credential = SignupConnect.this.credential;
			EditText pin = SignupConnect.this.pin;

			int mobilenumberLength = 0;
			int pinLength = 0;

			if(credential != null && credential.getText() != null) {
				mobilenumberLength=credential.getText().toString().length();
			}
			if(pin != null && pin.getText() != null) {
				pinLength=pin.getText().toString().length();
			}

			if(credential!=null
                && ((mobilenumberLength>=10)
                && pin != null
                && ((pin.getVisibility() == View.GONE)||(pinLength >= 4)))){
				setSubmitEnabled(true);
			} else{
				setSubmitEnabled(false);
			}
		}
		
	};

	private void setupLayout(View rootView) {
		credentialTitle = (TextView)rootView.findViewById(R.id.credential_title);
		credential = (EditText)rootView.findViewById(R.id.credential);
		pinTitle = (TextView)rootView.findViewById(R.id.pin_title);
		pin = (EditText)rootView.findViewById(R.id.pin);

		credentialSwitchBanner = rootView.findViewById(R.id.switch_credential_banner);
		credentialSwitch = (TextView)rootView.findViewById(R.id.switch_credential);
		emailAndPasswordHint = (TextView)rootView.findViewById(R.id.email_password_hint);
		
		// Footer button 3 acts as back-to-home and button 1 as Connect.
		backToHome = (Button)rootView.findViewById(R.id.workforce_footer_button_3);
		connectButton =(Button)rootView.findViewById(R.id.workforce_footer_button_1);

		credentialSwitchBanner.setOnClickListener(this);
		credentialSwitch.setOnClickListener(this);
		emailAndPasswordHint.setOnClickListener(this);

		LinearLayout footerButtons2 =  (LinearLayout)rootView.findViewById(R.id.footer_buttons_2);
		if (footerButtons2 != null) {
			// The outer footer row wraps its content instead of using the layout's width.
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)footerButtons2.getLayoutParams();
			layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		}

		// Each footer button gets half the usable window width.
		final int footerButtonWidth = this.getFooterButtonWidth();
		if (backToHome != null) {
			backToHome.setOnClickListener(this);
			backToHome.setWidth(footerButtonWidth);
		}

		if (connectButton!=null) {
			connectButton.setText(getString(R.string.sign_in));
			connectButton.setOnClickListener(this);
			connectButton.setWidth(footerButtonWidth);
		}


		// the middle footer button is not used on this page
		Button footerButton2 = (Button)rootView.findViewById(R.id.workforce_footer_button_2);
		if(footerButton2 != null) {
			footerButton2.setVisibility(View.GONE);
		}
	}

	private void switchCredential() {
		// Clearing first means text typed in one mode never carries into the other.
		credential.setText("");
		pin.setText("");

		setSwitchBanner();
		if (connectBy == CONNECT_BY_MOBILE_NUMBER) {
			credentialTitle.setText(getString(R.string.sign_in_mobile_number));
			pinTitle.setText(getString(R.string.sign_in_pin));
			credentialSwitch.setText(getString(R.string.sign_in_email_and_password));
			credentialSwitch.setPadding(
					(int)getResources().getDimension(R.dimen.signup_email_credential_padding_left), 
					credentialSwitch.getPaddingTop(), 
					credentialSwitch.getPaddingRight(), 
					credentialSwitch.getPaddingBottom());
			emailAndPasswordHint.setVisibility(View.VISIBLE);

			credential.setInputType(InputType.TYPE_CLASS_NUMBER);
			pin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
			// Filters of 20 and 8 match the mobile and PIN upper bounds in validateInput; email
			// mode removes all filters, so the 20-char password limit is enforced only by
			// validateInput.
			credential.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
			pin.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
			// Removing before adding keeps exactly one watcher per field even if this runs more
			// than once in mobile mode.
			credential.removeTextChangedListener(this.connectByMobileTextWatcher);
			pin.removeTextChangedListener(this.connectByMobileTextWatcher);
			credential.addTextChangedListener(this.connectByMobileTextWatcher);
			pin.addTextChangedListener(this.connectByMobileTextWatcher);
			// Both fields are empty now, so Connect starts disabled until the watcher sees enough
			// input.
			setSubmitEnabled(false);
		} else {
			credentialTitle.setText(getString(R.string.sign_in_email));
			pinTitle.setText(getString(R.string.sign_in_password));
			credentialSwitch.setText(getString(R.string.sign_in_mobile_number_and_pin));
			credentialSwitch.setPadding(
					(int)getResources().getDimension(R.dimen.signup_mobile_credential_padding_left), 
					credentialSwitch.getPaddingTop(), 
					credentialSwitch.getPaddingRight(), 
					credentialSwitch.getPaddingBottom());
			emailAndPasswordHint.setVisibility(View.GONE);

			pin.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			credential.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			credential.setFilters(new InputFilter[]{});
			pin.setFilters(new InputFilter[]{});
			// In email mode the watcher is detached and the Connect state is not changed here.
			credential.removeTextChangedListener(this.connectByMobileTextWatcher);
			pin.removeTextChangedListener(this.connectByMobileTextWatcher);
		}

		// show the keyboard
		View root = getView();
		if(root != null) {
			root.postDelayed(() -> {
                InputMethodManager imm = (InputMethodManager) processActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                credential.requestFocus();
                imm.showSoftInput(credential, 0);
            }, 300);
		}
	}

	private int getFooterButtonWidth() {
		final Activity activity = requireActivity();
		int result[] = new int[1];

		// API 30+ subtracts system bar insets from the window bounds; older versions use the raw
		// display widthPixels. Example: a 1080 px wide window with no side insets gives 540.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			final WindowManager windowManager = activity.getWindowManager();
			final WindowMetrics windowMetrics = windowManager.getCurrentWindowMetrics();
			Insets insets = windowMetrics.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
			result[0] = (windowMetrics.getBounds().width() - insets.left - insets.right) / 2;
		} else {
			DisplayMetrics displayMetrics = new DisplayMetrics();
			WindowManager windowManager = activity.getWindowManager();
			windowManager.getDefaultDisplay().getMetrics(displayMetrics);
			result[0] = displayMetrics.widthPixels / 2;
		}

		return result[0];
	}

	/* Sets the switch banner background and sizes its width as a percentage
	 * of the usable window width (or wraps the content).
	 */
	private void setSwitchBanner() {
		Activity activity = requireActivity();
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)credentialSwitchBanner.getLayoutParams();

		if (connectBy == CONNECT_BY_MOBILE_NUMBER) {
			credentialSwitchBanner
				.setBackground(getResources().getDrawable(R.drawable.sign_in_email_password_banner, requireActivity().getTheme()));

			// Example: with 1000 px usable width and a percent value of 80, the banner is 800 px
			// wide.
			final int percent = getResources().getInteger(R.integer.signup_switch_credential_banner_width_percent);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				final WindowManager windowManager = activity.getWindowManager();
				final WindowMetrics windowMetrics = windowManager.getCurrentWindowMetrics();
				Insets insets = windowMetrics.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
				layoutParams.width = (windowMetrics.getBounds().width() - insets.left - insets.right) * percent / 100;;
			} else {
				DisplayMetrics displayMetrics = new DisplayMetrics();
				WindowManager windowManager = activity .getWindowManager();
				windowManager.getDefaultDisplay().getMetrics(displayMetrics);

				layoutParams.width = (displayMetrics.widthPixels * percent / 100);
			}

			// A computed width of 0 (for example a percent of 0) falls back to wrapping the
			// content.
			if (layoutParams.width == 0) {
				layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;	
			}
		} else {
			credentialSwitchBanner
				.setBackground(getResources().getDrawable(R.drawable.sign_in_mobile_banner, requireActivity().getTheme()));
			layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		}
	}

	private void checkIntegrity() {
		// Order matters: the keyboard is hidden, then the connection and data checks run, and only
		// if both pass is an integrity token requested.
		hideKeyboard(clickedView);
		if(!this.validateConnection()){
            return;
        }
		if(!this.isDataValid()){
			return;
		}
		// The integrity checker is built with the project number that GCMUtils returns for this
		// context.
		IntegrityChecker integrityChecker = new IntegrityChecker(
				requireContext(),
				GCMUtils.getProjectNumber(requireContext()));

		integrityChecker.performStandardCheckWithNonce(new IntegrityChecker.IntegrityCallback() {
			@Override
			public void onSuccess(String integrityToken) {
				Log.i(TAG, "onSuccess: integrityToken received");
				try {
					// The token is checked by VerifyIntegrityTokenTask, which reports back through
					// onVerificationComplete; any exception raised while starting the task is only
					// printed.
					new VerifyIntegrityTokenTask(
							requireContext(),
							verifyCallback)
							.execute(integrityToken);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Exception e) {
				Log.i(TAG, "checkIntegrity: onFailure " + e.getMessage());
				if(e instanceof IntegrityServiceException) {
					int errCode = ((IntegrityServiceException)e).getErrorCode();
					// Error code -8 proceeds to onNext without verification; every other failure
					// exits the app.
					if(errCode == -8) {
						onNext(clickedView);
						return;
					}
				}
				AppUtils.getInstance().exitApp();
			}
		});
	}

	@Override
	public void onVerificationComplete(VerifyIntegrityTokenTask.VerifyResult result) {
		Log.i(TAG, "onVerificationComplete: result " + result);
		// Only a valid verification continues to onNext; an invalid one exits the app.
		if (result.isValid) {
			onNext(clickedView);
		} else {
			AppUtils.getInstance().exitApp();
		}
	}

	/**
	 * Alias of this, so the anonymous IntegrityCallback can pass this fragment, where a bare this
	 * would mean the callback itself.
	 */
	private final VerifyIntegrityTokenTask.VerifyCallback verifyCallback = this;
}
