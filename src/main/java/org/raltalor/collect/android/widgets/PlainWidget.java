/*
 * Reuses ActionWidget through both of its constructors and turns refresh into a no-op, so
 * refreshing leaves this widget as it is.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;

import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.views.QuestionView.OnQuestionViewChangeListener;

public final class PlainWidget extends ActionWidget {
    public PlainWidget(Context context) {
        super(context);
    }

    public PlainWidget(Context context, FormEntryPrompt question, QuestionView questionView, OnQuestionViewChangeListener viewChangeListener, boolean compact) {
        super(context, question, questionView, viewChangeListener, compact);
    }

    /**
     * Whatever ActionWidget.refresh does is skipped for this widget.
     */
    @Override
    public final void refresh() {
        // void implementation
    }
}
