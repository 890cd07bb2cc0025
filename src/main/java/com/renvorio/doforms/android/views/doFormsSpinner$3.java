/*
 * A second dialog button listener built from a QuestionWidget, whose onClick also reads
 * QuestionWidget.defaultValue regardless of the button index.
 */
package com.renvorio.doforms.android.views;

import android.content.DialogInterface;

class doFormsSpinner$3 implements DialogInterface.OnClickListener {
    QuestionWidget owner;

    public doFormsSpinner$3(QuestionWidget questionWidget) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        int value = QuestionWidget.defaultValue;
        throw null;
    }
}
