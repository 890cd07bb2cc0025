package com.renvorio.doforms.android.activities.signup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.text.method.TextKeyListener;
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

/**
 * Sign-up step for first and last name. Both are returned with "action_back" or "next_back", or
 * RESULT_CANCELED on cancel.
 */
public class SignupFirstLastNameActivity extends DoFormsBaseActivity {
private static final String TAG = "SignupFirstLastNameActivity";

    /** used to specified action sent to invoking activity if cancel */
	public static final int resultCanceled = Activity.RESULT_CANCELED;

    public Button backButton;      /** pointer to Back button */
    public Button cancelButton;    /** pointer to Cancel button */
    public Button nextButton;      /** pointer to Next button */

    public EditText nameField = null;     /** pointer to First Name or Last Name field */
    public String firstName = "";      /** User provided first name */
    public String lastName = "";       /** User provided last name */
	/** a list of required fields */
	public final Vector<Object[]> requiredFields = new Vector<Object[]>();

    /** Application Toast pointer, handle to prevent overlapped Toasts */
    public Toast toast;

    /**
	 * Initializes the text fields used in this screen from firstName and lastName
	 *
	 * @param save   If true then we are saving field value to variable, otherwise we are setting field to variable value
	 */
	public final void syncNameFields(boolean save) {
        // Values are trimmed when saved, so "  Ann " is returned as "Ann", while the fields keep
        // the spaces.
        if (save) {
            firstName = ((EditText)findViewById(R.id.reg_form_firstname)).getText().toString().trim();
            lastName = ((EditText)findViewById(R.id.reg_form_lastname)).getText().toString().trim();
        }
        else {
            // Same 500-character cap as the LengthFilter, applied to values that came from the
            // intent.
            if (firstName.length() > 500) {
                firstName = firstName.substring(0, 500);
            }
            if (lastName.length() > 500) {
                lastName = lastName.substring(0, 500);
            }
            ((EditText)findViewById(R.id.reg_form_firstname)).setText(firstName);
            ((EditText)findViewById(R.id.reg_form_lastname)).setText(lastName);
        }
    }

    /**
     * This is called when the activity is being created.
     * The Intent's extras may contain the "firstname" and "lastname" values, to pre-populate
     * the fields.
     * @see android.app.Activity#onCreate
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retrieve previous values from the intent extras
        Intent intent = getIntent();
        // Read here so that syncNameFields(false) at the end of onCreate can put them into the
        // fields.
        if (intent != null) {
            firstName = intent.getStringExtra("firstname") != null ? intent.getStringExtra("firstname") : "";
            lastName = intent.getStringExtra("lastname") != null ? intent.getStringExtra("lastname") : "";
        }

        AppUtils.setActivityContentView(this, R.layout.signup_firstlast_name);
        AppUtils.setTitleText(this, getString(R.string.firsttimesetup));

        // Display the required field asterisks
        ((TextView)findViewById(R.id.reg_form_required)).setText(Html.fromHtml(
                "<font color=\"red\"><i>*</i></font> "+((TextView)findViewById(R.id.reg_form_required)).getText()
                ));

        // Display the required field asterisks
        ((TextView)findViewById(R.id.reg_form_firstname_label)).setText(Html.fromHtml(
                ((TextView)findViewById(R.id.reg_form_firstname_label)).getText()+"<font color=\"red\"><i>*</i></font>&nbsp;"
                ));
        ((TextView)findViewById(R.id.reg_form_lastname_label)).setText(Html.fromHtml(
                ((TextView)findViewById(R.id.reg_form_lastname_label)).getText()+"<font color=\"red\"><i>*</i></font>&nbsp;"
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
        // One filter array is shared by both name fields, capping each at 500 characters.
        filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(500);

        // Setup mandatory first name field
        nameField = (EditText)findViewById(R.id.reg_form_firstname);
        nameField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23.0F);
        // Capitalizes the first letter of each sentence as it is typed; the false argument leaves
        // auto-text off.
        nameField.setKeyListener(new TextKeyListener(TextKeyListener.Capitalize.SENTENCES, false));
        nameField.setFilters(filterArray);
        // Both name fields are required, unlike the e-mail screen, where only the first field is
        // listed.
        requiredFields.add(new Object[] { nameField, getString(R.string.firstname_required) });

        // Setup mandatory last name field
        nameField = (EditText)findViewById(R.id.reg_form_lastname);
        nameField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23.0F);
        nameField.setKeyListener(new TextKeyListener(TextKeyListener.Capitalize.SENTENCES, false));
        nameField.setFilters(filterArray);
        requiredFields.add(new Object[] { nameField, getString(R.string.lastname_required) });

        // To enable the soft keyboard opening up on initial creation for older versions
        if (Integer.valueOf(android.os.Build.VERSION.SDK) < 14) {
            InputMethodManager inputMgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputMgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }

        toast = new Toast(this);

        // Runs last, once the fields exist and their filters are set.
        syncNameFields(false);
    }

    /**
     * This handles onClick event for the "Back" button.
     * It sets return status to RESULT_OK and provides the collected firstname and lastname
     * to the calling activity.
     */
    public final View.OnClickListener backListener = new View.OnClickListener() {
		public void onClick(View v) {
            syncNameFields(true);
			Intent intent = new Intent();
            intent.putExtra("firstname", firstName);
            intent.putExtra("lastname", lastName);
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
     * It sets return status to RESULT_OK and provides the collected firstname and lastname
     * to the calling activity.
     */
    public final View.OnClickListener nextListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The fields are checked before the values are saved and trimmed, so nothing is stored
			// or returned when validation fails.
			if (AppUtils.validateRequiredFields(SignupFirstLastNameActivity.this, requiredFields, toast)) {
                syncNameFields(true);
                Intent intent = new Intent();
                intent.putExtra("firstname", firstName);
                intent.putExtra("lastname", lastName);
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
        // Only the result is set here. The default back handling then closes the activity with it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            syncNameFields(true);
            Intent intent = new Intent();
            intent.putExtra("firstname", firstName);
            intent.putExtra("lastname", lastName);
            intent.putExtra("action", "action_back");
            setResult(Activity.RESULT_OK, intent);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * @see android.app.Activity#onPause
     */
    @Override
    public final void onPause() {
        Log.i(TAG, "onPause");
        // When finishing, the keyboard is hidden through InputMethodManager on the focused view's
        // window. Otherwise AppUtils.hideKeyboard is used.
        if (isFinishing()) {
            Log.i(TAG, "onPause force hide softkey if isFinishing:" + isFinishing());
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
