/*
 * Contract for widgets that load a prompt's answer and release their resources.
 */
package com.renvorio.doforms.android.widgets;

import org.elrovex.form.api.FormEntryPrompt;

public interface AnswerWidget {
	public abstract void setAnswer(FormEntryPrompt styledFormEntryPrompt);

	public abstract void cleanUp();
}
