/*
 * Runs the sign-in page, where the user enters either a mobile number and PIN (loginMode 0) or an
 * e-mail address and password (loginMode 1) and switches between them with the banner, link or
 * hint views. Pressing connect goes through attemptConnect: the keyboard is hidden, network and
 * form are checked, then a Play Integrity token is requested and sent to VerifyIntegrityTokenTask,
 * whose callback either continues with onNextClick or exits the app. createNextIntent picks
 * request code 23 for mobile/PIN and 22 for e-mail/password, and onActivityResult branches on
 * those codes to add a partner page, start a download, recover a password or finish with the
 * result. CredentialWatcher enables connect only while both inputs hold enough text.
 */
package com.renvorio.doforms.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Insets;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowMetrics;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.TestAccountActivity;
import com.renvorio.doforms.android.activities.signup.SignupProcessActivity;
import com.renvorio.doforms.android.data.SignupProcessModel;
import com.renvorio.doforms.android.tasks.VerifyIntegrityTokenTask;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.GCMUtils;
import com.renvorio.doforms.android.utilities.IntegrityChecker;
import com.renvorio.doforms.android.utilities.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;

public final class SignInAction extends SignupAbstractSubmitFragment implements View.OnClickListener, VerifyIntegrityTokenTask.VerifyCallback {
    public Button backButton;
    public EditText credentialInput;
    public TextView credentialTitle;
    public TextView emailPasswordHint;
    public Button connectButton;
    public EditText pinInput;
    public TextView pinTitle;
    /**
     * Page the back button navigates to; set once in the constructor.
     */
    public final SignupBaseFragment step;
    /**
     * Shared by both inputs; it is added each time mobile mode is set up and never removed, so it
     * keeps running after a switch to e-mail mode.
     */
    public final TextWatcher credentialWatcher;
    public TextView switchCredentialLink;
    public View switchCredentialBanner;
    /**
     * 0 means mobile number and PIN, 1 means e-mail and password; onClick flips it and
     * updateCredentialMode rebuilds the form to match.
     */
    public int loginMode;
    /**
     * Recorded by onClick before it acts, so when attemptConnect runs this is the connect button,
     * which hideKeyboard and later onNextClick receive.
     */
    public View lastClickedView;
    public static final int INITIAL_MODE = 0;
    public final SignInAction self = this;

    public SignInAction(SignupBaseFragment step) {
        credentialWatcher = new CredentialWatcher(this);
        this.step = step;
        loginMode = INITIAL_MODE;
    }

    /**
     * Copies the two trimmed inputs into the shared SignupProcessModel: phone number and PIN in
     * mode 0, e-mail and password otherwise. Which model fields are filled therefore depends on
     * the mode at save time, for example the e-mail that onActivityResult reads for password
     * recovery.
     */
    @Override
    public final void saveData() {
        SignupProcessModel model = processActivity.model;
        if (loginMode == 0) {
            Log.i("g", "onClick: Connect by Mobile # and PIN");
            model.setPhoneNumber(credentialInput.getText().toString().trim());
            model.setPIN(pinInput.getText().toString().trim());
        } else {
            Log.i("g", "onClick: Connect by Email and Password");
            model.setEmail(credentialInput.getText().toString().trim());
            model.setPassword(pinInput.getText().toString().trim());
        }
    }

    /**
     * Each failed check returns early and the integrity check never starts; once it does, the flow
     * resumes asynchronously in IntegrityResult and then in onVerificationComplete.
     */
    public final void attemptConnect() {
        hideKeyboard(lastClickedView);
        if (!checkNetwork()) {
            return;
        }

        if (!validateForm()) {
            return;
        }
        // The IntegrityResult callback holds this fragment so it can either go on to onNextClick
        // or close the app.
        new IntegrityChecker(requireContext(), GCMUtils.getProjectNumber(requireContext()))
                .performStandardCheckWithNonce(new IntegrityResult(this));
    }

