/*
 * Runs the free-trial form: name, company, email and phone boxes, plus country and state spinners,
 * each spinner paired with a read-only edit box that shows its choice. Start trial calls the
 * inherited onNextClick. The overrides here supply the checks (validateForm, findInvalidView,
 * validateField), the saved data (saveData) and the next screen (createNextIntent). saveData
 * copies the fields and the chosen codes into processActivity.model, and createNextIntent sends
 * that model to SignupReviewSubmitActivity under request 21. When that activity returns data,
 * onActivityResult hands it on as the process activity's result and finishes it.
 */
package com.renvorio.doforms.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowMetrics;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.signup.SignupReviewSubmitActivity;
import com.renvorio.doforms.android.data.SignupProcessModel;
import com.renvorio.doforms.android.utilities.StringUtils;

import java.util.Arrays;

public final class SignupFreeTrialFragment extends SignupAbstractSubmitFragment
  implements View.OnClickListener {
  public static final int DEFAULT_VALUE = 0;
  /**
   * Page shown by the back-to-home button.
   */
  public final SignupBaseFragment homeFragment;
  public EditText firstNameEdit;
  public EditText lastNameEdit;
  public EditText companyEdit;
  public EditText emailEdit;
  public EditText phoneEdit;
  public EditText countryEdit;
  public EditText stateEdit;
  public Spinner countrySpinner;
  public Spinner stateSpinner;
  public Button backToHomeButton;
  public Button startTrialButton;

  public SignupFreeTrialFragment(SignupBaseFragment home) {
    this.homeFragment = home;
  }

  /**
   * Trims each text field into the model, clears the PIN, and stores the country and state codes
   * rather than the names shown.
   */
  @Override public void saveData() {
    SignupProcessModel model = processActivity.model;
    model.setFirstName(firstNameEdit.getText().toString().trim());
    model.setLastName(lastNameEdit.getText().toString().trim());
    model.setCompanyName(companyEdit.getText().toString().trim());
    model.setEmail(emailEdit.getText().toString().trim());
    model.setPhoneNumber(phoneEdit.getText().toString().trim());
    model.setPIN("");
    model.setBillingCountry(
      getCountryAbbr(countrySpinner.getSelectedItemPosition()));
    // The state position indexes the abbreviation array of the chosen country: US with position 5
    // gives arr_us_states_abbr[5]. Position 0, a position past the end of the array, or any
    // country other than CA or US stores an empty state.
    int position = stateSpinner.getSelectedItemPosition();
    String[] states = null;
    String countryAbbr =
      getCountryAbbr(countrySpinner.getSelectedItemPosition());
    if ("CA".equals(countryAbbr)) {
      states = getResources().getStringArray(R.array.arr_ca_provinces_abbr);
    } else if ("US".equals(countryAbbr)) {
      states = getResources().getStringArray(R.array.arr_us_states_abbr);
    }
    String stateAbbr = "";
    if (states != null && states.length > 0) {
      int length = states.length;
      if (position > 0 && position < length) {
        stateAbbr = states[position];
      }
    }
    model.setBillingState(stateAbbr);
  }

  // Position 0 is the placeholder entry and maps to an empty code.
  public String getCountryAbbr(int position) {
    // Both arrays are read by position, so arr_countries_abbr must list its codes in the same
    // order as arr_countries in the spinner. A position at or past its end also gives an empty
    // code.
    String[] code = getResources().getStringArray(R.array.arr_countries_abbr);
    if (code.length > 0) {
      int length = code.length;
      if (position > 0 && position < length) {
        return code[position];
      }
    }
    return "";
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // returnedFromNext is inherited state; without it the result is ignored.
    if (!returnedFromNext) {
      return;
    }
    // 21 is the code that createNextIntent sets, and a return with no data leaves this page open.
    // Otherwise the review screen's data, plus two flags, becomes the result of the process
    // activity, which then closes.
    if (requestCode == 21 && data != null) {
      data.putExtra("mobileupdate", true);
      data.putExtra("SignupProcessActivity", true);
      processActivity.setResult(Activity.RESULT_OK, data);
      processActivity.finish();
    }
  }

  @Override public void onClick(View view) {
    Log.d("p", "onClick: " + view.getId());
    // The buttons are told apart by id: footer button 1 is Start trial and footer button 3 is Back
    // to home.
    if (view.getId() == startTrialButton.getId()) {
      Log.i("p", "onClick startTrialBtn");
      onNextClick(view);
    } else if (view.getId() == backToHomeButton.getId()) {
      Log.i("p", "onClick backToHomeBtn");
      navigateTo(homeFragment);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.signup_free_trial, container, false);
    Log.d("p", "setupLayout");
    firstNameEdit = v.findViewById(R.id.first_name);
    lastNameEdit = v.findViewById(R.id.last_name);
    companyEdit = v.findViewById(R.id.company);
    emailEdit = v.findViewById(R.id.email);
    phoneEdit = v.findViewById(R.id.phone);
    countryEdit = v.findViewById(R.id.country_edit);
    countrySpinner = v.findViewById(R.id.country);
    stateEdit = v.findViewById(R.id.state_edit);
    stateSpinner = v.findViewById(R.id.state);
    backToHomeButton = v.findViewById(R.id.workforce_footer_button_3);
    startTrialButton = v.findViewById(R.id.workforce_footer_button_1);
    countryEdit.setOnClickListener(
      new ViewClickDelegate(this, 0));
    stateEdit.setOnClickListener(
      new ViewClickDelegate(this, 1));
    // Only the country spinner gets entries here; SpinnerSelection fills the state spinner when a
    // country is chosen.
    Spinner spnrCountry = countrySpinner;
    int id = R.array.arr_countries;
    ArrayAdapter<String> adapter = new SpinnerAdapter(this, id);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    spnrCountry.setAdapter(adapter);
    LinearLayout layout =
      v.findViewById(R.id.footer_buttons_2);
    if (layout != null) {
      LinearLayout.LayoutParams layoutParams =
        (LinearLayout.LayoutParams) layout.getLayoutParams();
      layoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
    }
    Activity activity = requireActivity();
    // Each footer button takes half of the usable window width.
    int width;
    // From API 30 the width is the window bounds less the system bar insets on both sides, for
    // example (1080 - 0 - 0) / 2 = 540. Older versions halve the display width.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      final WindowMetrics metrics =
        activity.getWindowManager().getCurrentWindowMetrics();
      final WindowInsets windowInsets = metrics.getWindowInsets();
      Insets insets = windowInsets.getInsetsIgnoringVisibility(
        WindowInsets.Type.systemBars());
      Rect bounds = metrics.getBounds();
      width =
        (bounds.width() - insets.left - insets.right) / 2;
    } else {
      DisplayMetrics metrics = new DisplayMetrics();
      Display display = activity.getWindowManager().getDefaultDisplay();
      display.getMetrics(metrics);
      width = metrics.widthPixels / 2;
    }
    if (backToHomeButton != null) {
      backToHomeButton.setOnClickListener(this);
      backToHomeButton.setWidth(width);
    }
    if (startTrialButton != null) {
      startTrialButton.setText(getString(R.string.start_trial));
      startTrialButton.setOnClickListener(this);
      startTrialButton.setWidth(width);
    }
    Button button = v.findViewById(R.id.workforce_footer_button_2);
    if (button != null) {
      // This page uses only two footer buttons.
      button.setVisibility(View.GONE);
    }
    skippedFields =
      Arrays.asList(phoneEdit, stateSpinner, countryEdit, stateEdit);
    return v;
  }

  @Override public void onResume() {
    super.onResume();
    setHeaderImage(R.drawable.new_doforms_logo);
  }

  /**
   * Returns edit when its text breaks the rule for its id, and null otherwise. An empty box always
   * passes, and so does any id without a rule. With isErrorDisplay set, the rule's message is
   * shown as well.
   */
  @Override
  public EditText validateField(EditText edit, boolean isErrorDisplay) {
    String text = edit.getText().toString();
    int length = text.length();
    boolean valid;
    int messageId = -1;
    if (length == 0) {
      return null;
    }
    int id = edit.getId();
    if (id == R.id.email) {
      valid = StringUtils.validEmail(text);
      messageId = R.string.email_invalid;
    } else if (id == R.id.password) {
      // Lengths are inclusive: password 6 to 20, phone 10 to 20, PIN 4 to 8. A 6-character phone
      // number therefore fails with the mobile-number message.
      valid = length >= 6 && length <= 20;
      messageId = R.string.password_min_length;
    } else if (id == R.id.pwd2) {
      // The repeat password is compared with the password box in the same parent; when no such box
      // is found, it counts as valid.
      View parent = (View) edit.getParent();
      TextView pwdFieldView = parent.findViewById(R.id.password);
      if (pwdFieldView == null) {
        return null;
      }
      valid = pwdFieldView.getText().toString().equals(text);
      messageId = R.string.password_not_match;
    } else if (id == R.id.phone) {
      valid = length >= 10 && length <= 20;
      messageId = R.string.mobile_number_min_length;
    } else if (id == R.id.pin) {
      valid = 4 <= length && length <= 8;
      messageId = R.string.pin_length;
    } else {
      valid = true;
    }
    // messageId stays -1 only on the valid path, so getString never receives it.
    if (!valid) {
      if (isErrorDisplay) {
        showMessage(getString(messageId));
      }
      return edit;
    }
    return null;
  }

  /**
   * Pairs each Spinner with a new edit box whose null key listener blocks typing; the selection
   * listener writes the chosen entry into that box.
   */
  @Override public void onPrepareView(View view) {
    if (view instanceof Spinner) {
      Spinner spinner = (Spinner) view;
      ViewGroup parent = (ViewGroup) spinner.getParent();
      EditText edit = new EditText(getActivity());
      edit.setKeyListener(null);
      // Spinners other than the state spinner get their box added to the parent at zero height;
      // the state spinner's box is held only by its listeners. stateSpinner must already be set by
      // onCreateView.
      if (spinner.getId() != stateSpinner.getId()) {
        ViewGroup.LayoutParams layoutParams =
          new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            0);
        parent.addView(edit, layoutParams);
      }
      spinner.setOnItemSelectedListener(
        new SpinnerSelection(this, spinner, edit));
      spinner.setOnTouchListener(
        new EditTextTouchListener(this, edit));
    }
  }

  @Override public View findInvalidView() {
    // The email box is checked, with its message shown, only after the inherited check finds
    // nothing.
    View view = super.findInvalidView();
    return view == null ?
      validateField(emailEdit, true) :
      view;
  }

  @Override public Intent createNextIntent() {
    Intent intent = new Intent(processActivity, SignupReviewSubmitActivity.class);
    intent.putExtra(SignupProcessModel.CLASSNAME, processActivity.model);
    // requestCode is inherited; onActivityResult looks for 21.
    requestCode = 21;
    return intent;
  }

  @Override public boolean validateForm() {
    View invalidView = findInvalidView();
    if (invalidView == null) {
      return true;
    } else {
      // Moves focus to the first field that failed, so the user lands on it.
      invalidView.requestFocus();
      return false;
    }
  }

  public void setSubmitEnabled(boolean enabled) {
    // Only passes the flag to StringHelpers; no button changes here.
    android.device.StringHelpers.logInfoValueLast("setSubmitEnabled: ", "p", enabled);
  }

  /** The entries of a string-array resource, shown in the fragment's spinners. */
  static final class SpinnerAdapter extends ArrayAdapter<String> {
    SpinnerAdapter(SignupFreeTrialFragment owner, int arrayId) {
      super(owner.getActivity(), android.R.layout.simple_spinner_item,
        owner.getResources().getStringArray(arrayId));
    }
  }

  /**
   * Shows the chosen entry in the edit box over the spinner. A new country fills the state
   * spinner with the US states or the Canadian provinces, or empties it for other countries.
   */
  static final class SpinnerSelection implements android.widget.AdapterView.OnItemSelectedListener {
    final SignupFreeTrialFragment owner;
    final Spinner spinner;
    final EditText edit;

    SpinnerSelection(SignupFreeTrialFragment owner, Spinner spinner, EditText edit) {
      this.owner = owner;
      this.spinner = spinner;
      this.edit = edit;
    }

    @Override
    public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
      Object item = parent.getItemAtPosition(position);
      // Position 0 is the placeholder and shows as an empty box, as does a null item.
      edit.setText(position == 0 || item == null ? "" : item.toString());
      // The spinners are compared by reference, so only the country spinner swaps the state list.
      if (spinner == owner.countrySpinner) {
        String abbr = owner.getCountryAbbr(position);
        int statesId = "CA".equals(abbr) ? R.array.arr_ca_provinces
          : "US".equals(abbr) ? R.array.arr_us_states : 0;
        ArrayAdapter<String> states = statesId == 0
          ? new ArrayAdapter<String>(owner.getActivity(), android.R.layout.simple_spinner_item, new String[] {""})
          : new SpinnerAdapter(owner, statesId);
        states.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        owner.stateSpinner.setAdapter(states);
        owner.stateEdit.setText("");
      }
    }

    @Override
    public void onNothingSelected(android.widget.AdapterView<?> parent) {
    }
  }
}
