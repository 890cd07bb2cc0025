/*
 * Abstract signup fragment base that passes 0 to SignupBaseFragment's constructor.
 */
package com.renvorio.doforms.android.fragments;

public abstract class ZeroFlagFragment extends SignupBaseFragment {
    protected ZeroFlagFragment() {
        super(0);
    }
}
