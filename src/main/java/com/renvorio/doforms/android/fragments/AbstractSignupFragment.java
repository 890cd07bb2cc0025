/*
 * Abstract SignupAbstractSubmitFragment subclass that only declares a DEFAULT_FLAG constant of 0.
 */
package com.renvorio.doforms.android.fragments;

public abstract class AbstractSignupFragment extends SignupAbstractSubmitFragment {
    public static final int DEFAULT_FLAG = 0;
}
