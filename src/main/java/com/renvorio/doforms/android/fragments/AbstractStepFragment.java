/*
 * Abstract SignupBaseFragment base that passes 0 to the superclass constructor; its DEFAULT_VALUE
 * is also 0.
 */
package com.renvorio.doforms.android.fragments;

public abstract class AbstractStepFragment extends SignupBaseFragment {
    public static final int DEFAULT_VALUE = 0;

    protected AbstractStepFragment() {
        super(0);
    }
}
