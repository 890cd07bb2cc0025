package com.renvorio.doforms.android.fragments;

import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

/**
 * Once the user edits a field shown in error, its label gets back the colour mapLabels captured
 * (black when none was captured).
 */
final class FieldErrorWatchers implements TextWatcher {

    private final SignupAbstractSubmitFragment fragment;
    private final TextView label;

    FieldErrorWatchers(SignupAbstractSubmitFragment fragment, TextView label) {
        this.fragment = fragment;
        this.label = label;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        label.setTextColor(fragment.defaultTextColor != 0 ? fragment.defaultTextColor : Color.BLACK);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
