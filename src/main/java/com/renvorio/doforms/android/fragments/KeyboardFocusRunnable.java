/*
 * Run later, for example when posted to a view, it moves focus to the sign-in fragment's
 * credential field and asks the input method service to show the soft keyboard for that field;
 * every mode value takes the same path.
 */
package com.renvorio.doforms.android.fragments;

import android.view.inputmethod.InputMethodManager;

public final class KeyboardFocusRunnable implements Runnable {
    public final int mode;

    public final SignInAction fragment;

    public KeyboardFocusRunnable(SignInAction signInAction, int i) {
        this.mode = i;
        this.fragment = signInAction;
    }
    @Override
    public final void run() {
        int i = mode;
        SignInAction signInAction = fragment;
        switch (i) {
            case 0:
            default:
                InputMethodManager inputMethodManager = (InputMethodManager) signInAction.processActivity.getSystemService("input_method");
                // Focus is requested before showSoftInput, so the keyboard opens for the
                // credential field.
                signInAction.credentialInput.requestFocus();
                inputMethodManager.showSoftInput(signInAction.credentialInput, 0);
                return;
        }
    }
}
