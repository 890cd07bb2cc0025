package com.renvorio.doforms.android.fragments;

import android.view.View;
import android.widget.EditText;

/** A field is checked (and its error shown) when the user leaves it. */
final class FocusValidationListener implements View.OnFocusChangeListener {

    private final SignupAbstractSubmitFragment fragment;

    FocusValidationListener(SignupAbstractSubmitFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (!hasFocus && view instanceof EditText) {
            fragment.validateField((EditText) view, true);
        }
    }
}
