package com.renvorio.doforms.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.renvorio.doforms.android.R;

/**
 * The footer buttons of a signup page: back goes to the previous page, cancel leaves the signup
 * ("cancel_back"), next and the header button go on (onNextClick).
 */
final class NextClickListener implements View.OnClickListener {

    private final SignupBaseFragment fragment;

    NextClickListener(SignupBaseFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.back) {
            fragment.goToPreviousPage();
        } else if (id == R.id.cancel) {
            Activity host = fragment.activity;
            if (host != null) {
                host.setResult(Activity.RESULT_OK, new Intent().putExtra("action", "cancel_back"));
                host.finish();
            }
        } else {
            fragment.onNextClick(view);
        }
    }
}
