/*
 * Posted from the toolbox listener's text branch, it gives the text field touch focus and then
 * asks the activity's input method service to show the soft keyboard for that field, with no
 * flags.
 */
package com.renvorio.doforms.android.activities;

import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

class SketchShowKeyboardRunnable implements Runnable {
    final EditText editText;
    final SketchToolboxClickListener outer;
    public SketchShowKeyboardRunnable(final SketchToolboxClickListener outer, final EditText editText) {
        this.outer = outer;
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
