/*
 * Collects and checks the new account's password and its confirmation as one step of the signup
 * flow, and returns results to the screen that started it. Incoming extras prefill both fields,
 * and syncPasswordFields copies values between the two fields and the password strings, reading
 * the fields before any result is built or checked. Back, from either the button or the key,
 * returns RESULT_OK with action "action_back" and the current values, while cancel returns
 * RESULT_CANCELED. Next checks required fields, length and equality. It then either opens the
 * review screen when a "primaryuse" extra is present, or returns the values with action
 * "next_back". A "next_back" reply from the review screen is passed up in the same way.
 */
package com.renvorio.doforms.android.activities.signup;

import android.content.Context;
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
import com.renvorio.doforms.android.utilities.StringUtils;

import java.util.Vector;

public class SignupPasswordActivity extends DoFormsBaseActivity {
    public static final int DEFAULT_FLAG = 0;
    public Button backButton;
    public Button cancelButton;
    public Button nextButton;
    /**
     * Reassigned in onCreate, first to the password field and then to the confirmation field, so
     * after setup it refers to the confirmation field.
     */
    public EditText passwordField = null;
    /**
     * Current password text, set from the intent in onCreate and refreshed from the field by
     * syncPasswordFields(true) before every result or check.
     */
    public String password = "";
    public String passwordConfirm = "";
    /**
     * Each entry pairs an EditText with the message shown when it is empty. Entries are added in
     * the order password, then confirmation, and are handed to validateRequiredFields.
     */
    public final Vector<Object[]> requiredFields = new Vector<Object[]>();
    /**
     * One Toast, created in onCreate and reused for every validation message.
     */
    public Toast toast;

