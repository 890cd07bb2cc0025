/*
 * Checks the CheckBox children of a layout to mirror a prompt's multi-select answer. setAnswer
 * reloads the prompt's choices and matches child i to choice i by value.
 */
package com.renvorio.doforms.android.widgets;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import java.util.Vector;

import org.elrovex.core.model.SelectChoice;
import org.elrovex.core.model.data.helper.Selection;
import org.elrovex.form.api.FormEntryPrompt;

public final class MultiChoiceWidget extends LinearLayout implements
		AnswerWidget {
	
	public Vector<SelectChoice> choices;
	
	
	public static void reset() {
		// The widget keeps no static state, so there is nothing to reset.
	}

    /**
     * Every child must be a CheckBox, and there can be at most as many children as choices. With
     * no answer the selection list stays empty and every box ends unchecked. For example, choices
     * a, b, c with answer [c] leave only the third box checked.
     */
    @SuppressWarnings("unchecked")
	@Override
	public void setAnswer(FormEntryPrompt prompt) {
		
		choices = prompt.getSelectChoices();
		Vector<Selection> selectedCoices = new Vector<Selection>();
		
		if (prompt.getAnswerValue() != null) 		
			selectedCoices = (Vector<Selection>) prompt.getAnswerValue().getValue();
		
		
		for (int i = 0; i < getChildCount(); i++) {
			
			CheckBox checkbox = (CheckBox) getChildAt(i);
			checkbox.setChecked(false);

            for (int j = 0; j < selectedCoices.size(); j++) {
            	String s = choices.get(i).getValue();
            	if (s.equals(selectedCoices.elementAt(j).getValue())) {
            		checkbox.setChecked(true);
            		break;
            	}
            }
		}
	}

	@Override
	public final void cleanUp() { }
	
	public MultiChoiceWidget(Context context) { super(context); }
	
}
