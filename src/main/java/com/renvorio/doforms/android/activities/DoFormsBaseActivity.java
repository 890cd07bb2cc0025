/*
 * Base activity that checks runtime permissions, keeps the app language in step with a stored
 * preference, and ties an idle checker to the activity lifecycle. onCreate may extend the
 * permission list and then applies the stored language, and configuration changes apply it again.
 * Each user interaction and each resume restarts PinCheckerFragment's idle checker, and pause
 * stops it.
 */
package com.renvorio.doforms.android.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.renvorio.doforms.android.fragments.PinCheckerFragment;
import com.renvorio.doforms.android.utilities.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public abstract class DoFormsBaseActivity extends Activity {
    /**
     * Not final: onCreate may replace it with a longer array, while requiredPermissions keeps the
     * single storage permission.
     */
    public String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
    public final String[] requiredPermissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };

    public final boolean hasPermission(String permission) {
        boolean ret;
        ret = PackageManager.PERMISSION_GRANTED == this.checkSelfPermission(permission);
        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfo("isPermit ", permission, ":", ret, "doFormsActivity");
        return ret;
    }

    /**
     * ANDs each result and stops at the first denial; an IllegalArgumentException is printed and
     * that permission is skipped, so an empty list yields true.
     */
    public final boolean checkAllPermissions() {
        boolean ret = true;
        int i;
        for (i = 0; i < permissions.length; i++) {
            try {
                ret &= hasPermission(permissions[i]);
                if (!ret) {
                    break;
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        android.device.StringHelpers.logInfoValueLast("isAllPermit ret:", "doFormsActivity", ret);
        return ret;
    }

    /**
     * Only logs, for each permission, whether a rationale should be shown; hasPermission is called
     * for its own log line, and a rationale check that throws is logged as true.
     */
    public final void logPermissionRationales() {
        boolean ret;
        for (int i = 0; i < permissions.length; i++) {
            try {
                ret = hasPermission(permissions[i]);
                ret = true;
                try {
                    ret = shouldShowRequestPermissionRationale(permissions[i]);
                } catch (IllegalArgumentException e) {
                    ret = true;
                    e.printStackTrace();
                }
                Log.i("doFormsActivity", "isPermissionRationale " + permissions[i] + ":" + ret);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    public static final void syncLanguageWithSystem(Context context) {
        // The stored language defaults to en when the preference is missing.
        String lang = context.getSharedPreferences("language changed", Context.MODE_PRIVATE).getString("language changed", "en");
        Locale systemLang = null;
        if (context.getResources().getConfiguration() != null)
        {
            systemLang = context.getResources().getConfiguration().getLocales().get(0);
        }
        // With no configuration, the stored language is compared with itself, so the check matches
        // and nothing is set.
        String log = "setLocalLanguage system: " + (systemLang != null ? systemLang.getLanguage() : lang) + ", app: " + lang;
        log += lang.equals(systemLang != null ? systemLang.getLanguage() : lang) ? " NOT SET" : " SET";
        Log.i("doFormsActivity", log);
        // Example: stored fr and system en differ, so setLocale(context, "fr") runs; stored en
        // with system en only logs NOT SET.
        if (!lang.equals(systemLang != null ? systemLang.getLanguage() : lang)) {
            DoFormsBaseActivity.setLocale(context, lang);
        }
    }

    /**
     * Sets the JVM default locale, then pushes a fresh Configuration that holds only that locale
     * into the context's resources.
     */
    public static final void setLocale(Context context, String lang){
        Locale myLocale=new Locale(lang);
        Locale.setDefault(myLocale);

        Configuration conf=new Configuration();
        conf.setLocale(myLocale);
        context.getResources().updateConfiguration(conf, context.getResources().getDisplayMetrics());
    }

    @Override
    public final void onUserInteraction() {
        super.onUserInteraction();
        resetIdleTimer();
    }

    @Override
    public void onResume() {
        super.onResume();
        resetIdleTimer();
    }

    @Override
    public void onPause(){
        super.onPause();
        stopIdleTimer();
    }
    public void resetIdleTimer() {
        PinCheckerFragment.IdleChecker.resetIdleChecker(this);
    }
    public void stopIdleTimer() {
        PinCheckerFragment.IdleChecker.stopIdleChecker();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppendedValueFirst(newConfig.orientation, "doFormsActivity", new StringBuilder("onConfigurationChanged "));
        super.onConfigurationChanged(newConfig);
        DoFormsBaseActivity.syncLanguageWithSystem(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On Garmin devices the fleet navigation permission is appended; toArray receives an array
        // that is too short, so it returns a new two-entry array.
        if (AppUtils.isGarminDevice()) {
            List<String> permissionList = new ArrayList<>(Arrays.asList(permissions));
            permissionList.add("com.garmin.android.fleet.permission.NAVIGATION_PROVIDER");
            permissions = permissionList.toArray(permissions);
        }
        DoFormsBaseActivity.syncLanguageWithSystem(this);
    }
}