    public final View.OnClickListener backListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The fields are read first so the result carries what is typed now, not what came in
            // with the intent.
            syncPasswordFields(true);
            Intent i = new Intent();
            i.putExtra("action", "action_back");
            i.putExtra("password", password);
            i.putExtra("passwordconfirm", passwordConfirm);
            setResult(RESULT_OK, i);
            finish();
        }

    };

    public final View.OnClickListener cancelListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            setResult(RESULT_CANCELED, null);
            finish();
        }
    };

    public final View.OnClickListener nextListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            syncPasswordFields(true);
            boolean validated = true;
            // The required-field check runs first, and the length and match checks below run only
            // while validated is still true, so later checks are skipped once one fails.
            validated = AppUtils.instance.validateRequiredFields(SignupPasswordActivity.this, requiredFields, toast);
            // Length must be 6 to 20 characters inclusive. For example, "abc12" (5 characters)
            // fails and moves focus to the password field, while 20 characters pass; the input
            // filter already stops typing past 20.
            if (validated && (password.length() < 6 || password.length() > 20)) {
                validated = false;
                AppUtils.showToastWithView(SignupPasswordActivity.this, toast, getString(R.string.password_min_length));
                ((EditText) findViewById(R.id.reg_form_password)).requestFocus();
            }
            // The comparison is exact, case included, and a mismatch moves focus to the
            // confirmation field.
            if (validated && !password.equals(passwordConfirm)) {
                AppUtils.showToastWithView(SignupPasswordActivity.this, toast, getString(R.string.password_not_match));
                ((EditText) findViewById(R.id.reg_form_password_confirm)).requestFocus();
                validated = false;
            }
            if (validated) {
                // A non-empty "primaryuse" extra decides whether this screen goes on to review and
                // submit, or returns to its caller.
                String account = getIntent().getStringExtra("primaryuse");
                if (!StringUtils.isNullOrEmpty(account)) {
                    Intent intent = new Intent(getApplicationContext(), SignupReviewSubmitActivity.class);
                    // All incoming extras are copied first, then "password" is set again so the
                    // value just typed replaces the incoming one.
                    intent.putExtras(getIntent());
                    intent.putExtra("password", password);
                    // Request code 1; the reply arrives in onActivityResult.
                    startActivityForResult(intent, 1);
                } else {
                    Intent i = new Intent();
                    i.putExtra("password", password);
                    i.putExtra("passwordconfirm", passwordConfirm);
                    // On this path the caller gets both values and decides what comes next.
                    i.putExtra("action", "next_back");
                    setResult(RESULT_OK, i);
                    finish();
                }
            }
        }
    };

    /**
     * Only an OK reply that carries data with action "next_back" closes this screen, and it passes
     * the action up with no password extras. An OK reply with any other action leaves the screen
     * open, and all other replies go to the superclass.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && data != null) {
            String action = data.getStringExtra("action");
            if ("next_back".equals(action)) {
                Intent i = new Intent();
                i.putExtra("action", action);
                setResult(RESULT_OK, i);
                finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            // Prefill values, which syncPasswordFields(false) pushes into the fields at the end of
            // onCreate.
            password = intent.getStringExtra("password");
            passwordConfirm = intent.getStringExtra("passwordconfirm");
        }
        // Fill in the layout
        AppUtils.instance.setActivityContentView(this, R.layout.signup_password);
        AppUtils.instance.setTitleText(this, getString(R.string.firsttimesetup));

        ((TextView) findViewById(R.id.reg_form_required)).setText(Html
                .fromHtml("<font color=\"red\"><i>*</i></font> " + ((TextView) findViewById(R.id.reg_form_required)).getText()));
        ((TextView) findViewById(R.id.reg_form_password_label)).setText(Html.fromHtml(((TextView) findViewById(R.id.reg_form_password_label)).getText()
                + "<font color=\"red\"><i>*</i></font>&nbsp;"));
        ((TextView) findViewById(R.id.reg_form_password_confirm_label)).setText(Html.fromHtml(((TextView) findViewById(R.id.reg_form_password_confirm_label))
                .getText() + "<font color=\"red\"><i>*</i></font>&nbsp;"));

        // Set up the standard back, cancel, and next buttons.
        backButton = (Button) findViewById(R.id.back_button);
        cancelButton = (Button) findViewById(R.id.cancel_button);
        nextButton = (Button) findViewById(R.id.next_button);

        backButton.setOnClickListener(backListener);
        cancelButton.setOnClickListener(cancelListener);
        nextButton.setOnClickListener(nextListener);

        // Set required fields
        passwordField = (EditText) findViewById(R.id.reg_form_password);
        passwordField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
        // One length filter of 20 is shared by both fields and matches the upper bound checked in
        // nextListener.
        InputFilter filters[] = new InputFilter[1];
        filters[0] = new InputFilter.LengthFilter(20);
        passwordField.setFilters(filters);
        requiredFields.add(new Object[]{passwordField, getString(R.string.password_required)});
        passwordField = (EditText) findViewById(R.id.reg_form_password_confirm);
        passwordField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
        passwordField.setFilters(filters);
        requiredFields.add(new Object[]{passwordField, getString(R.string.password_confirm_required)});
        // fill data to view
        if (Integer.valueOf(android.os.Build.VERSION.SDK) < 14)   // for below api-14, android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH
            ((InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED,
                    InputMethodManager.HIDE_IMPLICIT_ONLY);
        toast = new Toast(this);
        // Writes the prefilled strings into the two fields.
        syncPasswordFields(false);
    }

    /**
     * The back key mirrors backListener but does not call finish. The result is set before
     * super.onKeyDown handles the key, so whatever closes the screen afterwards delivers it.
     */
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            syncPasswordFields(true);
            Intent i = new Intent();
            i.putExtra("password", password);
            i.putExtra("passwordconfirm", passwordConfirm);
            i.putExtra("action", "action_back");
            setResult(RESULT_OK, i);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final void onPause() {
        Log.i("SignupPasswordActivity", "onPause");
        // When finishing, the keyboard is hidden directly with the focused view's window token,
        // and nothing is hidden if no view has focus. Otherwise AppUtils handles the hiding.
        if (isFinishing()) {
            Log.i("SignupPasswordActivity", "onPause force hide softkey if isFinishing:" + isFinishing());
            View focused = getCurrentFocus();
            if (focused != null) {
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focused.getWindowToken(), 0);
            }
        } else {
            AppUtils.instance.hideSoftInput(this.getCurrentFocus());
        }
        super.onPause();
    }

    @Override
    public final void onResume() {
        Log.i("SignupPasswordActivity", "onResume");
        // Below API 14 the keyboard is shown on every resume, just as onCreate forces it at start.
        if (Integer.valueOf(android.os.Build.VERSION.SDK) < 14) {   // for below api-14, android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH
            AppUtils.instance.showSoftInput(this);
        }
        super.onResume();
    }

    /**
     * With read true, both fields are copied into password and passwordConfirm; with read false,
     * those strings are written into the fields. Each call looks the fields up by id rather than
     * going through passwordField.
     */
    public final void syncPasswordFields(boolean read) {
        if (read) {
            password = ((EditText) findViewById(R.id.reg_form_password)).getText().toString();
            passwordConfirm = ((EditText) findViewById(R.id.reg_form_password_confirm)).getText().toString();
        } else {
            ((EditText) findViewById(R.id.reg_form_password)).setText(password);
            ((EditText) findViewById(R.id.reg_form_password_confirm)).setText(passwordConfirm);
        }
    }
}
