/*
 * Shows a first-time setup screen that lists languages as radio buttons, built from two parallel
 * string-array resources, and pre-checks the one matching the stored "language" preference.
 * Checking a button sets the activity's public language field through the checked-change listener,
 * which turns the button id back into an index in the key array. Next saves that field to the
 * default preferences and to a private "language changed" file, then finishes with RESULT_OK.
 * Cancel finishes with RESULT_CANCELED and writes nothing. The language field is the only state
 * the activity and its listeners share.
 */
package com.renvorio.doforms.android.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.AppUtils;

public final class SelectLanguageActivity extends DoFormsBaseActivity {
    /**
     * Overwritten in onCreate from preferences, so if the user never touches the group, Next saves
     * the already-stored value again.
     */
    public String language = "en";

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        Log.i("SelectLanguageActivity", "onCreate");
        super.onCreate(savedInstanceState);
        AppUtils.setActivityContentView(this, R.layout.select_language);
        AppUtils.setTitleText(this, getString(R.string.firsttimesetup));
        RadioButton rd;
        int i;
        RadioGroup rg = (RadioGroup) findViewById(R.id.radio_language_grp);
        // Clears whatever the layout put in the group, so it holds only the buttons built below
        // and their ids stay 1..nSize.
        rg.removeAllViews();
        Resources r = getResources();
        String[] langKey = r.getStringArray(R.array.language_values);
        String[] langName = r.getStringArray(R.array.language_names);
        // nSize ends up as the smaller array length; for example, 5 keys and 4 names give 4
        // buttons, and the fifth key is never offered.
        int nSize = langKey.length;
        if (langKey.length != langName.length) {
            Log.w("SelectLanguageActivity", "Please check array language_values & language_names. They are different size!");
            if (langKey.length > langName.length) {
                nSize = langName.length;
            } else {
                nSize = langKey.length;
            }
        }
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Falls back to "en" when nothing has been stored yet, which matches the field's initial
        // value.
        String selLang = sharedPrefs.getString("language", "en");
        this.language = selLang;
        Log.i("SelectLanguageActivity", "onCreate new KEY_LANGUAGE: " + this.language);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        DisplayMetrics m = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(m);
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 23.0f, m);
        for (i = 0; i < nSize; i++) {
            rd = new RadioButton(this);
            rd.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            rd.setTextSize(23.0f);
            rd.setText(langName[i]);
            // The match ignores case, so a stored "EN" still checks the "en" button; if no key
            // matches, no button starts checked.
            if (langKey[i].equalsIgnoreCase(this.language)) {
                rd.setChecked(true);
            }
            // Ids start at 1 so the listener can map them back to langKey
            rd.setId(i + 1);
            rg.addView(rd, params);
        }
        // The listener is attached only after the buttons are added, so the setChecked call made
        // while building them does not trigger it.
        rg.setOnCheckedChangeListener(new LanguageCheckedListener(this, langKey));
        ((Button) findViewById(R.id.cancel_button)).setOnClickListener(new CancelClickListener(this));
        ((Button) findViewById(R.id.next_button)).setOnClickListener(new NextClickListener(this));
    }

    static class CancelClickListener implements View.OnClickListener {
        final SelectLanguageActivity activity;

        public CancelClickListener(SelectLanguageActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // No data intent is returned, and any selection made on screen is
            // dropped.
            this.activity.setResult(RESULT_CANCELED, null);
            this.activity.finish();
        }
    }

    static class NextClickListener implements View.OnClickListener {
        final SelectLanguageActivity activity;

        public NextClickListener(SelectLanguageActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // Reads language at click time, so it saves the last choice made through
            // LanguageCheckedListener.
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this.activity);
            Log.i("SelectLanguageActivity", "onClick selected KEY_LANGUAGE: " + this.activity.language);
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString("language", this.activity.language);
            // commit writes synchronously, so the preference is stored before the activity
            // finishes.
            editor.commit();
            // The same value is also stored under "language changed" in a separate private preferences
            // file.
            SharedPreferences prefLanguageChanged = this.activity.getSharedPreferences("language changed", MODE_PRIVATE);
            SharedPreferences.Editor editor2 = prefLanguageChanged.edit();
            editor2.putString("language changed", this.activity.language);
            editor2.commit();
            Intent intent2 = new Intent();
            intent2.putExtra("action", "next_back");
            // The caller receives action "next_back".
            this.activity.setResult(RESULT_OK, intent2);
            this.activity.finish();
        }
    }

    static class LanguageCheckedListener implements RadioGroup.OnCheckedChangeListener {
        final SelectLanguageActivity activity;
        final String[] langVal;

        public LanguageCheckedListener(SelectLanguageActivity activity, String[] langVal) {
            this.activity = activity;
            this.langVal = langVal;
        }

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Accepts ids 1 through langVal.length; id 3 maps to langVal[2]. A cleared check
            // reports -1 and lands in the error branch, which leaves language unchanged.
            if (checkedId > 0 && checkedId <= this.langVal.length) {
                this.activity.language = this.langVal[checkedId - 1];
            } else {
                Log.e("SelectLanguageActivity", "Array index out of bound");
            }

        }
    }
}
