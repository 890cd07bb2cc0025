package com.renvorio.doforms.android.widgets;

import org.elrovex.form.api.d_2;

/**
 * Contract for widgets that render a prompt's answer and release their resources in cleanUp.
 */
public interface AnswerWidget {
	public abstract void setAnswer(d_2 styledFormEntryPrompt);

	public abstract void cleanUp();
}
