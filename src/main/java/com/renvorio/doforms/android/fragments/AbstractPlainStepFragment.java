/*
 * Abstract SignupBaseFragment base whose constructor always passes 0 to the superclass.
 */
package com.renvorio.doforms.android.fragments;

public abstract class AbstractPlainStepFragment extends SignupBaseFragment {
    protected AbstractPlainStepFragment() {
        super(0);
    }
}
