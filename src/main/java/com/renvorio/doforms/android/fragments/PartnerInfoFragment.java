/*
 * Collects partner contact details and a state on a signup page. The state spinner starts with
 * only its prompt row, and loadStates can fetch a key/value list in the background and replace
 * both state arrays through showStates. stateCodes and stateNames are parallel with row 0 as the
 * prompt; saveData stores the code at the spinner's position and findInvalidView rejects position
 * 0. Each spinner passed to onPrepareView gets a hidden zero-height field that mirrors the chosen
 * code. Next opens TestAccountActivity with request code 24, and onActivityResult handles its
 * reply.
 */
package com.renvorio.doforms.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.TestAccountActivity;
import com.renvorio.doforms.android.data.SignupProcessModel;
import com.renvorio.doforms.android.utilities.StringUtils;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Signup page collecting the partner's contact details and state.*/

public final class PartnerInfoFragment extends SignupAbstractSubmitFragment {

    /**
     * Spinner labels; index 0 is the select-state prompt, so entry n+1 holds the server's nth
     * state.
     */
    public CharSequence[] stateNames;

    /**
     * Codes parallel to stateNames; index 0 is the empty string that goes with the prompt row.
     */
    public String[] stateCodes;

    /** Load the partner's available states from the server.*/

    public final void loadStates(String str) {
        // A null or empty key skips the request, and the spinner keeps the arrays it has.
        if (StringUtils.isNullOrEmpty(str)) {
            return;
        }
        // The request runs off the main thread, and the result comes back through showStates on
        // the main thread.
        new StatesLoader(this, str).execute(new Void[0]);
    }

