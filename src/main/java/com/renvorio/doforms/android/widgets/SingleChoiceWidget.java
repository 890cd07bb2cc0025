/*
 * Reflects a prompt's single-select answer in a RadioGroup and tracks the checked choice in
 * checkedIndex. setAnswer fills checkedIndex from the prompt. ChoiceChangeListener, once
 * registered on the group, updates it when the user changes the choice.
 */
package com.renvorio.doforms.android.widgets;

import android.content.Context;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.Vector;

import org.elrovex.core.model.SelectChoice;
import org.elrovex.core.model.data.helper.Selection;
import org.elrovex.form.api.FormEntryPrompt;

public final class SingleChoiceWidget extends RadioGroup implements
		AnswerWidget {

	public Vector<SelectChoice> choices;
	public int checkedIndex;

	@Override
	public void setAnswer(FormEntryPrompt prompt) {
		
		choices        = prompt.getSelectChoices();
		String selected = null;

        if (prompt.getAnswerValue() != null)
        	selected = ((Selection) prompt.getAnswerValue().getValue()).getValue();
		
        // -1 means nothing is checked. It stays -1 when there is no answer, since s.equals(null)
        // is false for every choice, and when no choice value matches.
        checkedIndex    = -1;
		clearCheck();

		for (int i = 0; i < getChildCount(); i++) {			
			RadioButton button = (RadioButton) getChildAt(i);
			// Button i is matched to choice i by value. A later match overwrites checkedIndex, so
			// with duplicate values the last one wins.
			String s 		   = choices.get(i).getValue();
			
			if (s.equals(selected)) {
				button.setChecked(true);
				checkedIndex = i;
			}
		}
	}

	@Override
	public final void cleanUp() { }

	public SingleChoiceWidget(Context context) { super(context); }

	/** Keeps checkedIndex on the checked choice (its button id is its index in choices). */
	public static final class ChoiceChangeListener implements RadioGroup.OnCheckedChangeListener {
		final SingleChoiceWidget widget;
		final FormEntryPrompt prompt;

		public ChoiceChangeListener(SingleChoiceWidget widget, FormEntryPrompt prompt) {
			this.widget = widget;
			this.prompt = prompt;
		}

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			widget.checkedIndex = checkedId;
		}
	}
}
