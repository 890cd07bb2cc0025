/*
 * Hosts the data-center selection step of signup. It takes the phone number, PIN and action source
 * from the launching intent and passes them to a SignupDataCenterSelectFragment as arguments with
 * request code 23. It also adds them to any intent the parent signup flow builds through
 * putModelExtras.
 */
package com.renvorio.doforms.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.signup.SignupProcessActivity;
import com.renvorio.doforms.android.fragments.SignupDataCenterSelectFragment;

public class DataCenterSelectActivity extends SignupProcessActivity {
    public String actionFrom = null;
    public String phoneNumber = "";
    public String pin = "";

    @Override
    public final void putModelExtras(Intent intent) {
        // These keys are written after the parent's extras, so they replace any same-named values
        // the parent put.
        super.putModelExtras(intent);
        intent.putExtra("phonenumber", phoneNumber);
        intent.putExtra("pin", pin);
        intent.putExtra("mobileupdate", false);
        intent.putExtra("action_from", actionFrom);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        Log.i("DataCenterSelectActivity", "onCreate");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.data_center_select_activity);

        Intent intent = getIntent();
        if (intent != null) {
            // getStringExtra returns null for a missing key, so these fields can become null,
            // replacing their empty defaults.
            phoneNumber = intent.getStringExtra("phonenumber");
            pin = intent.getStringExtra("pin");
            actionFrom = intent.getStringExtra("action_from");
        }

        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.data_center_select_frame);
        // After recreation the FragmentManager restores the existing fragment, so adding only when
        // the frame is empty avoids a duplicate.
        if (fragment == null) {

            SignupDataCenterSelectFragment selectFragment = new SignupDataCenterSelectFragment();
            Bundle args = new Bundle();
            args.putString("SignupDataCenterSelect.ARG_PHONE_NUMBER", phoneNumber);
            args.putString("SignupDataCenterSelect.ARG_PIN", pin);
            args.putString("SignupDataCenterSelect.ARG_ACTION_FROM", actionFrom);
            args.putInt("SignupDataCenterSelect.ARG_REQUEST_CODE", 23);
            selectFragment.setArguments(args);

            // Add the fragment to the frame and commit
            androidx.fragment.app.FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(R.id.data_center_select_frame, selectFragment, null);
            transaction.commit();
        }
    }

    @Override
    public final void onDestroy() {
        // Blanks the PIN and phone number so the finished activity object no longer holds them.
        pin = "";
        phoneNumber = "";
        super.onDestroy();
    }
}
