/*
 * Lets the user pick the app language during signup. onCreate loads the stored language
 * preference. setupLayout builds one radio button per language name from resource arrays, keeping
 * only white-label languages when the app is white-labelled. Each check applies the locale at once
 * and refreshes the signup pages. The choice is only persisted when the user moves on: lang tracks
 * the live selection and preLang the last saved value, so saveLang writes only when they differ.
 */
package com.renvorio.doforms.android.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.DoFormsBaseActivity;
import com.renvorio.doforms.android.utilities.AppUtils;

import java.util.Arrays;
import java.util.Vector;

import org.raltalor.collect.android.preferences.ServerPreferences;

public class SignupLangSelect extends SignupBaseFragment {
    /**
     * Current selection as an entry of language_values; overwritten by the stored preference in
     * onCreate and by every radio check.
     */
    private String lang = "en";
    /**
     * Last persisted language, compared against lang in saveLang so an unchanged choice is not
     * written again.
     */
    private String preLang ;

    public SignupLangSelect() {
        super(0);
        helpTextResId = R.string.signup_help_scr_lang;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both fields start equal, so pressing next without touching the radio group saves
        // nothing; "en" is used when no preference exists.
        preLang = lang = PreferenceManager.getDefaultSharedPreferences(processActivity).getString(ServerPreferences.KEY_LANGUAGE, "en");
        Log.d(logTag, "onCreate new KEY_LANGUAGE: " + lang);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parent = inflater.inflate(R.layout.signup_lang_select, container, false);

        // setup layout
        setupLayout(parent);

        return parent;
    }

    private void setupLayout(View parent) {
        Resources res = getResources();
        String[] language_names = res.getStringArray(R.array.language_names);
        String[] language_values = res.getStringArray(R.array.language_values);
        // count takes the shorter array length, so 10 values and 9 names give 9 buttons and no
        // name index runs past its array.
        int count = language_values.length;
        if (language_values.length != language_names.length){
            Log.w(logTag, "Please check array language_values & language_names. They are different size!" );
            if (language_values.length > language_names.length){
                count = language_names.length;
            }
        }
        Vector<String> vWL = null;
        if (AppUtils.getInstance().isWhiteLabel(processActivity)) {
            String langs = AppUtils.getInstance().getWhiteLabelLanguages(processActivity);
            // The white-label list is space separated and is matched against display names, not
            // against language values.
            vWL = new Vector<>(Arrays.asList(langs.split(" ")));
        }

        RadioGroup lang_container = (RadioGroup) parent.findViewById(R.id.lang_container);
        RadioButton rb;

        for (int i = 0; i < count; i++) {
            rb = new RadioButton(processActivity);
            if (vWL != null) {
                if (!vWL.contains(language_names[i]))
                    continue;
            }
            rb.setText(language_names[i]);
            // Ids are index plus one so the listener can map an id back with language_values[id-1]
            // and reject zero or the -1 a cleared group reports.
            rb.setId(i+1);
            rb.setTextSize(23);

            // Case-insensitive match pre-checks the button for the stored language.
            if (lang.equalsIgnoreCase(language_values[i])) {
                rb.setChecked(true);
            }

            lang_container.addView(rb);
        }
        lang_container.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Example: checking the third button gives id 3, so lang becomes
                // language_values[2].
                if (checkedId > 0 && checkedId <= language_values.length) {
                   lang = language_values[checkedId-1];

                    // The locale is applied before saving so the refreshed pages already show the
                    // new language.
                    DoFormsBaseActivity.setLocale(processActivity, lang);
                    processActivity.refreshPages();
                }
                else {
                    Log.e(logTag, "Array index out of bound");
                }
            }
        });
        // As the first step, back and cancel are hidden and next loses its left margin.
        parent.findViewById(R.id.back).setVisibility(View.GONE);
        Button nextbtn = (Button) parent.findViewById(R.id.next);
        ((LinearLayout.LayoutParams)nextbtn.getLayoutParams()).leftMargin = 0;
        parent.findViewById(R.id.cancel).setVisibility(View.GONE);
    }

    @Override
    protected void onNext(View mCurrentView) {
        Log.i(logTag, "onClick selected KEY_LANGUAGE: " + lang + " ~ " + preLang);
        saveLang();
        processActivity.showNext();
    }

    /**
     * Save the selected language if it changed.
     */
    void saveLang() {
        // commit writes synchronously, both to the default preferences and to a separate private
        // file named by KEY_LANGUAGE_CHANGED.
        if (!lang.equalsIgnoreCase(preLang)) {
            PreferenceManager.getDefaultSharedPreferences(processActivity).edit()
                    .putString(ServerPreferences.KEY_LANGUAGE, lang).commit();
            processActivity.getSharedPreferences(ServerPreferences.KEY_LANGUAGE_CHANGED, Context.MODE_PRIVATE).edit()
                    .putString(ServerPreferences.KEY_LANGUAGE_CHANGED, lang).commit();
            // Syncing preLang makes repeat calls no-ops until the selection changes again.
            preLang = lang;
        }
    }


}
