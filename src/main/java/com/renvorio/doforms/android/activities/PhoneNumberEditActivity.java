/*
 * Collects a mobile number and returns it to the caller as an activity result. Intent extras pick
 * one of three layouts: first-time setup ("mobileupdate"), signup ("signup", with red required
 * markers) or plain edit. Setup and signup share back, cancel and next buttons; edit mode has ok
 * and cancel, and its ok button runs backClickListener. Next always requires non-blank text of
 * letters and digits at least 10 characters long, and in signup it also screens the number and
 * opens dialog 0 for ones judged unsafe. Error messages go through showMessage, which reuses the
 * toast made in onCreate.
 */
package com.renvorio.doforms.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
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
import com.renvorio.doforms.android.utilities.AppUtils;

public class PhoneNumberEditActivity extends DoFormsBaseActivity {

  public EditText phoneNumberField = null;
  public Button okButton;
  public Button backButton;
  public Button cancelButton;
  public Button nextButton;
  public String phoneNumber = "";
  public boolean mobileUpdate = false;
  public boolean signup = false;
  public Toast toast;
  /**
   * One or more ASCII letters or digits; "+", spaces and dashes fail the pattern.
   */
  public final String phoneNumberPattern = "^[A-Za-z0-9]+$";

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Intent intent = getIntent();
    if (intent != null) {
      this.phoneNumber = intent.getStringExtra("phonenumber");
      this.mobileUpdate = intent.getBooleanExtra("mobileupdate", false);
      this.signup = intent.getBooleanExtra("signup", false);
    }
    // mobileupdate is tested first, so when both flags are set the setup layout wins over signup.
    if (mobileUpdate) {
      AppUtils.instance.setActivityContentView(this, R.layout.phone_number_setup);
      AppUtils.setTitleText(this, getString(R.string.firsttimesetup));

      backButton = (Button) findViewById(R.id.back_button);
      cancelButton = (Button) findViewById(R.id.cancel_button);
      nextButton = (Button) findViewById(R.id.next_button);
      backButton.setOnClickListener(backClickListener);
      cancelButton.setOnClickListener(cancelClickListener);
      nextButton.setOnClickListener(nextClickListener);
    } else if (signup) {
      // The signup layout puts a red italic asterisk before the required-fields note and after the
      // description, rebuilding each label from its own text through Html.fromHtml.
      AppUtils.instance.setActivityContentView(this, R.layout.signup_phone_number);
      AppUtils.setTitleText(this, getString(R.string.firsttimesetup));
      ((TextView) findViewById(R.id.reg_form_required))
          .setText(Html.fromHtml("<font color=\"red\"><i>*</i></font> " +
              ((TextView) findViewById(R.id.reg_form_required)).getText()));
      ((TextView) findViewById(R.id.setmobilenumber_descrition))
          .setText(Html.fromHtml(((TextView) findViewById(R.id.setmobilenumber_descrition))
              .getText() +
              "<font color=\"red\"><i>*</i></font>&nbsp;"));
      backButton = (Button) findViewById(R.id.back_button);
      cancelButton = (Button) findViewById(R.id.cancel_button);
      nextButton = (Button) findViewById(R.id.next_button);
      backButton.setOnClickListener(backClickListener);
      cancelButton.setOnClickListener(cancelClickListener);
      nextButton.setOnClickListener(nextClickListener);
    } else {
      AppUtils.instance.setActivityContentView(this, R.layout.phone_number_edit);
      AppUtils.setTitleText(this, getString(R.string.server_preferences));

      okButton = (Button) findViewById(R.id.ok_button);
      cancelButton = (Button) findViewById(R.id.cancel_button);
      // In edit mode the ok button runs backClickListener, which holds the edit-mode validation.
      okButton.setOnClickListener(backClickListener);
      cancelButton.setOnClickListener(cancelClickListener);
    }
    phoneNumberField = (EditText) findViewById(R.id.phonenumber);
    // Do not allow to enter more than 20 characters
    if (phoneNumber.length() > 20) {
      phoneNumberField.setText(phoneNumber.substring(0, 20));
    } else {
      phoneNumberField.setText(phoneNumber);
    }
    phoneNumberField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
    InputFilter[] FilterArray = new InputFilter[1];
    FilterArray[0] = new InputFilter.LengthFilter(20);
    phoneNumberField.setFilters(FilterArray);

