/*
 * Collects a PIN of 4 to 8 characters and hands it back to the calling activity in one of three
 * modes set by intent extras: plain editing, sign-up, or mobile update. onCreate picks the layout
 * for the mode and wires the shared click listeners to its buttons. The listeners check the field
 * and either return the PIN through setResult or, in mobile-update mode, pass it on to
 * TestAccountActivity. onActivityResult forwards that activity's answer back to the caller, and
 * the back key returns the current PIN in the sign-up and mobile-update modes.
 */
package com.renvorio.doforms.android.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.AppUtils;

public class PinEditActivity extends DoFormsBaseActivity {
	public EditText pinField = null;
	/**
	 * Starts from the "pin" extra and is overwritten from the field on each submit, next or back
	 * press.
	 */
	public String pin = "";
	public Toast toast;
	/**
	 * Mode flags read from the "mobileupdate" and "signup" extras; when both are false the plain
	 * editing layout with OK and cancel is used.
	 */
	public boolean mobileUpdate = false;
	public boolean signUp = false;
	public Button backButton, cancelButton, okButton, nextButton;

	public final View.OnClickListener submitListener = new View.OnClickListener() {
		public void onClick(View v) {
			pin = pinField.getText().toString();
			// Outside sign-up and mobile update the PIN is required and must be 4 to 8 characters.
			// In those two modes any value, even an empty or 2-character entry, goes back
			// unchecked with action "action_back".
			if (!(mobileUpdate || signUp) && pin.equals("")) {
				AppUtils.instance.showToastWithView(PinEditActivity.this, toast, getString(R.string.pin_required));
			} else if (!(mobileUpdate || signUp) && (pin.length() < 4 || pin.length() > 8)) {
				AppUtils.instance.showToastWithView(PinEditActivity.this, toast, getString(R.string.pin_length2));
			} else {
				final Intent intent = com.obvovan.ptouch.sdk.printdemo.SharedHelpers.intentWithExtra("action", "action_back");
				intent.putExtra("pin", pin);
				setResult(RESULT_OK, intent);
				finish();
			}
		}
	};

	public final View.OnClickListener cancelListener = new View.OnClickListener() {
		public void onClick(View v) {
			setResult(RESULT_CANCELED, null);
			finish();
		}
	};
	
