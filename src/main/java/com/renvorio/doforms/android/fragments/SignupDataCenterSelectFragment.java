/*
 * Offers a choice between detecting the data center automatically and picking one of five from a
 * spinner. The choice is kept in dataCenterUrl and autoDetectEnabled across recreation and handed
 * to TestAccountActivity by createNextIntent. Arguments supply the phone number, PIN, the caller's
 * class name and a request code; when the caller is ServerPreferences, the page shows cancel
 * instead of back and sends all of these with request code 23. The two radio buttons keep each
 * other opposite through onCheckedChanged. onActivityResult follows SignInAction's branches
 * without clearing the AppUtils pending flag, and PasswordRecoveryTask serves forgot-password
 * requests for both pages.
 */
package com.renvorio.doforms.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.TestAccountActivity;
import com.renvorio.doforms.android.activities.signup.SignupProcessActivity;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.StringUtils;

import app.config.DataCenterConfig;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.raltalor.collect.android.preferences.ServerPreferences;

public final class SignupDataCenterSelectFragment extends SignupAbstractSubmitFragment implements CompoundButton.OnCheckedChangeListener {
    public static final int INITIAL_VALUE = 0;
    /**
     * URL of the chosen data center, or "" when none. Written by the spinner listener and
     * saveData, and restored from saved state.
     */
    public String dataCenterUrl;
    /**
     * True when detection is automatic. It mirrors the checked radio button and is sent as the
     * "dataCenterSelection" extra.
     */
    public boolean autoDetectEnabled;
    public RadioButton selectDataCenterButton;
    public RadioButton detectAutomaticallyButton;
    public Spinner dataCenterSpinner;
    /**
     * pin and phoneNumber come from the arguments, are sent on only for the ServerPreferences
     * caller, and are blanked in onDestroy.
     */
    public String pin;
    public String phoneNumber;
    /**
     * Class name of the screen that opened this page, compared with ServerPreferences' name.
     */
    public String actionFrom;

    @Override
    public final void saveData() {
        String str;
        // Re-reads the spinner rather than trusting the listener's value. Positions 0 to 4 map to
        // SERVER_URLS at that index; anything else, such as -1 when nothing is selected, gives "".
        // Example: position 2 gives SERVER_URLS[2].
        int selectedItemPosition = dataCenterSpinner.getSelectedItemPosition();
        AppUtils appUtils = AppUtils.instance;
        if (selectedItemPosition < 0 || selectedItemPosition >= 5) {
            str = "";
        } else {
            str = DataCenterConfig.SERVER_URLS[selectedItemPosition];
        }
        dataCenterUrl = str;
        autoDetectEnabled = detectAutomaticallyButton.isChecked();
    }

