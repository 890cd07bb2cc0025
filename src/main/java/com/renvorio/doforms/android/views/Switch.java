package com.renvorio.doforms.android.views;

import android.content.Context;
import android.util.AttributeSet;

import java.util.Vector;

import org.elrovex.core.model.SelectChoice;
import org.elrovex.form.api.FormEntryPrompt;

/**
 * A select-one question with two choices shown as an on/off switch: on is the first (left)
 * choice, off the second (right) one. The switch shows the choices' captions; getTextLeft and
 * getTextRight give their values, which the widget stores as the answer.
 */
public class Switch extends android.widget.Switch {
    public CharSequence textLeft = "";
    public CharSequence textRight = "";

    public Switch(Context context) {
        super(context);
    }

    public Switch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Switch(Context context, FormEntryPrompt prompt) {
        super(context);
        Vector<SelectChoice> choices = prompt.getSelectChoices();
        if (choices != null && choices.size() > 0) {
            textLeft = choices.get(0).getValue();
            setTextOn(choices.get(0).getCaption());
        }
        if (choices != null && choices.size() > 1) {
            textRight = choices.get(1).getValue();
            setTextOff(choices.get(1).getCaption());
        }
        setShowText(true);
    }

    public CharSequence getTextLeft() {
        return textLeft;
    }

    public CharSequence getTextRight() {
        return textRight;
    }
}
