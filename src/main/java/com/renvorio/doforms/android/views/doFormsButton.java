package com.renvorio.doforms.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import org.elrovex.form.api.FormEntryPrompt;

/**
 * Button that carries a FormEntryPrompt for the caller; the class only stores and returns it.
 */
public class doFormsButton extends Button {

    public FormEntryPrompt formEntryPrompt;

    public doFormsButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FormEntryPrompt getFormEntryPrompt() {
        return this.formEntryPrompt;
    }

    public void setFormEntryPrompt(FormEntryPrompt formEntryPrompt) {
        this.formEntryPrompt = formEntryPrompt;
    }
}
