/*
 * A click listener built from a QuestionWidget, whose onClick reads QuestionWidget.defaultValue.
 */
package com.renvorio.doforms.android.views;

import android.view.View;

class doFormsSpinner$1 implements View.OnClickListener {
    QuestionWidget owner;

    public doFormsSpinner$1(QuestionWidget questionWidget) {
    }

    @Override
    public void onClick(View view) {
        int value = QuestionWidget.defaultValue;
        throw null;
    }
}
