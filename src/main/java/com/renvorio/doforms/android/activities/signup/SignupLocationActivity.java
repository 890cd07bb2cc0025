package com.renvorio.doforms.android.activities.signup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.DoFormsBaseActivity;
import com.renvorio.doforms.android.utilities.AppUtils;

/**
 * Screen for requesting user to input location, i.e. country, state/province.
 */
public class SignupLocationActivity extends DoFormsBaseActivity {
	private static final String TAG = "SignupLocationActivity";

    /** used to specified action sent to invoking activity if cancel */
	public static final int resultCanceled = Activity.RESULT_CANCELED;
    public Button backButton;      /** pointer to Back button */
    public Button cancelButton;    /** pointer to Cancel button */
    public Button nextButton;      /** pointer to Next button */

    public Spinner countrySpinner; /** pointer to country Spinner */
    public Spinner stateSpinner;   /** pointer to state Spinner */
    public int countryIndex = 0;   /** index of user selected country */
    public String countryCode = "";    /** keep country code for easy lookup later */
    public String[] countryCodes;
    /**
     * -1 means no state has been chosen yet. setupStateProvince sets it to 0 for countries without
     * a state list.
     */
    public int stateIndex = -1;    /** index of user selected state/province */

    /** Application Toast pointer, handle to prevent overlapped Toasts */
    public Toast toast;

