/*
 * Fills a question slot with an empty layout that shows nothing and records nothing: every answer,
 * prompt, focus, read-only and cleanup call does nothing, and getAnswer always returns null.
 */
package org.raltalor.collect.android.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.LinearLayout;

import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.views.QuestionView;

/**
 * Question widget that shows nothing and gives no answer.
 */
@SuppressLint("ViewConstructor")
public final class BlankWidget extends LinearLayout implements FormWidget,AnswerWidget{

    /**
     * Public and never assigned in this class, so getQuesionView returns null unless a caller sets
     * it.
     */
    public QuestionView questionView;

    @Override
    public QuestionView getQuesionView() {
        return questionView;
    }

    public BlankWidget(Context context) {
        super(context);
    }




    @Override
    public void clearAnswer() {

    }

    @Override
    public void setAnswer(FormEntryPrompt json) {

    }

    /**
     * A null answer means this widget never contributes a value to the form.
     */
    @Override
    public IAnswerData getAnswer() {
        return null;
    }

    @Override
    public void refresh() { }


    @Override
    public void setPrompt(FormEntryPrompt prompt) {}

    @Override
    public void setFocus(Context context) {

    }

    @Override
    public void setReadOnly(boolean isReadOnly) {

    }


    @Override
    public void cleanUp() {

    }
}
