package com.renvorio.doforms.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import org.elrovex.core.model.FormIndex;

/**
 * A text cell of a table that knows the form index of the question it shows, so a click on it
 * can jump to that question.
 */
public class TableTextView extends TextView {
    public FormIndex formIndex;

    public TableTextView(Context context) {
        super(context);
    }

    public TableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FormIndex getFormIndex() {
        return formIndex;
    }

    public void setFormIndex(FormIndex formIndex) {
        this.formIndex = formIndex;
    }
}
