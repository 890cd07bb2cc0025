/*
 * Base for sign-up pages built with submitMode 0, so their next button keeps its own text.
 */
package com.renvorio.doforms.android.fragments;

public abstract class SignupPlainFragment extends SignupBaseFragment {
    protected SignupPlainFragment() {
        super(0);
    }
}
