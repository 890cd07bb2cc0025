/*
 * Blocks touches while the owner's emailEdit field is invalid. On a finger-down, if emailEdit has
 * focus and validateField returns it as invalid (called with false, so the error is not meant for
 * display), focus moves to the EditText given to the constructor and the touch is consumed. Every
 * other touch, and every touch while emailEdit is absent or unfocused, passes through.
 */
package com.renvorio.doforms.android.fragments;

import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

public final class EditTextTouchListener implements View.OnTouchListener {
    public final EditText emailField;
    public final SignupFreeTrialFragment owner;

    public EditTextTouchListener(SignupFreeTrialFragment signupFreeTrialFragment, EditText editText) {
        this.owner = signupFreeTrialFragment;
        this.emailField = editText;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        SignupFreeTrialFragment owner = this.owner;
        owner.getClass();
        boolean consumed = false;
        // Returning true consumes the touch.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            View view2 = owner.emailEdit;
            if (view2 != null && view2.hasFocus() && owner.validateField(owner.emailEdit, false) != null) {
                emailField.requestFocus();
                consumed = true;
            }
        }
        return consumed;
    }
}
