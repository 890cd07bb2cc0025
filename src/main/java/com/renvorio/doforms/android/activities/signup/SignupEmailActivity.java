package com.renvorio.doforms.android.activities.signup;

import android.app.Activity;
import android.content.Intent;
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
import com.renvorio.doforms.android.activities.DoFormsBaseActivity;
import com.renvorio.doforms.android.utilities.AppUtils;

import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Sign-up step that asks for an e-mail address twice and returns both to the caller, with an
 * "action" extra of "action_back" or "next_back", or RESULT_CANCELED on cancel.
 */
public class SignupEmailActivity extends DoFormsBaseActivity {
	private static final String TAG = "SignupEmailActivity";

    /** used to specified action sent to invoking activity if cancel */
	public static final int resultCanceled = Activity.RESULT_CANCELED;

    public Button backButton;      /** pointer to Back button */
    public Button cancelButton;    /** pointer to Cancel button */
    public Button nextButton;      /** pointer to Next button */

    public EditText emailField = null;  /** pointer to e-mail address field */
    public String emailAddress = "";   /** User provided e-mail address */
    public String emailAddressConfirm = "";    /** User provided e-mail address confirmation */

	/** a list of required fields */
	public final Vector<Object[]> requiredFields = new Vector<Object[]>();

    /** Application Toast pointer, handle to prevent overlapped Toasts */
    public Toast toast;

    public SignupEmailActivity() {
        // The compiled pattern is not kept
        Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");
    }

    /**
	 * Initializes the text fields used in this screen from emailAddress and emailAddressConfirm
	 *
	 * @param save   If true then we are saving field value to variable, otherwise we are setting field to variable value
	 */
	public final void syncEmailFields(boolean save) {
        // Saved values are taken exactly as typed, without trimming, so surrounding spaces reach
        // checkEmail and the equality check.
        if (save) {
            emailAddress = ((EditText)findViewById(R.id.reg_form_email)).getText().toString();
            emailAddressConfirm = ((EditText)findViewById(R.id.reg_form_email_confirm)).getText().toString();
        }
        else {
            // Applies the same 500-character cap as the LengthFilter to values that came from the
            // intent; a 612-character extra keeps its first 500 characters.
            if (emailAddress.length() > 500) {
                emailAddress = emailAddress.substring(0, 500);
            }
            if (emailAddressConfirm.length() > 500) {
                emailAddressConfirm = emailAddressConfirm.substring(0, 500);
            }
            ((EditText)findViewById(R.id.reg_form_email)).setText(emailAddress);
            ((EditText)findViewById(R.id.reg_form_email_confirm)).setText(emailAddressConfirm);
        }
    }

