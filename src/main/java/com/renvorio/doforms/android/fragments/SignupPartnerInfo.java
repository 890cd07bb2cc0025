/*
 * Collects a partner's name, phone, email, business number and state, validates them, and copies
 * them into the shared SignupProcessModel. Submitting launches TestAccountActivity with request
 * code 24. The state list arrives asynchronously: setMobileKey fetches JSON from a data-center
 * servlet on a background task, and setStates rebuilds the parallel arrays abbrStates and
 * fullStates and rebinds the spinner. Index 0 of both arrays is a placeholder, made of the
 * select-state title and an empty key, so spinner position 0 means no state has been chosen. The
 * submit result either clears the email for re-entry or finishes the host activity with that
 * result.
 */
package com.renvorio.doforms.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.TestAccountActivity;
import com.renvorio.doforms.android.data.SignupProcessModel;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.REST;
import com.renvorio.doforms.android.utilities.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignupPartnerInfo extends SignupAbstractSubmit
{
	/**
	 * Parallel to fullStates: the same index gives the key and the display name of one state.
	 */
	private String[] abbrStates; //all states in abbreviation
	private CharSequence[] fullStates; //full names of all states

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keeps the arrays when setStates has already filled them. Otherwise it falls back to a
		// single placeholder entry.
		if (abbrStates == null || fullStates == null) {
			Log.d(logTag, "Cannot get states from server, use empty array");
			abbrStates = new String[]{""};
			fullStates = new String[1];
		}

		// Slot 0 is overwritten in every case, because setStates leaves "" there when it runs
		// before the fragment has an activity.
		fullStates[0] = getString(R.string.signup_select_state_title);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		helpTextResId = R.string.signup_help_scr_partner_info;
		View layout = inflater.inflate(R.layout.signup_partner_info, container, false);
		setSkipEmptyCheck(layout.findViewById(R.id.business));

		Spinner stateSpinner = (Spinner) layout.findViewById(R.id.state);

		// Bound to the current fullStates array; a later setStates call replaces this adapter.
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(processActivity, android.R.layout.simple_spinner_item, fullStates);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		stateSpinner.setAdapter(adapter);

		return layout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		View layout = getView();

		// Drop the focus listener on the phone input
		View phoneInput = layout.findViewById(R.id.phone);
		phoneInput.setOnFocusChangeListener(null);

		// When the launching intent has a true boolean extra keyed by logTag, the back button is
		// hidden.
		if (processActivity.getIntent().getBooleanExtra(logTag, false)) {
			layout.findViewById(R.id.back).setVisibility(View.GONE);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Results are ignored unless a submission started by the base class is still in progress.
		if (!mActionProcessing) {
			return;
		}

		// Request code 24 matches the one set in getSubmition.
		if (requestCode == 24 && data != null) {
			String action = data.getStringExtra("action");
			// The extra keyed "16" takes priority and sends the user back to the email field. Only
			// the "next_back" action closes the process, and any other action does nothing.
			if (data.getBooleanExtra("16", false)) {
				// Clean up email
				TextView emailTV = (TextView) getView().findViewById(R.id.email);
				emailTV.setText("");
				emailTV.requestFocus();
			} else if ("next_back".equals(action)) {
				processActivity.setResult(Activity.RESULT_OK, data);
				processActivity.finish();
			}
		}
	}

	/**
	 * Ignores a null or empty array, keeping the previous states. For two entries, both arrays get
	 * length 3: index 0 holds the placeholder and indexes 1 and 2 hold the key and value of each
	 * entry. An entry that fails to parse leaves nulls at its index.
	 */
	public void setStates(JSONArray aryStates) {
		if (aryStates == null || aryStates.length() == 0) {
			return;
		}

		int count = aryStates.length();

		abbrStates = new String[count + 1];
		fullStates = new String[count + 1];

		abbrStates[0] = "";
		fullStates[0] = (processActivity == null) ? "" : getString(R.string.signup_select_state_title);

		for (int i = 1; i <= count; i++) {
			try {
				JSONObject one = aryStates.getJSONObject(i - 1);
				abbrStates[i] = one.getString("key");
				fullStates[i] = one.getString("value");
			} catch (JSONException je) {
				je.printStackTrace();
			}
		}

		// If the view does not exist yet, the arrays are only stored, and onCreateView binds them
		// later.
		View layout = getView();
		if (layout == null) {
			return;
		}
		Spinner stateSpinner = (Spinner) layout.findViewById(R.id.state);

		ArrayAdapter<CharSequence> adapter
				= new ArrayAdapter<CharSequence>(processActivity, android.R.layout.simple_list_item_1, fullStates);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		stateSpinner.setAdapter(adapter);
	}

	/**
	 * An empty key does nothing. The network call runs in doInBackground, and onPostExecute runs
	 * on the main thread, where setStates can touch the spinner.
	 */
	public void setMobileKey(String mobileKey) {
		if (StringUtils.isNullOrEmpty(mobileKey)) {
			return;
		}

		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String servletUrl = AppUtils.getDataCenterUrl(mApp)
						+ "/MobileStateRegionServlet";
				String url = servletUrl
						+ "?mobileKey="
						+ mobileKey;
				// Only the servlet address is logged, without the key.
				Log.d(logTag, "Open URL: " + servletUrl);
				return REST.openGetConnection(url, null);
			}

			@Override
			protected void onPostExecute(String result) {
				Log.d(logTag, "Result: " + result);
				if (StringUtils.isNullOrEmpty(result)) {
					return;
				}
				try {
					JSONObject data = new JSONObject(result);
					// A reply without "partnerStateList" throws JSONException, which is caught,
					// and the states stay unchanged.
					setStates(data.getJSONArray("partnerStateList"));
				} catch (JSONException je) {
					je.printStackTrace();
				}
			}
		}.execute();
	}

	/**
	 * Returns the spinner as the invalid view while the placeholder at position 0 is selected.
	 * Returns null when a state is chosen or there is no view.
	 */
	private View checkStateSelection() {
		View layout = getView();
		if (layout == null) {
			return null;
		}

		Spinner stateSpinner = (Spinner) layout.findViewById(R.id.state);
		if (stateSpinner.getSelectedItemPosition() == 0) {
			return stateSpinner;
		}
		return null;
	}

	@Override
	protected void addOtherTitlesAndInput(View spinnerView, View title) {
		if (!(spinnerView instanceof Spinner)) {
			return;
		}

		final Spinner stateSpinner = (Spinner) spinnerView;
		final ViewGroup parent = (ViewGroup) stateSpinner.getParent();
		final EditText hiddenState = new EditText(getActivity());
		hiddenState.setKeyListener(null);
		parent.addView(hiddenState, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));

		stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				// Position indexes abbrStates, so the spinner's adapter must always be built from
				// a fullStates array of the same length.
				hiddenState.setText(abbrStates[position]);
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
				Log.d(logTag, "Please tell me when this function is called!!!");
			}
		});

		stateSpinner.setOnTouchListener(new View.OnTouchListener() {
			// Looked up once, when the listener is created.
			EditText email = (EditText) parent.findViewById(R.id.email);

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// While the email field has focus and fails validation (non-null result), a
					// touch-down moves focus to the hidden field and is consumed, so the dropdown
					// does not open.
					if (email != null && email.hasFocus() && validateInput(email, false) != null) {
						hiddenState.requestFocus();
						return true;
					}
				}
				return false;
			}
		});
	}

	@Override
	protected View findFirstInvalidInput() {
		View invalid = super.findFirstInvalidInput();
		View layout = getView();
		if (invalid == null) {
			invalid = validateInput((EditText) layout.findViewById(R.id.email), true);
		}

		if (invalid == null) {
			invalid = checkStateSelection();
		}

		return invalid;
	}

	@Override
	protected void updateData() {
		SignupProcessModel model = processActivity.getSignupModel();
		View layout = getView();
		model.setFirstName(((TextView) layout.findViewById(R.id.first_name)).getText().toString().trim());
		model.setLastName(((TextView) layout.findViewById(R.id.last_name)).getText().toString().trim());
		model.setPartnerPhone(((TextView) layout.findViewById(R.id.phone)).getText().toString().trim());
		model.setPartnerEmail(((TextView) layout.findViewById(R.id.email)).getText().toString().trim());
		model.setPartnerStoreNumber(((TextView) layout.findViewById(R.id.business)).getText().toString().trim());

		Spinner stateSpinner = (Spinner) layout.findViewById(R.id.state);
		// Stores the state's abbreviation; this is the empty key when the placeholder is still
		// selected.
		model.setPartnerState(abbrStates[stateSpinner.getSelectedItemPosition()]);
	}

	@Override
	protected Intent getSubmition() {
		Intent submit = new Intent(processActivity, TestAccountActivity.class);
		submit.putExtra(SignupProcessModel.CLASSNAME, processActivity.getSignupModel());
		// Read back in onActivityResult to recognise this submission's result.
		mRequestCode = 24;

		return submit;
	}

}