    /**
     * Next is enabled as soon as the activity exists, since the page has no field that must be
     * filled.
     */
    @Override
    public final void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        setNextEnabled(true);
    }

    /**
     * Same branches as the sign-in page for codes 23, 22 and 25, but nothing here clears the
     * AppUtils pending flag.
     */
    @Override
    public final void onActivityResult(int requestcode, int resultcode, Intent intent) {
        super.onActivityResult(requestcode, resultcode, intent);
        if (!returnedFromNext) {
            return;
        }
        if (intent == null) {
            return;
        }
        if (requestcode == 23) {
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
            if (AppUtils.isCustomerBrandedApp(signupProcessActivity)) {
                pending = false;
            } else {
                if (AppUtils.isSignupDisabled(processActivity)) {
                    pending = false;
                    intent.putExtra("signup", false);
                } else {
                    pending = intent.getBooleanExtra("signup", false);
                }
            }
            if (startDownloadIfNeeded()) {
                return;
            }
            processActivity.setResult(Activity.RESULT_OK, intent);
            processActivity.finish();
        } else if (requestcode == 22) {
            // Forgot password uses the model's e-mail and needs network and a valid address; "20"
            // goes back one page; only the last branch can finish the activity, and only when
            // startDownloadIfNeeded returns false.
            if (intent.getBooleanExtra("14", false)) {
                String email = processActivity.model.getEmail();
                if (checkNetwork() && StringUtils.validEmail(email)) {
                    new PasswordRecoveryTask(this, email).execute(new Void[0]);
                }
            } else if (intent.getBooleanExtra("20", false)) {
                goToPreviousPage();
            } else {
                pending = intent.getBooleanExtra("signup", false);
                if (startDownloadIfNeeded()) {
                    return;
                }
                processActivity.setResult(Activity.RESULT_OK, intent);
                processActivity.finish();
            }
        } else if (requestcode == 25) {
            if (intent != null && "next_back".equals(intent.getStringExtra("action"))) {
                intent.putExtra("signup", pending);
                processActivity.setResult(Activity.RESULT_OK, intent);
                processActivity.finish();
            }
        }
    }

    /**
     * Each button forces the other to the opposite state, and that nested change runs this method
     * again before the outer call finishes. Trace: tapping detect calls this with true, which
     * unchecks select; the nested call sets autoDetectEnabled false and enables the spinner. The
     * outer call then disables the spinner and sets autoDetectEnabled true, so the outer call's
     * writes win.
     */
    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (compoundButton.getId() == selectDataCenterButton.getId()) {
            detectAutomaticallyButton.setChecked(!isChecked);
            dataCenterSpinner.setEnabled(true);
            autoDetectEnabled = false;
        } else if (compoundButton.getId() == detectAutomaticallyButton.getId()) {
            selectDataCenterButton.setChecked(!isChecked);
            dataCenterSpinner.setEnabled(false);
            autoDetectEnabled = true;
        }
    }

    /**
     * Arguments are read first and saved state second, so after recreation dataCenterUrl and
     * autoDetectEnabled come from onSaveInstanceState. When arguments exist but lack the request
     * code, getInt's default of 0 is stored.
     */
    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (getArguments() != null) {
            phoneNumber = getArguments().getString("SignupDataCenterSelect.ARG_PHONE_NUMBER");
            pin = getArguments().getString("SignupDataCenterSelect.ARG_PIN");
            actionFrom = getArguments().getString("SignupDataCenterSelect.ARG_ACTION_FROM");
            requestCode = getArguments().getInt("SignupDataCenterSelect.ARG_REQUEST_CODE");
        }
        Log.i("m", "onCreate mPhoneNumber: " + phoneNumber + " mActionFrom");
        if (bundle != null) {
            dataCenterUrl = bundle.getString("SignupDataCenterSelect.DATA_CENTER");
            autoDetectEnabled = bundle.getBoolean("SignupDataCenterSelect.AUTO_DETECT_DATA_CENTER");
        }
        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppended(new StringBuilder("onCreate mAutoDetection: ").append(autoDetectEnabled)
                .append(" mDataCenterUrl:"), dataCenterUrl, "m");
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(R.layout.signup_data_center_select, viewGroup, false);
        selectDataCenterButton = (RadioButton) inflate.findViewById(R.id.select_data_center_button);
        detectAutomaticallyButton = (RadioButton) inflate.findViewById(R.id.data_center_detect_automatically_button);
        dataCenterSpinner = (Spinner) inflate.findViewById(R.id.data_center_spinner);

        Context context = getContext();
        Context context1 = getContext();
        AppUtils appUtils = AppUtils.instance;
        ArrayList<String> dataCenterNames = new ArrayList<>();
        // Exactly five names are loaded, matching the bound in saveData.
        int[] nameResIds = DataCenterConfig.DATA_CENTER_NAMES;
        for (int i = 0; i < 5; i++) {
            dataCenterNames.add(context1.getString(nameResIds[i]));
        }
        Log.i("CommonUtils", "getAllDataCenters: list: " + dataCenterNames.size());
        // Spinner positions follow the order of DATA_CENTER_NAMES, and both saveData and the
        // listener use the same position to index SERVER_URLS.
        Object[] items = dataCenterNames.toArray();
        ArrayAdapter<Object> arrayAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, items);

        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dataCenterSpinner.setAdapter(arrayAdapter);

        dataCenterSpinner.setOnItemSelectedListener(new DataCenterSelection(this));

        View findViewById = inflate.findViewById(R.id.cancel);
        View findViewById2 = inflate.findViewById(R.id.back);
        // When opened from ServerPreferences the footer shows cancel and hides back; other callers
        // keep the layout's defaults.
        if (ServerPreferences.class.getName().equals(actionFrom)) {
            if (findViewById != null) {
                findViewById.setVisibility(View.VISIBLE);
            }
            if (findViewById2 != null) {
                findViewById2.setVisibility(View.GONE);
            }
        }
        // Listeners are attached before the buttons are set, so these setChecked calls can run
        // onCheckedChanged, which also writes autoDetectEnabled and the spinner state.
        selectDataCenterButton.setOnCheckedChangeListener(this);
        detectAutomaticallyButton.setOnCheckedChangeListener(this);
        if (autoDetectEnabled) {
            selectDataCenterButton.setChecked(false);
            dataCenterSpinner.setEnabled(false);
            detectAutomaticallyButton.setChecked(true);
        } else {
            selectDataCenterButton.setChecked(true);
            dataCenterSpinner.setEnabled(true);
            detectAutomaticallyButton.setChecked(false);
        }
        return inflate;
    }

    /**
     * Blanks the phone number and PIN copied from the arguments.
     */
    @Override
    public final void onDestroy() {
        phoneNumber = "";
        pin = "";
        super.onDestroy();
    }

    /**
     * Keys match those read back in onCreate.
     */
    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putString("SignupDataCenterSelect.DATA_CENTER", dataCenterUrl);
        bundle.putBoolean("SignupDataCenterSelect.AUTO_DETECT_DATA_CENTER", autoDetectEnabled);
    }

    /**
     * Both paths send dataCenterUrl and autoDetectEnabled. The ServerPreferences path also sends
     * the phone number, PIN, mobileupdate false and its class name, and sets requestCode 23; the
     * other path keeps whatever requestCode the arguments gave.
     */
    @Override
    public final Intent createNextIntent() {
        Intent intent;
        if (ServerPreferences.class.getName().equals(actionFrom)) {
            intent = new Intent(getContext(), TestAccountActivity.class);
            intent.putExtra("dataCenterUrl", dataCenterUrl);
            intent.putExtra("dataCenterSelection", autoDetectEnabled);
            intent.putExtra("phonenumber", phoneNumber);
            intent.putExtra("pin", pin);
            intent.putExtra("mobileupdate", false);
            intent.putExtra("action_from", ServerPreferences.class.getName());
            requestCode = 23;
        } else {
            intent = new Intent(processActivity, TestAccountActivity.class);
            intent.putExtra("dataCenterUrl", dataCenterUrl);
            intent.putExtra("dataCenterSelection", autoDetectEnabled);
        }
        return intent;
    }

    /** The chosen data center's URL; nothing chosen gives "". */
    static final class DataCenterSelection implements android.widget.AdapterView.OnItemSelectedListener {
        private final SignupDataCenterSelectFragment fragment;

        DataCenterSelection(SignupDataCenterSelectFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
            // Bounded by the array length rather than saveData's fixed 5; the two agree while
            // SERVER_URLS holds five entries.
            fragment.dataCenterUrl = position >= 0 && position < DataCenterConfig.SERVER_URLS.length
                    ? DataCenterConfig.SERVER_URLS[position] : "";
        }

        @Override
        public void onNothingSelected(android.widget.AdapterView<?> parent) {
            fragment.dataCenterUrl = "";
        }
    }

    /**
     * Forgot password: asks the data center to mail a reset link to email
     * (/user/resetpassword) and tells the user how it went.
     */
    static final class PasswordRecoveryTask extends android.os.AsyncTask<Void, Void, Integer> {
        private final SignupBaseFragment fragment;
        private final String email;
        /**
         * Shown in onPreExecute and dismissed in onPostExecute, both of which AsyncTask runs on
         * the main thread.
         */
        private android.app.ProgressDialog waiting;

        PasswordRecoveryTask(SignupBaseFragment fragment, String email) {
            this.fragment = fragment;
            this.email = email;
        }

        @Override
        protected void onPreExecute() {
            waiting = android.app.ProgressDialog.show(fragment.processActivity, "", fragment.getString(R.string.please_wait));
        }

        @Override
        protected Integer doInBackground(Void... params) {
            String url = AppUtils.getDataCenterUrl(fragment.processActivity)
                    + "/user/resetpassword?isMobile=true&forgot_password_email=" + android.net.Uri.encode(email);
            try {
                java.net.HttpURLConnection conn = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Length", "0");
                conn.connect();
                // Only the status code is used; the response body is never read.
                return conn.getResponseCode();
            } catch (java.io.IOException e) {
                e.printStackTrace();
                // A network failure returns null, which onPostExecute maps to the unknown-error
                // message.
                return null;
            }
        }

        @Override
        protected void onPostExecute(Integer respCode) {
            waiting.dismiss();
            int message;
            // Null becomes -1 and falls to the default case. 404 and 500 share the
            // could-not-connect message, and 960 shows the e-mail-not-found message.
            switch (respCode != null ? respCode : -1) {
                case 200:
                    message = R.string.signup_help_recovery_pwd;
                    break;
                case 404:
                case 500:
                    message = R.string.could_not_connect;
                    break;
                case 960:
                    message = R.string.signup_err_email_not_found;
                    break;
                default:
                    message = R.string.signup_err_unknown_from_server;
                    break;
            }
            fragment.showMessage(fragment.getString(message));
        }
    }
}