    /**
	 * Initializes the spinner fields used in this screen from user selection.
	 *
	 * @param save   If true then we are saving field value to variable, otherwise we are setting field to variable value
	 */
	public final void syncSelections(boolean save) {
        if (!save) {
            // Index 0 counts as no country (see validateSelectionEntries), so only a saved
            // non-zero choice is restored.
            if (countryIndex > 0) {
                countrySpinner.setSelection(countryIndex);
            }
        }
    }
    /**
     * This is called when the activity is being created.
     * The Intent's extras may contain the "countryIndex" (index to list of countries) and "state/province"
     * (index to list of state/province), to pre-populate the fields.
     * @see android.app.Activity#onCreate
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Loaded before the extras because countryCode is looked up by index. This array's order
        // must match the country spinner's entries, since one index is used for both.
        countryCodes = getResources().getStringArray(R.array.arr_countries_abbr);

        // Retrieve previous values from the intent extras
        Intent intent = getIntent();
        if (intent != null) {
            // Defaults to 0, the no-country position, when the extra is absent.
            countryIndex = intent.getIntExtra("countryIndex", 0);
            countryCode = countryCodes[countryIndex];
            // Defaults to -1 when absent, meaning no state chosen yet.
            stateIndex = intent.getIntExtra("state/province", -1);
        }

        AppUtils.setActivityContentView(this, R.layout.signup_location);
        AppUtils.setTitleText(this, getString(R.string.firsttimesetup));

        // Display the required field asterisks
        ((TextView)findViewById(R.id.reg_form_required)).setText(Html.fromHtml(
                "<font color=\"red\"><i>*</i></font> "+((TextView)findViewById(R.id.reg_form_required)).getText()
                ));

        // Display the required field asterisks
        ((TextView)findViewById(R.id.reg_form_country_label)).setText(Html.fromHtml(
                ((TextView)findViewById(R.id.reg_form_country_label)).getText()+"<font color=\"red\"><i>*</i></font>&nbsp;"
                ));

        // Get references to the buttons
        backButton = (Button) findViewById(R.id.back_button);
        cancelButton = (Button) findViewById(R.id.cancel_button);
        nextButton = (Button) findViewById(R.id.next_button);

        // Get references to the spinners
        countrySpinner = (Spinner) findViewById(R.id.reg_form_country);
        stateSpinner = (Spinner) findViewById(R.id.reg_form_state);

        // Specify some callbacks
        backButton.setOnClickListener(backListener);
        cancelButton.setOnClickListener(cancelListener);
        nextButton.setOnClickListener(nextListener);

        // Only an ArrayAdapter gets the list-item drop-down style; other adapter types keep their
        // own.
        SpinnerAdapter adapter = countrySpinner.getAdapter();
        if (adapter instanceof ArrayAdapter) {
            ((ArrayAdapter<?>)adapter).setDropDownViewResource(android.R.layout.simple_list_item_1);
        }
        // A spinner also reports its initial selection, so this runs after layout and fills the
        // state list for the restored country.
        countrySpinner.setOnItemSelectedListener(
            new OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    if (pos != countryIndex) {
                        stateIndex = -1;
                    }
                    countryIndex = pos;
                    // Index and code are updated together so that validateSelectionEntries always
                    // sees a matching pair.
                    countryCode = countryCodes[countryIndex];
                    setupStateProvince(stateSpinner, countryCode);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapter) {
                }
            }
        );

        stateSpinner.setOnItemSelectedListener(
            new OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    // Every pick is stored, including position 0, which validateSelectionEntries
                    // treats as no state.
                    stateIndex = pos;
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapter) {
                }
            }
        );
        // syncSelections runs after the listeners are registered, so a restored country goes
        // through onItemSelected and loads its state list.
        toast = new Toast(this);
        syncSelections(false);
    }

    /**
     * Takes the User Selected countryIndex and stateIndex to prepopulate the spinner.
     *
     * @param spinnerState  Pointer to the Spinner object
     * @param cc    Country Code which indicate whether to populate the United States state or Canada province
     */
    private void setupStateProvince(Spinner spinnerState, String cc) {
        Log.d(TAG, "setupStateProvince countryCode:"+cc);
        View vv = findViewById(R.id.group_state);
        // Only "us" and "ca" have a state/province list, and the code comparison ignores case.
        if ("us".equalsIgnoreCase(cc) || "ca".equalsIgnoreCase(cc)) {
            vv.setVisibility(View.VISIBLE);
            String stateName;
            int resId = 0;
            if ("ca".equalsIgnoreCase(cc)) {
                stateName = getString(R.string.reg_form_province);
                resId = R.array.arr_ca_provinces;
            }
            else {
                stateName = getString(R.string.reg_form_state);
                resId = R.array.arr_us_states;
            }
            ((TextView)findViewById(R.id.reg_form_state_label)).setText(Html
                .fromHtml(stateName+"<font color=\"red\"><i>*</i></font>&nbsp;"));
            // A new adapter is built on each country change, so the list always belongs to the
            // current country.
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, resId, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_list_item_1);    // Specify drop down (choice) list
            spinnerState.setAdapter(adapter);   // Apply the adapter to the spinner
            // Position 0 counts as no selection, so only a real earlier pick is restored.
            if (stateIndex > 0) {
                spinnerState.setSelection(stateIndex);
            }
        }
        else {
            // INVISIBLE keeps the group's space in the layout. stateIndex 0 then lets validation
            // pass for countries without states.
            vv.setVisibility(View.INVISIBLE);
            stateIndex = 0;
        }
    }

    /**
     * This handles onClick event for the "Back" button.
     * It sets return status to RESULT_OK and provides the collected countryIndex and stateIndex
     * to the calling activity.
     */
    public final View.OnClickListener backListener = new View.OnClickListener() {
		public void onClick(View v) {
            // countryIndex and stateIndex are already current, because the spinner listeners store
            // each pick as it is made.
            syncSelections(true);
			Intent intent = new Intent();
            intent.putExtra("action", "action_back");
			intent.putExtra("countryIndex", countryIndex);
			intent.putExtra("state/province", stateIndex);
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
     * It sets return status to RESULT_OK and provides the collected countryIndex and stateIndex
     * to the calling activity.
     */
    public final View.OnClickListener nextListener = new View.OnClickListener() {
		public void onClick(View v) {
            validateSelectionEntries();
		}
	};

    /**
     * Checks that a country is selected and, for the United States and Canada, a state/province too.
     * If so the selection is returned to the calling activity, otherwise a toast is shown.
     */
    private void validateSelectionEntries() {
        // Fails when no country is picked, or when the country is "us" or "ca" and stateIndex is 0
        // or -1. A country without states and stateIndex 0 passes.
        if (countryIndex == 0 || (stateIndex <=0
                && (("us".equalsIgnoreCase(countryCode) || "ca".equalsIgnoreCase(countryCode))))) {
            AppUtils.showToastWithView(SignupLocationActivity.this, toast,
                getString(R.string.selection_require)
                );
        }
        else {
            Intent intent = new Intent();
            intent.putExtra("countryIndex", countryIndex);
            intent.putExtra("state/province", stateIndex);
            intent.putExtra("action", "next_back");
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Process Back button the same way as pressing the Back button.
     * @see android.app.Activity#onKeyDown(int,android.view.KeyEvent)
     */
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Unlike the Back button, this only sets the result; the default back handling closes the
        // activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent();
            intent.putExtra("countryIndex", countryIndex);
            intent.putExtra("state/province", stateIndex);
            intent.putExtra("action", "action_back");
            setResult(Activity.RESULT_OK, intent);
        }
        return super.onKeyDown(keyCode, event);
    }
}
