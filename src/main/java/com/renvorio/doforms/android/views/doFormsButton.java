package com.renvorio.doforms.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import org.elrovex.form.api.d_2;

/**
 * Button that carries a d_2 for the caller; the class only stores and returns it.
 */
public class doFormsButton extends Button {

    public d_2 formEntryPrompt;

    public doFormsButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public d_2 getFormEntryPrompt() {
        return this.formEntryPrompt;
    }

    public void setFormEntryPrompt(d_2 formEntryPrompt) {
        this.formEntryPrompt = formEntryPrompt;
    }
}
