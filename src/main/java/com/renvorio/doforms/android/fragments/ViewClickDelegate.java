/*
 * Forwards a click to one of the owner's spinners: index 0 opens countrySpinner and any other
 * index opens stateSpinner. One class can therefore be attached to two views that differ only in
 * the index given to the constructor.
 */
package com.renvorio.doforms.android.fragments;

import android.view.View;

public final class ViewClickDelegate implements View.OnClickListener {
    public final int buttonIndex;
    public final SignupFreeTrialFragment owner;

    public ViewClickDelegate(SignupFreeTrialFragment signupFreeTrialFragment, int i) {
        this.buttonIndex = i;
        this.owner = signupFreeTrialFragment;
    }

    @Override
    public final void onClick(View view) {
        switch (buttonIndex) {
            case 0:
                owner.countrySpinner.performClick();
                return;
            default:
                owner.stateSpinner.performClick();
                return;
        }
    }
}
