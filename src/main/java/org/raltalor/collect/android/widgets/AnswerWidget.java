package org.raltalor.collect.android.widgets;

import org.elrovex.form.api.d_2;
import org.raltalor.collect.android.views.QuestionView;

/**
 * Widgets that show, refresh and release an answer taken from a prompt.
 */
public interface AnswerWidget {
	public QuestionView getQuesionView();

	public void setAnswer(d_2 sfp);
	
	public void refresh();
	
	public void setReadOnly(boolean readOnly);
	
	public void cleanUp();
}