    /**
     * This is called when the activity is being created.
     * The Intent's extras may contain the "emailaddress" and "emailaddressconfirm" values, to pre-populate
     * the fields.
     * @see android.app.Activity#onCreate
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retrieve previous values from the intent extras
        Intent intent = getIntent();
        // Extras are read here because syncEmailFields(false) at the end of onCreate writes these
        // variables into the fields.
        if (intent != null) {
            emailAddress = intent.getStringExtra("emailaddress");
            emailAddressConfirm = intent.getStringExtra("emailaddressconfirm");
            if (emailAddress == null) {
                emailAddress = "";
            }
            if (emailAddressConfirm == null) {
                emailAddressConfirm = "";
            }
        }

        // The layout must be set before any findViewById call below.
        AppUtils.setActivityContentView(this, R.layout.signup_email);
        AppUtils.setTitleText(this, getString(R.string.firsttimesetup));

        // Display the required field asterisks
        ((TextView)findViewById(R.id.reg_form_required)).setText(Html.fromHtml(
                "<font color=\"red\"><i>*</i></font> "+((TextView)findViewById(R.id.reg_form_required)).getText()
                ));

        // Display the required field asterisks
        ((TextView)findViewById(R.id.reg_form_email_label)).setText(Html.fromHtml(
                ((TextView)findViewById(R.id.reg_form_email_label)).getText()+"<font color=\"red\"><i>*</i></font>&nbsp;"
                ));
        ((TextView)findViewById(R.id.reg_form_email_confirm_label)).setText(Html.fromHtml(
                ((TextView)findViewById(R.id.reg_form_email_confirm_label)).getText()+"<font color=\"red\"><i>*</i></font>&nbsp;"
                ));

        // Get references to the buttons
        backButton = (Button) findViewById(R.id.back_button);
        cancelButton = (Button) findViewById(R.id.cancel_button);
        nextButton = (Button) findViewById(R.id.next_button);

        // Specify some callbacks
        backButton.setOnClickListener(backListener);
        cancelButton.setOnClickListener(cancelListener);
        nextButton.setOnClickListener(nextListener);

        // Object placeholder for limiting EditText fields to 500 characters
        InputFilter[] filterArray;
        // One filter array serves both fields, so typed and pasted text is capped at 500
        // characters in each.
        filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(500);

        // Setup mandatory email address field
        emailField = (EditText)findViewById(R.id.reg_form_email);
        emailField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23.0F);
        emailField.setFilters(filterArray);
        // Only the address field is listed as required. An empty confirmation is caught later by
        // the equality check in nextListener.
        requiredFields.add(new Object[] { emailField, getString(R.string.email_required) });

        // Setup mandatory email address confirmation field
        emailField = (EditText)findViewById(R.id.reg_form_email_confirm);
        emailField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23.0F);
        emailField.setFilters(filterArray);

        // To enable the soft keyboard opening up on initial creation for older versions
        if (Integer.valueOf(android.os.Build.VERSION.SDK) < 14) {
            InputMethodManager inputMgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputMgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }

        // This single Toast is handed to AppUtils so that a new message can replace the one on
        // screen.
        toast = new Toast(this);

        // Runs last, once the fields exist and their filters are set.
        syncEmailFields(false);
    }

    /**
     * This handles onClick event for the "Back" button.
     * It sets return status to RESULT_OK and provides the collected e-mail address and confirmation
     * to the calling activity.
     */
    public final View.OnClickListener backListener = new View.OnClickListener() {
		public void onClick(View v) {
            // Field text is copied into the variables first, so the returned extras hold what is
            // on screen.
            syncEmailFields(true);
			Intent intent = new Intent();
            intent.putExtra("emailaddress", emailAddress);
            intent.putExtra("emailaddressconfirm", emailAddressConfirm);
            intent.putExtra("action", "action_back");
            setResult(Activity.RESULT_OK, intent);
			finish();
		}
	};

    /**
     * This handles onClick event for the "Cancel" button.
     * It sets return status to RESULT_CANCELED.
     */
    public final View.OnClickListener cancelListener = new View.OnClickListener() {
		public void onClick(View v) {
			setResult(resultCanceled, null);
			finish();
		}
	};

