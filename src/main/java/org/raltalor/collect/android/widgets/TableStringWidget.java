package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.content.res.ColorStateList;

import org.elrovex.form.api.d_2;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.views.QuestionView.OnQuestionViewChangeListener;

/**
 * A string widget whose shaded text color is applied directly to its own text.
 */
public final class TableStringWidget extends StringWidget {

    @Override
    public void setShadedTextColor(ColorStateList s) {
        setTextColor(s);
    }

    public TableStringWidget(Context context, String appPath, d_2 prompt, OnQuestionViewChangeListener changeListener, QuestionView questionView) {
        super(context, appPath, prompt, changeListener, questionView);
    }
}
