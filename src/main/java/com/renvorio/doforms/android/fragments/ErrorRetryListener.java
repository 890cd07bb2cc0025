package com.renvorio.doforms.android.fragments;

import android.content.DialogInterface;

/**
 * The no-network dialog of a signup page: try again repeats the network check, cancel closes
 * the dialog.
 */
final class ErrorRetryListener implements DialogInterface.OnClickListener {

    private final SignupBaseFragment fragment;

    ErrorRetryListener(SignupBaseFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (which == DialogInterface.BUTTON_POSITIVE) {
            fragment.checkNetwork();
        }
    }
}
