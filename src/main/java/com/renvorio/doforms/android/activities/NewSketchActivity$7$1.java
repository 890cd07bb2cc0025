package com.renvorio.doforms.android.activities;

import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Posted to the text field so focus and the keyboard request run after the current click has been
 * handled.
 */
class NewSketchActivity$7$1 implements Runnable {
    final EditText editText;
    final NewSketchActivity$7 outer;
    public NewSketchActivity$7$1(final NewSketchActivity$7 this$0, final EditText editText) {
        this.outer = this$0;
        this.editText = editText;
    }

    @Override
    public void run() {
        this.editText.requestFocusFromTouch();
        ((InputMethodManager)this.outer.outer.getSystemService("input_method"))
            .showSoftInput(this.editText,
                           0);
    }
}
