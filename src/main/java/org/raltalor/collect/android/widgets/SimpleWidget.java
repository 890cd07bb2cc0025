/*
 * An NfcWidget subclass that adds nothing: its only constructor passes every argument unchanged to
 * NfcWidget, and it overrides no method.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;

import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.views.QuestionView.OnQuestionViewChangeListener;

public final class SimpleWidget extends NfcWidget
{

	public SimpleWidget(Context context, FormEntryPrompt formEntryPrompt, QuestionView questionView, OnQuestionViewChangeListener changeListener, int val, boolean readOnlyOverride) {
		super(context, formEntryPrompt, questionView, changeListener, val, readOnlyOverride);
	}

}
