package org.raltalor.collect.android.widgets;

import org.elrovex.form.api.FormEntryPrompt;

/**
 * A widget shown in the form view that runs an action of its own when pressed.
 */
public interface IFormViewQuestionWidget {
	/** Builds the widget's views for the prompt. */
	public void buildView(FormEntryPrompt prompt);

	public void performAction();
}
