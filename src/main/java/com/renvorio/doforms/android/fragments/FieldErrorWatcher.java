package com.renvorio.doforms.android.fragments;

import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

/** Once the user edits a field shown in error, its label turns back to the normal colour. */
final class FieldErrorWatcher implements TextWatcher {

    private final SignupBaseFragment fragment;
    private final TextView label;

    FieldErrorWatcher(SignupBaseFragment fragment, TextView label) {
        this.fragment = fragment;
        this.label = label;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        label.setTextColor(Color.BLACK);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
