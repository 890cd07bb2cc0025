/*
 * A layout wrapping one doFormsButton that carries no answer: getAnswer gives null, and setAnswer,
 * setFocus and cleanUp do nothing.
 */
package com.renvorio.doforms.android.widgets;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.renvorio.doforms.android.views.doFormsButton;

import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.form.api.FormEntryPrompt;

/**
 * Widget holding a single button; click listeners are forwarded to it.
 */
public final class ButtonWidget extends LinearLayout implements AnswerWidget {

	public doFormsButton button;
    
    public IAnswerData getAnswer() { return null; }

    public void setFocus(Context context) {}
    
    /**
     * The listener is registered on both the layout and the inner button, so a click on either
     * reaches it. The button field has to be assigned before this runs.
     */
    @Override
    public void setOnClickListener(View.OnClickListener l) {
      super.setOnClickListener(l);
      button.setOnClickListener(l);
    }

	@Override
	public final void cleanUp() { }

	@Override
	public void setAnswer(FormEntryPrompt prompt) { }
	
	public ButtonWidget(Context context){ super(context); }
}
