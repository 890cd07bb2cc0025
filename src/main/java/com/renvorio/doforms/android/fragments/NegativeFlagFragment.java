/*
 * Abstract signup fragment base that passes -1 to SignupBaseFragment's constructor.
 */
package com.renvorio.doforms.android.fragments;

public abstract class NegativeFlagFragment extends SignupBaseFragment {

    public NegativeFlagFragment() {
        super(-1);
    }
}
