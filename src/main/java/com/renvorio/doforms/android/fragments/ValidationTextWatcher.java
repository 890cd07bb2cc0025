package com.renvorio.doforms.android.fragments;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

/** Next is enabled only while no field of the page is empty. */
final class ValidationTextWatcher implements TextWatcher {

    private final SignupAbstractSubmitFragment fragment;
    private final View root;

    ValidationTextWatcher(SignupAbstractSubmitFragment fragment, View root) {
        this.fragment = fragment;
        this.root = root;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (fragment.getView() == null) {
            return; // the page is gone (a page's onDestroy may clear its fields)
        }
        fragment.setNextEnabled(s.length() > 0 && SignupBaseFragment.findFirstEmptyField(root) == null);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