    /** Fills the state arrays from the given JSON and shows them in the state spinner.*/
    public final void showStates(JSONArray jSONArray) {
        // A null or empty list keeps the current arrays, so a prompt-only spinner stays as it is.
        if (jSONArray == null || jSONArray.length() == 0){
            return;
        }
        int length = jSONArray.length();
        // One extra slot for the prompt row: three states give arrays of length 4.
        this.stateCodes = new String[length + 1];
        this.stateNames = new String[length + 1];

        this.stateCodes[0] = "";
        // The prompt text is read only when processActivity is set; otherwise the label is empty.
        this.stateNames[0] = this.processActivity == null ? "" : getString(R.string.signup_select_state_title);
        for (int i = 1; i <= length; i++) {
            try {
                JSONObject jSONObject = jSONArray.getJSONObject(i - 1);
                this.stateCodes[i] = jSONObject.getString("key");
                this.stateNames[i] = jSONObject.getString("value");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        View view = getView();
        // With no view the new arrays are still kept, and a later onCreateView builds the spinner
        // from them.
        if (view == null) {
            return;
        }
        Spinner spinner = view.findViewById(R.id.state);
        // A new adapter is needed because the old one wraps the previous stateNames array.
        ArrayAdapter arrayAdapter = new ArrayAdapter(this.processActivity, android.R.layout.simple_list_item_1, this.stateNames);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(arrayAdapter);
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View view = getView();
        // Removes any focus listener from the phone field.
        view.findViewById(R.id.phone).setOnFocusChangeListener(null);
        // An intent extra whose name is the log tag, when true, hides the back button.
        if (this.processActivity.getIntent().getBooleanExtra(this.logTag, false)) {
            view.findViewById(R.id.back).setVisibility(View.GONE);
        }
    }

    @Override
    public final void onActivityResult(int i, int resultCode, Intent intent) {
        super.onActivityResult(i, resultCode, intent);
        // Results are ignored while returnedFromNext is false, whatever the request code.
        if (!this.returnedFromNext) {
            return;
        }
        // 24 is the request code set in createNextIntent; a null intent is ignored.
        if (i == 24 && intent != null) {
            String stringExtra = intent.getStringExtra("action");
            // Extra "16" clears the email and refocuses it. A "next_back" action passes the result
            // up and finishes with RESULT_OK.
            if (intent.getBooleanExtra("16", false)) {
                TextView textView = getView().findViewById(R.id.email);
                textView.setText("");
                textView.requestFocus();
                return;
            } else if ("next_back".equals(stringExtra)) {
                this.processActivity.setResult(Activity.RESULT_OK, intent);
                this.processActivity.finish();
                return;
            } else {
                return;
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no loaded states the arrays hold only the prompt row, so the spinner has one entry
        // and its code is the empty string.
        if (this.stateCodes == null || this.stateNames == null) {
            Log.d(this.logTag, "Cannot get states from server, use empty array");
            this.stateCodes = new String[] { "" };
            this.stateNames = new String[1];
        }
        // The prompt label is set from resources here even when showStates already filled row 0.
        this.stateNames[0] = getString(R.string.signup_select_state_title);
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        this.mode = R.string.signup_help_scr_partner_info;
        View view = layoutInflater.inflate(R.layout.signup_partner_info, viewGroup, false);
        // Only the business field goes into skippedFields.
        this.skippedFields = Arrays.asList(view.findViewById(R.id.business));

        Spinner spinner = view.findViewById(R.id.state);
        // The adapter wraps stateNames as it is now; loaded states replace it through showStates.
        ArrayAdapter arrayAdapter = new ArrayAdapter(this.processActivity, android.R.layout.simple_spinner_item, this.stateNames);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(arrayAdapter);
        return view;
    }

    @Override
    public final void onPrepareView(View view) {
        if (view instanceof Spinner) {
            Spinner spinner = (Spinner) view;
            ViewGroup viewGroup = (ViewGroup) spinner.getParent();
            // The added field has no key listener and zero height, so it cannot be typed in but
            // can still take focus.
            EditText editText = new EditText(getActivity());
            editText.setKeyListener(null);
            // Added to the spinner's parent, which must be a ViewGroup that accepts a child with
            // plain LayoutParams.
            viewGroup.addView(editText, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
            spinner.setOnItemSelectedListener(new StateSelection(this, editText));
            spinner.setOnTouchListener(new StateSpinnerTouch(this, viewGroup, editText));
        }
    }

    @Override
    public final void saveData() {
        SignupProcessModel signupProcessModel = this.processActivity.model;
        View view = getView();
        // Each text value is trimmed before it goes into the model.
        signupProcessModel.setFirstName(((TextView) view.findViewById(R.id.first_name)).getText().toString().trim());
        signupProcessModel.setLastName(((TextView) view.findViewById(R.id.last_name)).getText().toString().trim());
        signupProcessModel.setPartnerPhone(((TextView) view.findViewById(R.id.phone)).getText().toString().trim());
        signupProcessModel.setPartnerEmail(((TextView) view.findViewById(R.id.email)).getText().toString().trim());
        signupProcessModel.setPartnerStoreNumber(((TextView) view.findViewById(R.id.business)).getText().toString().trim());
        Spinner spinner = view.findViewById(R.id.state);
        // The spinner position indexes stateCodes, which holds only while the spinner's adapter
        // was built from stateNames of the same length.
        signupProcessModel.setPartnerState(this.stateCodes[spinner.getSelectedItemPosition()]);
    }

    @Override
    public final Intent createNextIntent() {
        Intent intent = new Intent(this.processActivity, TestAccountActivity.class);
        // The model travels as an extra under its CLASSNAME key; the request code 24 set here is
        // what onActivityResult checks.
        intent.putExtra(SignupProcessModel.CLASSNAME, this.processActivity.model);
        this.requestCode = 24;
        return intent;
    }

    @Override
    public final View findInvalidView() {
        // Checks run in order and the first invalid view wins: the base-class fields, then the
        // email with the flag true, then a state still on the prompt row.
        View overridedValidateFieldsMethod = super.findInvalidView();
        View view = getView();
        if (overridedValidateFieldsMethod == null) {
            overridedValidateFieldsMethod = validateField((EditText) view.findViewById(R.id.email), true);
        }
        // Position 0 is the prompt, so leaving the state unchosen makes the spinner itself the
        // invalid view.
        if (overridedValidateFieldsMethod == null && view != null && ((Spinner) view.findViewById(R.id.state)).getSelectedItemPosition() == 0) {
            return view.findViewById(R.id.state);
        }
        return overridedValidateFieldsMethod;
    }

    /** Asks the server for the partner's states (MobileStateRegionServlet) and shows them. */
    static final class StatesLoader extends android.os.AsyncTask<Void, Void, String> {
        private final PartnerInfoFragment fragment;
        private final String mobileKey;

        StatesLoader(PartnerInfoFragment fragment, String mobileKey) {
            this.fragment = fragment;
            this.mobileKey = mobileKey;
        }

        @Override
        protected String doInBackground(Void... params) {
            // The URL is the data center base plus the servlet path, with the mobile key as the
            // only query parameter.
            String servletUrl = com.renvorio.doforms.android.utilities.AppUtils.getDataCenterUrl(fragment.activity)
                    + "/MobileStateRegionServlet";
            android.util.Log.d(fragment.logTag, "Open URL: " + servletUrl);
            return com.renvorio.doforms.android.utilities.REST.openGetConnection(servletUrl + "?mobileKey=" + mobileKey, null);
        }

        @Override
        protected void onPostExecute(String result) {
            // A null or empty response leaves the spinner unchanged; a body without
            // partnerStateList is logged and also changes nothing.
            if (StringUtils.isNullOrEmpty(result)) {
                return;
            }
            try {
                fragment.showStates(new JSONObject(result).getJSONArray("partnerStateList"));
            } catch (org.json.JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /** The chosen state's code goes into the hidden field beside the spinner. */
    static final class StateSelection implements android.widget.AdapterView.OnItemSelectedListener {
        private final PartnerInfoFragment fragment;
        private final EditText stateField;

        StateSelection(PartnerInfoFragment fragment, EditText stateField) {
            this.fragment = fragment;
            this.stateField = stateField;
        }

        @Override
        public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
            // Position 0 writes the empty code, so the hidden field stays empty until a real state
            // is picked; positions past the end of stateCodes also give an empty string.
            stateField.setText(position < fragment.stateCodes.length ? fragment.stateCodes[position] : "");
        }

        @Override
        public void onNothingSelected(android.widget.AdapterView<?> parent) {
        }
    }

    /**
     * While the e-mail field has focus and fails its check, a press on the state spinner moves the
     * focus to the hidden field and does not open the list.
     */
    static final class StateSpinnerTouch implements View.OnTouchListener {
        private final PartnerInfoFragment fragment;
        private final ViewGroup parent;
        private final EditText stateField;

        StateSpinnerTouch(PartnerInfoFragment fragment, ViewGroup parent, EditText stateField) {
            this.fragment = fragment;
            this.parent = parent;
            this.stateField = stateField;
        }

        @Override
        public boolean onTouch(View view, android.view.MotionEvent event) {
            // Only the press is checked; returning true consumes it, so the spinner never receives
            // it and its list stays closed.
            if (event.getAction() == android.view.MotionEvent.ACTION_DOWN) {
                View email = parent.findViewById(R.id.email);
                if (email instanceof EditText && email.hasFocus()
                        && fragment.validateField((EditText) email, false) != null) {
                    stateField.requestFocus();
                    return true;
                }
            }
            return false;
        }
    }
}
