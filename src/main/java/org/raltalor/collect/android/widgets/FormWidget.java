package org.raltalor.collect.android.widgets;

import android.content.Context;

import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.form.api.FormEntryPrompt;

/**
 * This interface is implemented by Fields that handle the nuts and bolts of
 * getting input from the user. The Fields appearing in the Views are basically
 * FormWidgets floating in a well of objects that maintain the appearance of a
 * cohesive form.
 * 
 */
public interface FormWidget {

	/**
	 * Clear the user-entered answer from the widget
	 */

	public void clearAnswer();

	/**
	 * Get the answer. This should do safety checking to make sure the object
	 * being returned is appropriate for the question type.
	 * 
	 * @return the user-entered answer for this Field
	 */
	public IAnswerData getAnswer();

	/**
	 * Changes the prompt
	 */
	public void setPrompt(FormEntryPrompt prompt);

    /**
     * Moves input focus into the widget. Implementations may use context to reach system services,
     * such as showing or hiding the soft keyboard for the focused field.
     */
    public void setFocus(Context context);

}
