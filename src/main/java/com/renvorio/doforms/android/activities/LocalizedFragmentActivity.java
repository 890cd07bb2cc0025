/*
 * Fragment-activity base that, on creation and on every configuration change, compares the stored
 * language preference with the app's current language and applies the stored one when they differ.
 */
package com.renvorio.doforms.android.activities;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.renvorio.doforms.android.app.App;

import java.util.Locale;

public abstract class LocalizedFragmentActivity extends FragmentActivity {
    public final static void updateLocaleFromPrefs(Context context) {
        String lang = context.getSharedPreferences("language changed", Context.MODE_PRIVATE).getString("language changed", "en");
        // The current language is read from App.instance's resources rather than the passed
        // context, and the new locale is written there too; the context only supplies the
        // preferences.
        String systemLang = App.instance.getResources().getConfiguration().locale.getLanguage();
        String log = "setLocalLanguage system: " + systemLang + ", app: " + lang;
        log += lang.equals(systemLang) ? " NOT SET" : " SET";
        Log.i("n", log);

        if (!lang.equals(systemLang)) {
            Locale myLocale = new Locale(lang);
            // The default locale is replaced as well, so later Locale.getDefault() calls return
            // the stored language.
            Locale.setDefault(myLocale);
            Configuration conf = new Configuration();
            conf.locale = myLocale;
            App.instance.getResources().updateConfiguration(conf, App.instance.getResources().getDisplayMetrics());
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppendedValueFirst(newConfig.orientation, "n", new StringBuilder("onConfigurationChanged "));
        super.onConfigurationChanged(newConfig);
        LocalizedFragmentActivity.updateLocaleFromPrefs(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocalizedFragmentActivity.updateLocaleFromPrefs(this);
    }
}
