/*
 * Hosts a single Fragment, passed as a serializable intent extra, inside a LinearLayout, and
 * closes at once when none arrives. Back presses are limited for one fragment type.
 */
package com.renvorio.doforms.android.activities;

import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.renvorio.doforms.android.fragments.NegativeFlagFragment;
import com.renvorio.doforms.android.fragments.PinCheckerFragment;

public class doFormsEmptyFragment extends LocalizedFragmentActivity {

    public Fragment fragment;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            fragment = (Fragment) getIntent().getSerializableExtra("com.renvorio.doforms.android.activities.doFormsEmptyFragment");
            // The extra is removed after it is read, so a later read of this intent finds none.
            getIntent().removeExtra("com.renvorio.doforms.android.activities.doFormsEmptyFragment");
        } catch (ClassCastException ex) {
            Log.d("doFormsEmptyFragment", "Cast exception: " + ex.getMessage());
        }

        // A missing extra or a failed cast leaves fragment null and finishes the activity.
        if (fragment == null) {
            Log.w("doFormsEmptyFragment","There is no fragment here! Close it!");
            finish();
            return;
        }

        // Place fragment
        LinearLayout newLayout = new LinearLayout(this);
        // The same fixed id names both the layout and the transaction's container, so replace can
        // find it.
        int containerId = 2208;
        newLayout.setId(containerId);
        setContentView(newLayout);
        FragmentManager manager = getSupportFragmentManager();
        manager.beginTransaction().replace(containerId, fragment).commit();
    }

    @Override
    public final void onBackPressed() {
        // Every fragment other than NegativeFlagFragment keeps normal back behaviour.
        boolean shouldCallSuper = false;
        if (fragment instanceof NegativeFlagFragment) {
            // Back is only allowed when the fragment was started from the sign-up screen
            PinCheckerFragment pinCheckerFragment = (PinCheckerFragment)(NegativeFlagFragment) fragment;
            if (StartUpSignUpActivity.class.getName().equals(pinCheckerFragment.startAction))
                shouldCallSuper = true;
        }
        else {
            shouldCallSuper = true;
        }

        // When false, the press is dropped and the activity stays open.
        if (shouldCallSuper) {
            super.onBackPressed();
        }
    }
}
