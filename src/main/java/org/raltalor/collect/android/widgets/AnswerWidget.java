/*
 * Contract for widgets bound to a QuestionView: load an answer from a prompt, refresh, switch
 * read-only, and clean up.
 */
package org.raltalor.collect.android.widgets;

import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.views.QuestionView;

public interface AnswerWidget {
	public QuestionView getQuesionView();

	public void setAnswer(FormEntryPrompt sfp);
	
	public void refresh();
	
	public void setReadOnly(boolean readOnly);
	
	public void cleanUp();
}