	public final View.OnClickListener nextListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Unlike submit, this trims spaces before checking, so "  12  " counts as 2 characters
			// and is rejected.
			pin = pinField.getText().toString().trim();
			if (pin.equals("")) {
				AppUtils.instance.showToastWithView(PinEditActivity.this, toast, getString(R.string.pin_required));
			} else {
				if (pin.length() < 4 || pin.length() > 8) {
					AppUtils.instance.showToastWithView(PinEditActivity.this, toast, getString(R.string.pin_min_length2));
				} else {
					final Intent intent;
					// Sign-up returns the PIN straight to the caller. Mobile update passes the
					// original extras plus the PIN and an empty nickname to TestAccountActivity,
					// and request code 1001 ties its answer to onActivityResult.
					if (signUp){
						intent = com.obvovan.ptouch.sdk.printdemo.SharedHelpers.intentWithExtra("action", "next_back");
						intent.putExtra("pin", pin);
						setResult(RESULT_OK, intent);
						finish();
					} else {
						if (mobileUpdate) {
							intent = new Intent(PinEditActivity.this, TestAccountActivity.class);						
							intent.putExtras(getIntent());
							intent.putExtra("pin", pin);
							intent.putExtra("nickname", "");
							startActivityForResult(intent, 1001);
						} 
					}
				}
			}
		}
	};
	
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only an OK reply that carries an "action" extra becomes this activity's result and
		// closes it. An OK reply without one leaves the PIN screen open, and other request codes
		// go to the base class.
		if(resultCode == RESULT_OK && requestCode == 1001){
			final String action = intent.getStringExtra("action");
			if(action != null){
				setResult(RESULT_OK, intent);
				finish();
			}
			return;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent i = getIntent();
		if (i != null) {
			pin = i.getStringExtra("pin");
			mobileUpdate = i.getBooleanExtra("mobileupdate", false);
			signUp = i.getBooleanExtra("signup", false);
		}
		if (mobileUpdate) {
			AppUtils.instance.setActivityContentView(PinEditActivity.this, R.layout.pin_setup);
			AppUtils.instance.setTitleText(PinEditActivity.this, getString(R.string.firsttimesetup));
			backButton = (Button) findViewById(R.id.back_button);
			cancelButton = (Button) findViewById(R.id.cancel_button);
			nextButton = (Button) findViewById(R.id.next_button);
			backButton.setOnClickListener(submitListener);
			cancelButton.setOnClickListener(cancelListener);
			nextButton.setOnClickListener(nextListener);
		} else {
             // Sign-up has its own layout and appends a red italic asterisk to the required-field
             // label and the description, marking the PIN as required.
             if(signUp){
            	 AppUtils.instance.setActivityContentView(PinEditActivity.this, R.layout.signup_pin);
     			 AppUtils.instance.setTitleText(PinEditActivity.this, getString(R.string.firsttimesetup));  
     			 ((TextView)findViewById(R.id.reg_form_required)).setText(Html.fromHtml("<font color=\"red\"><i>*</i></font> " + ((TextView)findViewById(R.id.reg_form_required)).getText()));
     			 ((TextView)findViewById(R.id.setpin_description)).setText(Html.fromHtml(((TextView)findViewById(R.id.setpin_description)).getText() + "<font color=\"red\"><i>*</i></font>&nbsp;"));
     			 backButton = (Button) findViewById(R.id.back_button);
     			 cancelButton = (Button) findViewById(R.id.cancel_button);
     			 nextButton = (Button) findViewById(R.id.next_button);
     			 backButton.setOnClickListener(submitListener);
     			 cancelButton.setOnClickListener(cancelListener);
     			 nextButton.setOnClickListener(nextListener);
             } else {
	    		AppUtils.instance.setActivityContentView(PinEditActivity.this, R.layout.pin_edit);
	    		AppUtils.instance.setTitleText(PinEditActivity.this, getString(R.string.server_preferences));	
	    		okButton = (Button) findViewById(R.id.ok_button);
	    		cancelButton = (Button) findViewById(R.id.cancel_button);
	    		okButton.setOnClickListener(submitListener);
	    		cancelButton.setOnClickListener(cancelListener);
             }
		}
		// The field exists in all three layouts, so it is set up after the branch. The length
		// filter stops typing beyond 8 characters, matching the listeners' upper bound.
		pinField = (EditText) findViewById(R.id.pin);
		pinField.setText(pin);
		pinField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
		InputFilter[] FilterArray = new InputFilter[1];
		FilterArray[0] = new InputFilter.LengthFilter(8);
		pinField.setFilters(FilterArray);
		// Before Ice Cream Sandwich the soft keyboard is forced open; onResume repeats this each
		// time the screen returns.
		if(Integer.valueOf(android.os.Build.VERSION.SDK) < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
		}
		// Created after the views; the listeners only use it when clicked.
		toast = new Toast(PinEditActivity.this);
		
	}

	@Override
	public final void onDestroy() {
		// Clears the PIN from the field and from memory when the activity is destroyed.
		pinField.setText("");
		pin = "";
		super.onDestroy();
	}

	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Only the back key sets a result here. super.onKeyDown still runs, so the usual back
		// handling follows with this result already in place.
		case KeyEvent.KEYCODE_BACK:
			if (mobileUpdate || signUp){
				pin = pinField.getText().toString();
				final Intent intent = com.obvovan.ptouch.sdk.printdemo.SharedHelpers.intentWithExtra("action", "action_back");
				intent.putExtra("pin", pin);
				setResult(RESULT_OK, intent);
			} else {
				setResult(RESULT_CANCELED, null);
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public final void onPause() {
		Log.i("PinEditActivity", "onPause");
		// Looks the field up again and hides the soft keyboard so it does not stay up after the
		// screen leaves the foreground.
		pinField = (EditText)findViewById(R.id.pin);
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(pinField.getWindowToken(), 0);
		super.onPause();
	}

	@Override
	public final void onResume() {
		Log.i("PinEditActivity", "onResume");
		if (Integer.valueOf(Build.VERSION.SDK) < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
		}
		super.onResume();
	}

}