    // Build.VERSION.SDK is parsed as an integer, and the keyboard is forced open here only below
    // API level 14.
    if (Integer.valueOf(android.os.Build.VERSION.SDK).intValue() < 14) {
      InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
      // forces the keyboard to be shown
      imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }
    // Kept for showMessage, so every error toast in this activity uses this instance.
    this.toast = new Toast(this);
  }

  public final View.OnClickListener backClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // The raw text is stored, so setup and signup return it untrimmed.
      phoneNumber = phoneNumberField.getText().toString();
      // Edit mode rejects, in order: blank text, fewer than 10 characters (untrimmed length), then
      // text failing regex.match. Setup and signup return the text unchecked.
      if (!mobileUpdate && !signup) {
        if (phoneNumber.trim().equals("")) {
          showMessage(PhoneNumberEditActivity.this,
              getString(R.string.phonenumber_required));
          return;
        }
        if (!mobileUpdate) {
          if (!signup) {
            // Length is measured before trimming, e.g. "123456789" (9 characters) is rejected here
            // with mobile_number_min_length2.
            if (phoneNumber.length() < 10) {
              showMessage(PhoneNumberEditActivity.this,
                  getString(R.string.mobile_number_min_length2));
              return;
            }
          }
        }

        me.regexp.RE regex = new me.regexp.RE(phoneNumberPattern);
        // Blank text was already rejected above, so in practice any remaining text that fails the
        // pattern shows phonenumber_chars_required.
        if (!regex.match(phoneNumberField.getText().toString())
            && !phoneNumberField.getText().toString().trim().equals("")) {
          showMessage(PhoneNumberEditActivity.this,
              getString(R.string.phonenumber_chars_required));
          return;
        }

        Intent intent = com.obvovan.ptouch.sdk.printdemo.SharedHelpers.intentWithExtra("action", "action_back");
        intent.putExtra("phonenumber", phoneNumber);
        setResult(Activity.RESULT_OK, intent);
        finish();
      } else {
        Intent intent = com.obvovan.ptouch.sdk.printdemo.SharedHelpers.intentWithExtra("action", "action_back");
        intent.putExtra("phonenumber", phoneNumber);
        setResult(Activity.RESULT_OK, intent);
        finish();
      }
    }
  };

  public final View.OnClickListener cancelClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // No data intent is returned, so the caller receives no number on cancel.
      setResult(Activity.RESULT_CANCELED, null);
      finish();
    }
  };

  public final View.OnClickListener nextClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      me.regexp.RE regex = new me.regexp.RE(phoneNumberPattern);
      // Next trims first, then checks emptiness, regex.match and a minimum of 10 characters, in that
      // order. Example: " 12345 " trims to "12345" and fails on length.
      phoneNumber = phoneNumberField.getText().toString().trim();
      boolean matches = regex.match(phoneNumber);

      if (phoneNumber.equals("")) {
        showMessage(PhoneNumberEditActivity.this,
            getString(R.string.phonenumber_required));
        return;
      }

      if (!matches) {
        showMessage(PhoneNumberEditActivity.this,
            getString(R.string.phonenumber_chars_required));
        return;
      }

      if (phoneNumber.length() < 10) {
        showMessage(PhoneNumberEditActivity.this,
            getString(R.string.mobile_number_min_length2));
        return;
      }

      // Signup only: the extra screen runs after the blank, pattern and length checks have passed.
      if (signup) {
        String[] notSafeNumbers = {
            "0123456789",
            "1234567890",
            "0987654321"
        };
        String phone = phoneNumberField.getText().toString();
        boolean match_found = false;
        boolean isSafe = false;

        if (phone == null || phone.trim().equals("")) {
          showDialog(0);
          return;
        }

        char phoneCharacters[];
        phoneCharacters = phone.toCharArray();

        int j;
        checkLoop:
        for (int i = 0; i < phoneCharacters.length - 1; i++) {
          j = 1;
          while (j < phone.length()) {
            if (phoneCharacters[i] == phoneCharacters[j]) {
              j++;
              continue;
            } else {
              for (int idx = 0; idx < 3; idx++) {
                if (phone.trim().equals(notSafeNumbers[idx])) {
                  match_found = true;
                  break;
                }

              }
              if (!match_found) {
                isSafe = true;
                break checkLoop;
              } else {
                showDialog(0);
                return;
              }
            }
          }
        }

        // A number made of one repeated character is not safe
        if (!isSafe) {
          showDialog(0);
          return;
        }
      }

      // The returned number is the trimmed text, paired with action "next_back".
      Intent intent = new Intent();
      intent.putExtra("phonenumber", phoneNumber);
      intent.putExtra("action", "next_back");
      setResult(Activity.RESULT_OK, intent);
      finish();
    }
  };

  @Override
  public final void onDestroy() {
    // Clears both the field and the stored number as the activity is torn down.
    phoneNumberField.setText("");
    phoneNumber = "";
    super.onDestroy();
  }

  @Override
  public final void onPause() {
    Log.i("PhoneNumberEditActivity", "onPause");
    // The field is looked up again and its window token is used to hide the keyboard for this
    // window.
    phoneNumberField = (EditText) findViewById(R.id.phonenumber);
    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(phoneNumberField.getWindowToken(), 0);
    super.onPause();
  }

  @Override
  public final void onResume() {
    Log.i("PhoneNumberEditActivity", "onResume");
    // Uses the same version gate as onCreate, so the keyboard is forced again on resume only below
    // API level 14.
    if (Integer.valueOf(android.os.Build.VERSION.SDK).intValue() < 14) {
      InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
      // forces the keyboard to be shown
      imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }
    super.onResume();
  }

  /**
   * Click hardware keys
   */
  @Override
  public final boolean onKeyDown(int keyCode, KeyEvent event) {
    // Check keyBack
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      // In edit mode Back only cancels; in setup and signup it returns the untrimmed text with
      // "action_back". super.onKeyDown then performs the default back handling.
      if (!mobileUpdate && !signup) {
        setResult(Activity.RESULT_CANCELED, null);
      } else {
        phoneNumber = phoneNumberField.getText().toString();
        Intent intent = com.obvovan.ptouch.sdk.printdemo.SharedHelpers.intentWithExtra("action", "action_back");
        intent.putExtra("phonenumber", phoneNumber);
        setResult(Activity.RESULT_OK, intent);
      }
    }
    return super.onKeyDown(keyCode, event);
  }

  /**
   * Warning dialog
   */
  @Override
  public final Dialog onCreateDialog(int id) {
    switch (id) {
    case 0:
      // Dialog 0 shows not_safe_mobile_number; setCancelable(false) means only the OK button,
      // which dismisses it, closes the dialog.
      AlertDialog shortLengthAlert = new AlertDialog.Builder(this).create();
      shortLengthAlert.setMessage(getString(R.string.not_safe_mobile_number));
      shortLengthAlert.setCancelable(false);
      shortLengthAlert.setButton(getString(R.string.ok),
          new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                dialog.dismiss();
                break;
              }
            }
          });
      return shortLengthAlert;

    }

    // Any other id falls through to the default dialog handling.
    return super.onCreateDialog(id);
  }

  /**
   * Shows the message through the activity's shared toast, so it needs onCreate to have run first
   * to create that toast.
   */
  public static void showMessage(
      PhoneNumberEditActivity phoneNumberEditActivity,
      String message) {
    AppUtils.showToastWithView(phoneNumberEditActivity, phoneNumberEditActivity.toast, message);

  }
}
