/*
 * Shows a text answer as a table cell. It changes StringWidget in only one way: shading colour is
 * applied straight to the widget's own text.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.content.res.ColorStateList;

import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.views.QuestionView.OnQuestionViewChangeListener;

public final class TableStringWidget extends StringWidget {

    @Override
    public void setShadedTextColor(ColorStateList s) {
        setTextColor(s);
    }

    /**
     * All arguments pass to StringWidget unchanged.
     */
    public TableStringWidget(Context context, String appPath, FormEntryPrompt prompt, OnQuestionViewChangeListener changeListener, QuestionView questionView) {
        super(context, appPath, prompt, changeListener, questionView);
    }
}
