package com.renvorio.doforms.android.fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.renvorio.doforms.android.activities.NavBarStyleMainActivity;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;

/**
 * Before My Info opens after signup: applies the account's branding, main-menu graphics and
 * colours in the background, then opens My Info alone (MyInfoSingleMode) for the
 * SUBMIT_MY_INFO result.
 */
final class DownloadTask extends AsyncTask<String, Void, Boolean> {

    /** Request code of My Info opened after signup. */
    static final int SUBMIT_MY_INFO = 25;

    private final SignupAbstractSubmitFragment fragment;

    DownloadTask(SignupAbstractSubmitFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    protected Boolean doInBackground(String... urls) {
        try {
            CustomLayoutUtils layout = CustomLayoutUtils.getInstance();
            AppUtils.getInstance().updateBrandingOptions(fragment.processActivity, layout.settingsJson);
            layout.updateMainMenuGraphics(fragment.processActivity);
            layout.updateCustomColors(fragment.processActivity);
            return true;
        } catch (Exception e) {
            Log.e(fragment.logTag, "DownloadTask " + e);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (fragment.progressDialog != null) {
            fragment.progressDialog.dismiss();
        }
        Intent intent = new Intent(fragment.processActivity, NavBarStyleMainActivity.class);
        intent.putExtra("MyInfoSingleMode", true);
        fragment.startActivityForResult(intent, SUBMIT_MY_INFO);
    }
}
