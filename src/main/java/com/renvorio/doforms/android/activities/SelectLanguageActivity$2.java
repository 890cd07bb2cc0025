package com.renvorio.doforms.android.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

/**
 * Next saves the chosen language and returns to the caller.
 */
class SelectLanguageActivity$2 implements View.OnClickListener {
    final SelectLanguageActivity this$0;

    public SelectLanguageActivity$2(SelectLanguageActivity activity) {
        this.this$0 = activity;
    }

    @Override
    public void onClick(View v) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this.this$0);
        Log.i("SelectLanguageActivity", "onClick selected KEY_LANGUAGE: " + this.this$0.language);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        // commit() writes synchronously, so the value is stored before finish() runs.
        editor.putString("language", this.this$0.language);
        editor.commit();
        // The same value is also stored under "language changed" in a separate private preferences
        // file (mode 0).
        SharedPreferences prefLanguageChanged = this.this$0.getSharedPreferences("language changed", 0);
        SharedPreferences.Editor editor2 = prefLanguageChanged.edit();
        editor2.putString("language changed", this.this$0.language);
        editor2.commit();
        Intent intent2 = new Intent();
        intent2.putExtra("action", "next_back");
        // -1 is RESULT_OK. The caller receives action "next_back".
        this.this$0.setResult(-1, intent2);
        this.this$0.finish();
    }
}