    /**
     * This handles onClick event for the "Next" button.
     * It sets return status to RESULT_OK and provides the collected user specified e-mail address and confirmation
     * to the calling activity.
     */
    public final View.OnClickListener nextListener = new View.OnClickListener() {
		public void onClick(View v) {
            // Saved before validation because checkEmail and the equality test read the variables,
            // not the fields.
            syncEmailFields(true);

            // Three checks run in order: required fields, then format, then match. Each runs only
            // if the previous one passed, so only the first failure is reported.
            boolean isValid = false;
            isValid = AppUtils.validateRequiredFields(SignupEmailActivity.this, requiredFields, toast);

            if (isValid) {
                isValid = checkEmail(emailAddress);
                if (!isValid) {
                    AppUtils.showToastWithView(SignupEmailActivity.this, toast,
                        getString(R.string.email_invalid)
                        );
                    ((EditText)findViewById(R.id.reg_form_email)).requestFocus();
                }
            }

            // Validate that e-mail and confirmation are same
            if (isValid) {
                if (!emailAddress.equals(emailAddressConfirm)) {
                    AppUtils.showToastWithView(SignupEmailActivity.this, toast,
                        getString(R.string.email_not_match)
                        );
                    ((EditText)findViewById(R.id.reg_form_email_confirm)).requestFocus();
                    isValid = false;
                }
            }

            if (isValid) {
                Intent intent = new Intent();
                intent.putExtra("emailaddress", emailAddress);
                intent.putExtra("emailaddressconfirm", emailAddressConfirm);
                // "next_back" marks a forward step, as opposed to "action_back".
                intent.putExtra("action", "next_back");
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
		}
	};

    /**
     * Process Back button the same way as pressing the Back button.
     * @see android.app.Activity#onKeyDown(int,android.view.KeyEvent)
     */
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the result is set here. Returning super.onKeyDown lets the default back handling
        // close the activity with it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            syncEmailFields(true);
            Intent intent = new Intent();
            intent.putExtra("emailaddress", emailAddress);
            intent.putExtra("emailaddressconfirm", emailAddressConfirm);
            intent.putExtra("action", "action_back");
            setResult(Activity.RESULT_OK, intent);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Check that e-mail address string is valid.
     *
     * @param email  e-mail address string to check
     * @return boolean  Returns true if parameter email string is correct format
     *
     * Algorithm
     * 1.	Make sure string contains '@' sign
     * 2.	Separate string into two parts, before '@" and after
     * 3.	Make sure after '@' part contains at least one '.'
     */
    private boolean checkEmail(String email) {
        Log.i(TAG, "checkEmail:"+email);

        // The whole string must match the pattern first. The segment checks below run only on
        // strings it accepts.
        Matcher m = AppUtils.EMAIL_PATTERN.matcher(email);
        boolean isValid = m.matches();

        // if the pattern above fail, 'isValid' is false
        if (isValid) {
            // get the part after '@'
            String strTemp = com.obvovan.ptouch.sdk.printdemo.SharedHelpers.substringAfterLast(1, email, "@");
            Log.d(TAG, "checkEmail.After @:"+strTemp);
            // A null or empty remainder fails the address.
            if ((strTemp == null) || (strTemp.equals(""))) {
                isValid = false;
            }
            else {
                // get substring in between '.'
                String str[] = strTemp.split("\\.");

                Log.d(TAG, "checkEmail.Array :"+str.length);
                // At least two segments are required: "example" alone gives one and fails, while
                // "example.com" gives two.
                if (str.length > 1) {  // minimum two segment expected (server and pathway).
                    // check each substring length > 0
                    for (int kk=0; kk < str.length; kk++) {
                        Log.d(TAG, "checkEmail.arr["+kk+"]="+str[kk]);
                        if ((str[kk] == null) || (str[kk].length() < 1)) {
                            isValid = false;
                            break;
                        }
                    }
                }
                else {
                    isValid = false;
                }
            }
        }
        return isValid;
    }

    /**
     * @see android.app.Activity#onPause
     */
    @Override
    public final void onPause() {
        Log.i(TAG, "onPause");
        // When finishing, the keyboard is hidden through InputMethodManager using the focused
        // view's window. Otherwise AppUtils.hideKeyboard handles it.
        if (isFinishing()) {
            Log.i(TAG, "onPause force hide softkey if isFinishing:"+isFinishing());
            InputMethodManager inputMgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            View focused = getCurrentFocus();
            if (focused != null) {
                inputMgr.hideSoftInputFromWindow(focused.getWindowToken(), 0);
            }
        }
        else {
            AppUtils.hideSoftInput(getCurrentFocus());
        }
        super.onPause();
    }

    @Override
    public final void onResume() {
        Log.i(TAG, "onResume");

        // Counterpart of the keyboard toggle in onCreate, applied only below API level 14.
        if (Integer.valueOf(android.os.Build.VERSION.SDK) < 14) {
            AppUtils.showSoftInput(this);
        }
        super.onResume();
    }
}
