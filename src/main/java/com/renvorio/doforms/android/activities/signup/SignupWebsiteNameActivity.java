/*
 * Collects the signup website name, checks it locally and on the server, and returns it to the
 * calling step. The name arrives in the "websitename" extra and is written into a field capped at
 * 15 characters. Next reads the field, checks that it is filled in and alphanumeric, and, if a
 * network is available, runWebsiteTest shows a progress dialog and runs a ServerCallTask with this
 * activity as listener. onTestComplete finishes with the name on code "1"; otherwise it shows the
 * failure alert, or defers it through currentDialog while paused so that onResume shows it.
 * testResult and currentDialog survive recreation through the saved instance state.
 */
package com.renvorio.doforms.android.activities.signup;

import com.renvorio.doforms.android.listeners.TaskCallback;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.DoFormsBaseActivity;
import com.renvorio.doforms.android.tasks.ServerCallTask;
import com.renvorio.doforms.android.utilities.AppUtils;

import java.util.ArrayList;
import java.util.Vector;
import java.util.regex.Pattern;

public class SignupWebsiteNameActivity extends DoFormsBaseActivity implements
TaskCallback {

	/**
	 * Ids for managed dialogs; currentDialog holds one of these, or 0 when no dialog is pending.
	 */
	private final static int DIALOG_PROGRESS = 1;
	private final static int DIALOG_ALERT = 3;

	// field
	public EditText websiteField = null;
	public String websiteName = "";
	public ServerCallTask testTask;
	public ArrayList testResult = null;
	public AlertDialog alertDialog;
	public ProgressDialog progressDialog;
	/**
	 * Set to DIALOG_ALERT when a failure arrives while paused; onResume shows that dialog and
	 * resets this to 0.
	 */
	public int currentDialog = 0;
	/**
	 * True between onPause and onResume; onTestComplete reads it to choose between showing the
	 * alert now and deferring it.
	 */
	public boolean paused = false;
	public Button backButton;
	public Button cancelButton;
	public Button nextButton;
	public Toast toast;
	/**
	 * Each entry is an Object[] of {field, message shown when empty}, in the form
	 * AppUtils.validateRequiredFields reads.
	 */
	public final Vector requiredFields = new Vector();

	// Regex for only alphanumeric characters (a to z A to Z 0 to 9)
	public final Pattern websitePattern = Pattern.compile("^[A-Za-z0-9]+$");

	public static final int DEFAULT_CODE = 0;

	public SignupWebsiteNameActivity() {
		new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {

				// consume the event if search pressed
				if (keyCode == KeyEvent.KEYCODE_SEARCH)
					return true;

				// continue as usual
				return false;
			}
		};
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// A missing extra becomes "", so the length check and substring in syncWebsiteName never
		// see null.
		if (intent != null) {
			// get website name from the intent
			websiteName = intent.getStringExtra("websitename");
			if (websiteName == null) {
				websiteName = "";
			}
		}

		// Restores the last server result and any deferred dialog, so a failure alert pending
		// before recreation is still shown by onResume.
		if (savedInstanceState != null) {
			Log.i("SignupWebsiteNameActivity",
					"onCreate - savedInstanceState != null");
			// retrieve the previous result
			testResult = savedInstanceState.getStringArrayList("key result");
			currentDialog = savedInstanceState.getInt("key current dialog");
		}

		// set screen title
		AppUtils.setActivityContentView(this, R.layout.signup_website);
		AppUtils.setTitleText(this, getString(R.string.firsttimesetup));

		// Required
		((TextView) findViewById(R.id.reg_form_required))
		.setText((Html.fromHtml("<font color=\"red\"><i>*</i></font> " +
				((TextView) findViewById(R.id.reg_form_required)).getText())));
		// Website
		((TextView) findViewById(R.id.reg_form_website_label))
				.setText((Html.fromHtml(((TextView) findViewById(R.id.reg_form_website_label)).getText() +
						"<font color=\"red\"><i>*</i></font>&nbsp;")));

		// setup buttons
		backButton = (Button) findViewById(R.id.back_button);
		cancelButton = (Button) findViewById(R.id.cancel_button);
		nextButton = (Button) findViewById(R.id.next_button);
		backButton.setOnClickListener(backListener);
		cancelButton.setOnClickListener(cancelListener);
		nextButton.setOnClickListener(nextListener);

		// setup field
		websiteField = (EditText) findViewById(R.id.reg_form_website);
		websiteField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);

		// Website name allows only 15 characters
		int maxLength = 15;
		// setFilters replaces any filters set in the layout; the 15-character limit matches the
		// trim in syncWebsiteName.
		InputFilter[] FilterArray = new InputFilter[1];
		FilterArray[0] = new InputFilter.LengthFilter(maxLength);
		websiteField.setFilters(FilterArray);

		// setup required fields
		requiredFields.add(new Object[] { websiteField,
				getString(R.string.website_required) });

		// Initiate open-soft-key event
		if ( Integer.valueOf(Build.VERSION.SDK) < 14 ) {
			InputMethodManager imm = (InputMethodManager) getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
		}

		toast = new Toast(this);

		// shows website name
		syncWebsiteName(false);
	}

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		Log.i("SignupWebsiteNameActivity", "onSaveInstanceState");
		super.onSaveInstanceState(outState);

		// A null testResult is stored as null, and onCreateDialog then builds no alert.
		outState.putStringArrayList("key result", testResult);
		outState.putInt("key current dialog", currentDialog);
	}

	@Override
	public final Dialog onCreateDialog(int id) {
		com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoValueFirst(id, "onCreateDialog id:",
				"SignupWebsiteNameActivity");

		switch (id) {
		case DIALOG_PROGRESS: {
			progressDialog = new ProgressDialog(this);
			DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Removes the dialog, cancels the task if this instance started one and
					// detaches this activity under the same lock used to attach it. It then undoes
					// runWebsiteTest's setBusy(false), as onTestComplete does.
					removeDialog(DIALOG_PROGRESS);
					if (testTask != null) {
						testTask.cancel(true);
						synchronized (testTask) {
							testTask.listener = null;
						}
					}
					AppUtils.setBusy(SignupWebsiteNameActivity.this, true);
				}
			};

			progressDialog.setTitle(getString(R.string.test_website_name));
			progressDialog.setMessage(getString(R.string.please_wait));
			progressDialog.setIndeterminate(true);
			// Not cancelable, so the back key cannot dismiss it; only the Cancel button ends the
			// wait.
			progressDialog.setCancelable(false);
			progressDialog.setButton(getString(R.string.cancel), cancelListener);
			return progressDialog;
		}
		case DIALOG_ALERT: {
			// Element 0 of testResult is the result code as a string; an optional element 1 is a
			// server message that takes precedence over the code's built-in text.
			if (testResult != null) {
				String code = (String) testResult.get(0);
				alertDialog = new AlertDialog.Builder(this).create();

				alertDialog
				.setTitle(getString(R.string.test_website_failed));
				// Click ok
				alertDialog.setButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								removeDialog(DIALOG_ALERT);
							}
						});

				DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// BUTTON2 is the Retry button, added only for codes "3" and "2".
						switch (which) {
						// Click Retry
						case AlertDialog.BUTTON2: {
							// Removing the dialog, rather than dismissing it, makes the next
							// failure rebuild the alert from the new testResult instead of reusing
							// the cached one.
							removeDialog(DIALOG_ALERT);
							runWebsiteTest();
						}
						break;
						case AlertDialog.BUTTON1: {
							removeDialog(DIALOG_ALERT);
						}
						break;
						default: {
						}
						break;
						}
					}
				};

				// display the server message or a message for the result code
				if (testResult.size() > 1) {
					alertDialog.setMessage((CharSequence) testResult.get(1));
				} else {
					if ("5".equals(code)) {
						alertDialog
						.setMessage(getString(R.string.test_website_exist));
					} else if ("3".equals(code)) {
						alertDialog.setMessage(getString(R.string.could_not_connect));

						// Create a Button2 (Retry)
						alertDialog.setButton2(
								getString(R.string.retry),
								buttonListener);
					} else if ("2".equals(code)) {
						alertDialog
						.setMessage(getString(R.string.test_website_timeout_msg));
						alertDialog.setButton2(
								getString(R.string.retry),
								buttonListener);
					}
				}
				return alertDialog;
			} else {
				return null;
			}
		}
		}
		return null;
	}

	/**
	 * Starts the server check: it shows the progress dialog, creates the task, attaches this
	 * activity as listener, points the task at the data center's customer service URL, and
	 * executes it with the website name as its only parameter.
	 */
	public final void runWebsiteTest() {

		showDialog(DIALOG_PROGRESS);

		testTask = new ServerCallTask(1);

		// The listener is set under the task's monitor, the same lock the progress dialog's Cancel
		// uses to clear it.
		synchronized (testTask) {
			testTask.listener = this;
		}

		String baseUrl = AppUtils.getDataCenterUrl(this) + "/customer/customerService";
		// set url
		testTask.baseUrl = baseUrl;

		// websiteName holds the field text as last read by syncWebsiteName(true) in nextListener.
		String[] parameters = new String[] { websiteName };
		// setBusy(false) here is reversed by setBusy(true) in onTestComplete or in the progress
		// dialog's Cancel.
		AppUtils.setBusy(this, false);
		testTask.execute(parameters);
	}
	/*
	 * Make sure that the website name has 15 characters max
	 */
	public final void syncWebsiteName(boolean isReadFromView) {
		// Reading needs no trim, because the length filter already caps the field at 15
		// characters.
		if(isReadFromView) {
			// Read from View
			websiteName = ((EditText) findViewById(R.id.reg_form_website))
					.getText().toString();
		} else {
			// Write to View
			if (websiteName.length() > 15) {
				// Website name can allow only 15 characters
				websiteName = websiteName.substring(0, 15);
			}
			((EditText) findViewById(R.id.reg_form_website)).setText(websiteName);
		}
	}
	/**
	 * Returns the current field text with action "action_back" and RESULT_OK, so the calling step
	 * can go back and keep the name.
	 */
	public final View.OnClickListener backListener = new View.OnClickListener() {
		public void onClick(View v) {
			// read website name from the field
			syncWebsiteName(true);
			Intent result = new Intent();
			result.putExtra("action", "action_back");
			result.putExtra("websitename", websiteName);
			setResult(RESULT_OK, result);
			finish();
		}
	};

	public final View.OnClickListener cancelListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Cancel returns no data, so the calling step gets no website name.
			setResult(RESULT_CANCELED, null);
			finish();
		}
	};
	public final View.OnClickListener nextListener = new View.OnClickListener() {
		public void onClick(View v) {
			// read website name from the field
			syncWebsiteName(true);

			// Validate
			boolean valid = AppUtils.validateRequiredFields(SignupWebsiteNameActivity.this, requiredFields, toast);
			if(valid) {
				// Verify Website-name pattern
				if(false == websitePattern.matcher(websiteName).matches()) {
					// Display Alert
					AppUtils.showToastWithView(SignupWebsiteNameActivity.this, toast, getString(R.string.website_invalid));
					((EditText)findViewById(R.id.reg_form_website)).requestFocus();
					valid = false;
				}
			}

			if (!valid) {
				return;
			} else {
				// Without a network, no server call is made; a one-off alert with an info icon is
				// shown instead.
				if (AppUtils.isNetworkAvailable(SignupWebsiteNameActivity.this)) {
					// run test server
					runWebsiteTest();
				} else {
					View layout = View.inflate(
							SignupWebsiteNameActivity.this,
							R.layout.no_internet_dialog, null);
					((ImageView) layout.findViewById(R.id.image)).setImageResource(android.R.drawable.ic_dialog_info);
					TextView text = (TextView) layout.findViewById(R.id.text);
					text.setText(getString(R.string.test_website_no_internet_msg));

					// This local variable shadows the field, so the alertDialog field only ever
					// holds the managed DIALOG_ALERT.
					AlertDialog alertDialog = new AlertDialog.Builder(
							SignupWebsiteNameActivity.this)
					.create();
					// Not cancelable, so only Close dismisses it.
					alertDialog.setCancelable(false);
					alertDialog.setCustomTitle(layout);
					alertDialog.setButton(getString(R.string.close),
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
						}
					});
					alertDialog.show();
				}
			}
		}
	};

	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
		// Builds the same result as backListener, but leaves finishing to super.onKeyDown's
		// default back handling.
		case KeyEvent.KEYCODE_BACK:
			syncWebsiteName(true);
			Intent result = new Intent();
			result.putExtra("websitename", websiteName);
			result.putExtra("action", "action_back");
			setResult(RESULT_OK, result);
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public final void onTestComplete(ArrayList result) {
		Log.i("SignupWebsiteNameActivity", "testComplete " + result);
		testResult = result;
		removeDialog(DIALOG_PROGRESS);

		if (testResult != null) {
			String code = (String) result.get(0);
			if (code.equals("1")) {
				// succeed
				Intent i = new Intent();
				i.putExtra("websitename", websiteName);
				i.putExtra("action", "next_back");
				setResult(RESULT_OK, i);
				finish();
			} else if (code.equals("0")) {
				// Cleared first, so that only the branch below can leave an alert pending.
				currentDialog = 0;
				if (!paused) {
					showDialog(DIALOG_ALERT);
				} else {
					// show the dialog when the activity is resumed
					currentDialog = DIALOG_ALERT;
				}
			} else {
				// timeout or other problem
				currentDialog = 0;
				if (!paused) {
					showDialog(DIALOG_ALERT);
				} else {
					// show the dialog when the activity is resumed
					currentDialog = DIALOG_ALERT;
				}
			}
		}
		// Runs for every result, null included, undoing runWebsiteTest's setBusy(false).
		AppUtils.setBusy(this, true);
	}

	@Override
	public final void progressUpdate(int value, int count) {
		if (value == 0) {
			progressDialog.setMessage(getString(R.string.please_wait));
		} else if (value == 1) {
			progressDialog.setMessage(getString(R.string.trying_again));
		} else if (value == 2) {
			progressDialog.setMessage(getString(R.string.please_wait));
		}
	}

	@Override
	public final void onPause() {
		Log.i("SignupWebsiteNameActivity", "onPause");
		paused = true;

        // While finishing, the keyboard is hidden directly through InputMethodManager using the
        // focused view's window token; otherwise AppUtils.hideSoftInput is given the focused view.
        if( isFinishing() ) {
    		// Hide keyboard before finishing the activity.
    		Log.i("SignupWebsiteNameActivity", "onPause force hide softkey if isFinishing:"+isFinishing());
        	View focused = getCurrentFocus();
        	if (focused != null) {
        		((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
        		.hideSoftInputFromWindow(focused.getWindowToken(),0);
        	}
        } else {
        	AppUtils.hideSoftInput(getCurrentFocus());
        }
        super.onPause();
	}

	@Override
	public final void onResume() {
		Log.i("SignupWebsiteNameActivity", "onResume");
		paused = false;
		com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppendedValueFirst(currentDialog, "SignupWebsiteNameActivity",
				new StringBuilder("onResume mCurrentDlg:"));
		// Shows a failure alert deferred by onTestComplete or restored from the saved state, then
		// resets the field to 0 so the alert is shown only once.
		if (currentDialog != 0) {
			com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppendedValueFirst(currentDialog, "SignupWebsiteNameActivity",
					new StringBuilder("onResume showDialog:"));
			showDialog(currentDialog);
			currentDialog = 0;
		}

		if ( Integer.valueOf(Build.VERSION.SDK) < 14 ) {
			AppUtils.showSoftInput(this);
		}

		super.onResume();
	}
}
