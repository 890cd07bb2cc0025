/*
 * Lets the user edit a nickname and returns it to the calling activity as a result. The
 * "mobileupdate" intent extra picks one of two modes: a setup layout with back, cancel and next
 * buttons, or an edit layout with ok and cancel. onCreate reads the incoming nickname, inflates
 * the matching layout, wires the listener fields to its buttons and caps the field at 10
 * characters. Each listener that returns data sets a result intent whose "action" extra is
 * "action_back" or "next_back" and whose "nickname" extra holds the text. The soft keyboard is
 * forced open in onResume and hidden again in onPause.
 */
package com.renvorio.doforms.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.AppUtils;

public class NicknameEditActivity extends Activity {
  public EditText nicknameField = null;
  public Button okButton;
  public Button backButton;
  public Button cancelButton;
  public Button nextButton;
  public String nickname = "";
  public boolean mobileUpdate = false;
  public Toast toast;
  /**
   * Allows one or more ASCII letters, digits or underscores, so spaces, dashes and accented
   * letters fail; blank text is let through separately by the ok and next listeners.
   */
  public final String nicknamePattern = "^[A-Za-z0-9_]+$";

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Intent intent = getIntent();
    if (intent != null) {
      // getStringExtra yields null when the caller sends no "nickname" extra; the value is put
      // into the field as it is.
      this.nickname = intent.getStringExtra("nickname");
      this.mobileUpdate = intent.getBooleanExtra("mobileupdate", false);
    }

    // Setup mode leaves okButton null, and edit mode leaves backButton and nextButton null, so
    // only the listeners wired for the current mode can fire.
    if (this.mobileUpdate) {
      AppUtils.setActivityContentView(this, R.layout.nickname_setup);
      AppUtils.setTitleText(this, getString(R.string.firsttimesetup));

      backButton = (Button) findViewById(R.id.back_button);
      cancelButton = (Button) findViewById(R.id.cancel_button);
      nextButton = (Button) findViewById(R.id.next_button);
      backButton.setOnClickListener(backClickListener);
      cancelButton.setOnClickListener(cancelClickListener);
      nextButton.setOnClickListener(nextClickListener);
    } else {
      AppUtils.setActivityContentView(this, R.layout.nickname_edit);
      AppUtils.setTitleText(this, getString(R.string.server_preferences));

      okButton = (Button) findViewById(R.id.ok_button);
      cancelButton = (Button) findViewById(R.id.cancel_button);
      okButton.setOnClickListener(okClickListener);
      cancelButton.setOnClickListener(cancelClickListener);
    }
    // Looked up after the content view is set, which requires both layouts to define
    // R.id.nickname.
    nicknameField = (EditText) findViewById(R.id.nickname);
    // Set old nickname to view
    nicknameField.setText(nickname);
    nicknameField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
    // Do not allow to enter more than 10 characters
    InputFilter[] FilterArray = new InputFilter[1];
    FilterArray[0] = new InputFilter.LengthFilter(10);
    nicknameField.setFilters(FilterArray);
    // One Toast is kept for the activity and passed to AppUtils.showToastWithView for each
    // validation error.
    this.toast = new Toast(this);
  }

  /**
   * Click ok
   */
  public final View.OnClickListener okClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // The pattern is compiled on every click; a failing, non-blank entry keeps the activity open
      // and shows the nickname_chars_required message.
      me.regexp.RE regex = new me.regexp.RE(nicknamePattern);
      // Accepts text that passes regex.match or is blank after trimming. A blank entry therefore
      // returns "" and clears the nickname. The trimmed value is what gets returned.
      if (regex.match(nicknameField.getText().toString())
          || nicknameField.getText().toString().trim().equals("")) {
        Intent intent = new Intent();
        nickname = nicknameField.getText().toString().trim();
        intent.putExtra("action", "action_back");
        intent.putExtra("nickname", nickname);
        setResult(Activity.RESULT_OK, intent);
        finish();
      } else {
        String phoneNumberError = getString(R.string.nickname_chars_required);
        AppUtils.showToastWithView(NicknameEditActivity.this, toast, phoneNumberError);
      }
    }
  };

  /**
   * Click cancel
   */
  public final View.OnClickListener cancelClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // No data intent is returned, so the caller receives no nickname on cancel.
      setResult(Activity.RESULT_CANCELED, null);
      finish();
    }
  };

  /**
   * Click back
   */
  public final View.OnClickListener backClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      Intent intent = new Intent();
      // Back returns the raw text with no trimming or pattern check, e.g. "a b " comes back as "a
      // b ", unlike ok and next.
      nickname = nicknameField.getText().toString();
      intent.putExtra("action", "action_back");
      intent.putExtra("nickname", nickname);
      setResult(Activity.RESULT_OK, intent);
      finish();
    }
  };

  /**
   * Click next
   */
  public final View.OnClickListener nextClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      me.regexp.RE regex = new me.regexp.RE(nicknamePattern);
      // Same acceptance rule as the ok button, but the result carries "next_back" instead of
      // "action_back".
      if (regex.match(nicknameField.getText().toString())
          || nicknameField.getText().toString().trim().equals("")) {
        Intent intent = new Intent();
        nickname = nicknameField.getText().toString().trim();
        intent.putExtra("action", "next_back");
        intent.putExtra("nickname", nickname);
        setResult(Activity.RESULT_OK, intent);
        finish();
      } else {
        String phoneNumberError = getString(R.string.nickname_chars_required);
        AppUtils.showToastWithView(NicknameEditActivity.this, toast, phoneNumberError);
      }
    }
  };

  @Override
  public final void onDestroy() {
    super.onDestroy();
  }

  @Override
  public final void onPause() {
    Log.i("NicknameEditActivity", "onPause");
    // The field is looked up again and its window token is used so the hide request targets this
    // activity's window.
    nicknameField = (EditText) findViewById(R.id.nickname);
    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(nicknameField.getWindowToken(), 0);
    super.onPause();
  }

  @Override
  public final void onResume() {
    Log.i("NicknameEditActivity", "onResume");
    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    // forces the keyboard to be shown
    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    super.onResume();
  }

  /**
   * Click hardware keys
   */
  @Override
  public final boolean onKeyDown(int keyCode, KeyEvent event) {
    // Check keyBack
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      // In edit mode Back only cancels; in setup mode it mirrors the back button and returns the
      // untrimmed text with "action_back". Only the result is set here; super.onKeyDown then does
      // the default back handling, which finishes the activity.
      if (!this.mobileUpdate) {
        setResult(Activity.RESULT_CANCELED, null);
      } else {
        Intent intent = new Intent();
        nickname = nicknameField.getText().toString();
        intent.putExtra("action", "action_back");
        intent.putExtra("nickname", nickname);
        setResult(Activity.RESULT_OK, intent);
      }
    }

    return super.onKeyDown(keyCode, event);
  }

}