    /**
     * Rebuilds the form for the current loginMode. Both fields are emptied first, so text typed
     * under one mode is not judged by the other mode's filters and rules. Then the switch banner,
     * titles, link text, padding, hint visibility, input types and length filters are set. It is
     * called from onCreateView, where getView() is still null so no delayed runnable is posted,
     * and from onClick after each toggle.
     */
    public final void updateCredentialMode() {
        credentialInput.setText("");
        pinInput.setText("");
        Activity activity = requireActivity();
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) switchCredentialBanner.getLayoutParams();
        // In mobile mode the banner offers the switch to e-mail and is sized as a percentage of
        // the usable window width; for example a 1080-pixel window with no side insets and a value
        // of 40 gives 1080 * 40 / 100 = 432 pixels.
        if (loginMode == 0) {
            switchCredentialBanner.setBackground(getResources().getDrawable(R.drawable.sign_in_email_password_banner, requireActivity().getTheme()));
            int integer = getResources().getInteger(R.integer.signin_email_banner_width_percent);
            // API 30 and newer measure the current window minus the left and right system-bar
            // insets; older versions use the full display width from getMetrics.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                WindowMetrics currentWindowMetrics = activity.getWindowManager().getCurrentWindowMetrics();
                Insets insetsIgnoringVisibility = currentWindowMetrics.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
                layoutParams.width = (currentWindowMetrics.getBounds().width() - insetsIgnoringVisibility.left - insetsIgnoringVisibility.right) * integer / 100;
            } else {
                DisplayMetrics displayMetrics = new DisplayMetrics();
                Display defaultDisplay = activity.getWindowManager().getDefaultDisplay();
                defaultDisplay.getMetrics(displayMetrics);
                layoutParams.width = (displayMetrics.widthPixels * integer) / 100;
            }
            // A zero result, such as from a zero percentage, falls back to -2, the LayoutParams
            // WRAP_CONTENT value.
            if (layoutParams.width == 0) {
                layoutParams.width = -2;
            }
        } else {
            switchCredentialBanner.setBackground(getResources().getDrawable(R.drawable.sign_in_mobile_banner, requireActivity().getTheme()));
            layoutParams.width = -2;
        }
        // Second branch on the same mode; it sets texts, input behaviour and filters rather than
        // the banner.
        if (loginMode == 0) {
            credentialTitle.setText(getString(R.string.sign_in_mobile_number));
            pinTitle.setText(getString(R.string.sign_in_pin));
            switchCredentialLink.setText(getString(R.string.sign_in_email_and_password));
            switchCredentialLink.setPadding((int) getResources().getDimension(R.dimen.signin_email_banner_padding_start), switchCredentialLink.getPaddingTop(), switchCredentialLink.getPaddingRight(), switchCredentialLink.getPaddingBottom());
            emailPasswordHint.setVisibility(View.VISIBLE);
            // The PIN is masked.
            credentialInput.setInputType(InputType.TYPE_CLASS_NUMBER);
            pinInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            // Filters cap typing at 20 number characters and 8 PIN characters, the same maxima
            // that validateField enforces.
            credentialInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
            pinInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
            credentialInput.addTextChangedListener(credentialWatcher);
            pinInput.addTextChangedListener(credentialWatcher);
        } else {
            credentialTitle.setText(getString(R.string.sign_in_email));
            pinTitle.setText(getString(R.string.sign_in_password));
            switchCredentialLink.setText(getString(R.string.sign_in_mobile_number_and_pin));
            switchCredentialLink.setPadding((int) getResources().getDimension(R.dimen.signup_mobile_credential_padding_left), switchCredentialLink.getPaddingTop(), switchCredentialLink.getPaddingRight(), switchCredentialLink.getPaddingBottom());
            emailPasswordHint.setVisibility(View.GONE);
            // Empty filter arrays drop the
            // mobile-mode caps, but validateField still limits passwords to 20.
            pinInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            credentialInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            credentialInput.setFilters(new InputFilter[0]);
            pinInput.setFilters(new InputFilter[0]);
        }
        // The runnable is posted 300 ms later, and only when the fragment's view exists.
        View view = getView();
        if (view != null) {
            view.postDelayed(new KeyboardFocusRunnable(this, 1), 300);
        }
    }

    /**
     * When the page passed in is a PartnerInfoFragment, it is removed and the model's partner
     * fields (first and last name, partner phone, e-mail and state) are reset to empty strings. A
     * null or any other page only gets the delayed runnable.
     */
    @Override
    public final void onPageSelected(SignupBaseFragment signupBaseFragment) {
        if (signupBaseFragment != null && (signupBaseFragment instanceof PartnerInfoFragment)) {
            processActivity.removePage(signupBaseFragment);
            SignupProcessModel model = processActivity.model;
            model.setFirstName("");
            model.setLastName("");
            model.setPartnerPhone("");
            model.setPartnerEmail("");
            model.setPartnerState("");
        }
        View view = getView();
        if (view != null) {
            view.postDelayed(new KeyboardFocusRunnable(this, 0), 300);
        }
    }

    /**
     * Handles the result of the activity opened by createNextIntent. Nothing runs unless
     * returnedFromNext is set, and the AppUtils pending flag is cleared before the intent is
     * checked, even when the intent turns out to be null.
     */
    @Override
    public final void onActivityResult(int requestcode, int resultcode, Intent intent) {
        super.onActivityResult(requestcode, resultcode, intent);
        if (!returnedFromNext) {
            return;
        }
        AppUtils.setPendingFlag(getContext(), false);
        if (intent == null) {
            return;
        }
        // Code 23 is the mobile/PIN request set in createNextIntent.
        if (requestcode == 23) {
            // A "next_back" result carrying an "accountpartner" JSON array adds a
            // PartnerInfoFragment instead of finishing. A parse error is only printed; showStates
            // is then skipped, but the page is still added.
            if ("next_back".equals(intent.getStringExtra("action"))) {
                String stringExtra = intent.getStringExtra("accountpartner");
                if (stringExtra != null) {
                    PartnerInfoFragment partnerInfoFragment = new PartnerInfoFragment();
                    try {
                        partnerInfoFragment.showStates(new JSONArray(stringExtra));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    processActivity.addPage(partnerInfoFragment);
                    processActivity.sendSupportLog();
                    return;
                }
            }

            AppUtils appUtils = AppUtils.instance;
            SignupProcessActivity signupProcessActivity = processActivity;
            appUtils.getClass();
            // pending is decided before startDownloadIfNeeded runs. Customer-branded apps and apps
            // with signup disabled force it to false, and the latter also rewrite the returned
            // "signup" extra to false. Otherwise it comes from that extra.
            if (AppUtils.isCustomerBrandedApp(signupProcessActivity)) {
                pending = false;
            } else if (AppUtils.isSignupDisabled(processActivity)) {
                pending = false;
                intent.putExtra("signup", false);
            } else {
                pending = intent.getBooleanExtra("signup", false);
            }
            // When startDownloadIfNeeded returns true the activity stays open; otherwise the
            // intent is returned as RESULT_OK and the activity finishes.
            if (startDownloadIfNeeded()) {
                return;
            }
            processActivity.setResult(Activity.RESULT_OK, intent);
            processActivity.finish();
        } else if (requestcode == 22) {
            // Extra "14" (Forgot password) asks the data center to mail a reset link to the e-mail address.
            if (intent.getBooleanExtra("14", false)) {
                // The address comes from the model, which saveData fills in e-mail mode. The task
                // runs only with network and a valid address, and either way the method returns
                // without finishing.
                String email = processActivity.model.getEmail();
                if (checkNetwork() && StringUtils.validEmail(email)) {
                    new SignupDataCenterSelectFragment.PasswordRecoveryTask(this, email).execute(new Void[0]);
                }
                return;
            }
            // "20" sends the user back one page instead of finishing.
            if (intent.getBooleanExtra("20", false)) {
                goToPreviousPage();
                return;
            }
            pending = intent.getBooleanExtra("signup", false);
            if (startDownloadIfNeeded()) {
                return;
            }
            processActivity.setResult(Activity.RESULT_OK, intent);
            processActivity.finish();
        } else if (requestcode == 25) {
            // Code 25 passes the current pending value back as "signup"; any other action leaves
            // the activity open.
            if (intent != null && "next_back".equals(intent.getStringExtra("action"))) {
                intent.putExtra("signup", pending);
                processActivity.setResult(Activity.RESULT_OK, intent);
                processActivity.finish();
            }
        }
    }

    /**
     * Views are matched by id. Any of the three switch views flips loginMode between 0 and 1 and
     * rebuilds the form, back navigates to step, and connect starts attemptConnect. A click on any
     * other view is only recorded.
     */
    @Override
    public final void onClick(View view) {
        Log.i("g", "onClick");
        int id = view.getId();
        lastClickedView = view;
        if (id == switchCredentialBanner.getId() || id == switchCredentialLink.getId() || id == emailPasswordHint.getId()) {
            if (loginMode == 0) {
                loginMode = 1;
            } else {
                loginMode = 0;
            }
            updateCredentialMode();
        } else if (id == backButton.getId()) {
            Log.i("g", "onClick backToHomeBtn");
            navigateTo(step);
        } else if (id == connectButton.getId()) {
            Log.i("g", "onClick connectBtn");
            attemptConnect();
        }
    }

    /**
     * Inflates the layout, binds views and click listeners, sizes the footer buttons, and finally
     * applies the current mode. updateCredentialMode runs last because it needs every field bound.
     */
    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        Log.i("g", "onCreateView");
        View inflate = layoutInflater.inflate(R.layout.signup_connect, viewGroup, false);
        credentialTitle = (TextView) inflate.findViewById(R.id.credential_title);
        credentialInput = (EditText) inflate.findViewById(R.id.credential);
        pinTitle = (TextView) inflate.findViewById(R.id.pin_title);
        pinInput = (EditText) inflate.findViewById(R.id.pin);
        switchCredentialBanner = inflate.findViewById(R.id.switch_credential_banner);
        switchCredentialLink = (TextView) inflate.findViewById(R.id.switch_credential);
        emailPasswordHint = (TextView) inflate.findViewById(R.id.email_password_hint);

        // Footer button 3 serves as back and button 1 as connect; button 2 is hidden further down.
        backButton = (Button) inflate.findViewById(R.id.workforce_footer_button_3);
        connectButton = (Button) inflate.findViewById(R.id.workforce_footer_button_1);

        switchCredentialBanner.setOnClickListener(this);
        switchCredentialLink.setOnClickListener(this);
        emailPasswordHint.setOnClickListener(this);
        LinearLayout linearLayout = (LinearLayout) inflate.findViewById(R.id.footer_buttons_2);
        if (linearLayout != null) {
            ((LinearLayout.LayoutParams) linearLayout.getLayoutParams()).width = -2;
        }
        // Each footer button gets half the usable width; for example 1080 pixels with no side
        // insets gives 540 each.
        int i;
        Activity activity = requireActivity();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            WindowMetrics currentWindowMetrics = activity.getWindowManager().getCurrentWindowMetrics();
            Insets insetsIgnoringVisibility = currentWindowMetrics.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
            i = (currentWindowMetrics.getBounds().width() - insetsIgnoringVisibility.left - insetsIgnoringVisibility.right) / 2;
        } else {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            Display defaultDisplay = activity.getWindowManager().getDefaultDisplay();
            defaultDisplay.getMetrics(displayMetrics);
            i = displayMetrics.widthPixels / 2;
        }

        if (backButton != null) {
            backButton.setOnClickListener(this);
            backButton.setWidth(i);
        }
        if (connectButton != null) {
            connectButton.setText(getString(R.string.sign_in));
            connectButton.setOnClickListener(this);
            connectButton.setWidth(i);
        }
        Button forgotPasswordButton = (Button) inflate.findViewById(R.id.workforce_footer_button_2);
        if (forgotPasswordButton != null) {
            forgotPasswordButton.setVisibility(View.GONE);
        }
        updateCredentialMode();
        return inflate;
    }

    /**
     * Empties both inputs before the fragment is destroyed, so typed credentials are not left in
     * the views.
     */
    @Override
    public final void onDestroy() {
        if (credentialInput != null) {
            credentialInput.setText("");
        }
        if (pinInput != null) {
            pinInput.setText("");
        }
        super.onDestroy();
    }

    /**
     * Asks for the soft keyboard on the credential field, then shows the customer's header banner
     * in branded builds or the built-in logo drawable otherwise.
     */
    @Override
    public final void onResume() {
        super.onResume();
        if (credentialInput != null) {
            ((InputMethodManager) getActivity().getSystemService("input_method")).showSoftInput(credentialInput, 0);
        }
        AppUtils appUtils = AppUtils.instance;
        androidx.fragment.app.FragmentActivity activity = getActivity();
        appUtils.getClass();
        if (AppUtils.isCustomerBrandedApp(activity)) {
            loadHeaderBanner();
        } else {
            setHeaderImage(R.drawable.new_doforms_logo);
        }
    }

    /**
     * Callback of VerifyIntegrityTokenTask: a valid verdict continues with onNextClick on the
     * connect button, and any other verdict exits the app.
     */
    @Override
    public final void onVerificationComplete(VerifyIntegrityTokenTask.VerifyResult verifyResult) {
        Log.i("g", "onVerificationComplete: result " + verifyResult);
        if (verifyResult.isValid) {
            onNextClick(lastClickedView);
            return;
        }
        AppUtils.instance.getClass();
        AppUtils.exitApp();
    }

    /**
     * Checks one field against the current mode and returns it when invalid, after marking it and
     * showing the matching message; null means valid, empty, or not one of the two inputs. Mobile
     * mode needs 10 to 20 number characters and a PIN of 4 to 8; e-mail mode needs a valid address
     * and a password of 6 to 20. For example a three-digit PIN fails 4 <= 3 and shows pin_length.
     */
    @Override
    public final EditText validateField(EditText editText, boolean isErrorDisplay) {
        String text = editText.getText().toString();
        int length = text.length();
        // Empty text passes here; it is CredentialWatcher that keeps connect disabled until both
        // fields have text.
        if (length == 0) {
            return null;
        }
        int id = editText.getId();
        boolean valid = true;
        int messageId;
        if (loginMode == 1) {
            if (id == credentialInput.getId()) {
                valid = StringUtils.validEmail(text);
                messageId = R.string.email_invalid;
            } else if (id != pinInput.getId()) {
                messageId = -1;
            } else {
                valid = length >= 6 && length <= 20;
                messageId = R.string.password_min_length;
            }
        } else if (loginMode != 0) {
            messageId = -1;
        } else if (id == credentialInput.getId()) {
            valid = length >= 10 && length <= 20;
            messageId = R.string.mobile_number_min_length;
        } else if (id != pinInput.getId()) {
            messageId = -1;
        } else {
            valid = 4 <= length && length <= 8;
            messageId = R.string.pin_length;
        }
        if (!valid) {
            showFieldError(editText);
            showMessage(getString(messageId));
            return editText;
        }
        return null;
    }

    /**
     * Returns the first invalid view in this order: the base class check, then the credential
     * field, then the PIN or password field. Null when all pass.
     */
    @Override
    public final View findInvalidView() {
        View findInvalidView = super.findInvalidView();
        if (findInvalidView == null) {
            findInvalidView = validateField(credentialInput, true);
        }
        return findInvalidView == null ? validateField(pinInput, true) : findInvalidView;
    }

    /**
     * Both modes open TestAccountActivity. Mobile mode uses request code 23 with no extras; e-mail
     * mode uses code 22 with mobileupdate false and an empty nickname. These codes must match the
     * branches in onActivityResult.
     */
    @Override
    public final Intent createNextIntent() {
        if (loginMode == 0) {
            requestCode = 23;
            return new Intent(processActivity, TestAccountActivity.class);
        } else {
            Intent intent = new Intent(processActivity, TestAccountActivity.class);

            intent.putExtra("mobileupdate", false);
            intent.putExtra("nickname", "");
            requestCode = 22;
            return intent;
        }
    }

    /**
     * On top of the base behaviour, mirrors the state onto the connect button when it exists.
     */
    @Override
    public final void setNextEnabled(boolean enable) {
        super.setNextEnabled(enable);
        android.device.StringHelpers.logInfoValueLast("setConnectEnable: ", "g", enable);
        if (connectButton != null) {
            connectButton.setEnabled(enable);
        }
    }

    /**
     * Connect is enabled once the credential is complete: a mobile number of at least 10 digits and a PIN of
     * at least 4 digits, or any e-mail address and password in e-mail mode.
     */
    static final class CredentialWatcher implements android.text.TextWatcher {
        private final SignInAction action;

        CredentialWatcher(SignInAction action) {
            this.action = action;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (action.getView() == null) {
                return; // the page is gone: onDestroy clears the fields
            }
            // Both lengths are read no matter which field changed, and a missing field counts as
            // 0. Example: in mobile mode, 10 digits with a 3-digit PIN give false, and the fourth
            // PIN digit gives true.
            int credentialLength = action.credentialInput == null ? 0 : action.credentialInput.getText().length();
            int pinLength = action.pinInput == null ? 0 : action.pinInput.getText().length();
            boolean complete = action.loginMode == 0
                    ? credentialLength >= 10 && pinLength >= 4
                    : credentialLength > 0 && pinLength > 0;
            action.setNextEnabled(complete);
        }

        @Override
        public void afterTextChanged(android.text.Editable s) {
        }
    }

    /**
     * The Play Integrity answer: a token goes to the server for its verdict
     * (onVerificationComplete); error -8 lets the sign-in go on, any other failure closes the app.
     */
    static final class IntegrityResult implements IntegrityChecker.IntegrityCallback {
        private final SignInAction action;

        IntegrityResult(SignInAction action) {
            this.action = action;
        }

        /**
         * If starting the token task throws, the exception is only printed, and neither
         * onVerificationComplete nor exitApp runs.
         */
        @Override
        public void onSuccess(String token) {
            try {
                new VerifyIntegrityTokenTask(action.requireContext(), action).execute(token);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(Exception e) {
            Log.i("g", "attemptConnect: integrity check failed " + e.getMessage());
            if (e instanceof com.google.android.play.core.integrity.IntegrityServiceException
                    && ((com.google.android.play.core.integrity.IntegrityServiceException) e).getErrorCode() == -8) {
                action.onNextClick(action.lastClickedView);
                return;
            }
            AppUtils.exitApp();
        }
    }
}
