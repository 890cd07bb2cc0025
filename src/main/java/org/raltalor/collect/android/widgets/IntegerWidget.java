package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.text.InputFilter;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.AppUtils;

import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.LongData;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.views.QuestionView.OnQuestionViewChangeListener;

/**
 * Displays an EditText widget that only accepts whole numbers, like DecimalWidget does for
 * decimals. The answer is a LongData.
 */
public class IntegerWidget extends StringWidget {

    public IntegerWidget(Context context) {
        super(context);
    }

    public IntegerWidget(Context context, String instancePath, FormEntryPrompt prompt,
            final OnQuestionViewChangeListener questionViewListener, QuestionView questionView) {
        super(context);
        mQuestionViewChangeListener = questionViewListener;
        this.instancePath = instancePath;
        setPrompt(prompt);
        qView = questionView;
        qView.setFormEntryPrompt(prompt);
        setOnFocusChangeListener(focusChangeListener);
        if (prompt.mTreeElement.isHideKeyboard()) {
            setShowSoftInputOnFocus(false);
        }
        mQuestionViewChangeListener.setOnEditorActionListener(qView, this);
        setAnswer(prompt);
        // As in DecimalWidget, a click is reported as a long click on the widget.
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (questionViewListener != null) {
                    questionViewListener.onLongClick(IntegerWidget.this);
                }
            }
        });
    }

    @Override
    public void clearAnswer() {
        setText(null);
    }

    /** Null for empty text or text that is not a whole number. */
    @Override
    public IAnswerData getAnswer() {
        String s = getText().toString();
        if (s.equals("")) {
            return null;
        }
        try {
            return new LongData(Long.parseLong(stripFormatting(s).trim()));
        } catch (NumberFormatException e) {
            Log.i("IntegerWidget", "getAnswer not a whole number: " + s);
            return null;
        }
    }

    @Override
    public void cleanUp() {
        mQuestionViewChangeListener = null;
    }

    @Override
    public void setPrompt(FormEntryPrompt prompt) {
        formEntryPrompt = prompt;
        if (mQuestionViewChangeListener == null) {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 23.0f);
        } else {
            setTextAppearance(getContext(), R.style.TabletStringWidgetText);
            setTextColor(prompt.getAnswerTextColor(getContext(), getTextColors()));
        }
        StringWidget.setShadingBackground(getContext(), prompt, this);
        StringWidget.setShadingPadding(getContext(), this);
        StringWidget.setMinHeight(getContext(), this);
        setHorizontallyScrolling(false);
        setSingleLine(true);
        // signed whole numbers only; 18 digits stay inside a long
        setKeyListener(new DigitsKeyListener(true, false));
        setFilters(new InputFilter[] {new InputFilter.LengthFilter(18)});
        setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        setAnswer(prompt);
        if (prompt.isReadOnly()) {
            setBackgroundDrawable(null);
            setFocusable(false);
            setClickable(false);
            setLongClickable(false);
            setTextColor(getContext().getResources().getColor(R.color.readonly_text_color));
        }
    }

    @Override
    public void setAnswer(FormEntryPrompt prompt) {
        IAnswerData answer = prompt.getAnswerValue();
        if (answer == null || !(answer.getValue() instanceof Number)) {
            setText("");
            return;
        }
        String value = String.valueOf(((Number) answer.getValue()).longValue());
        TreeElement element = prompt.mTreeElement;
        if (!hasFocus() && element.isShowComma()) {
            value = AppUtils.instance.formatWithThousandsSeparators(value);
        }
        // the stored value is shown whole; the length filter limits typing only
        InputFilter[] filters = getFilters();
        setFilters(new InputFilter[0]);
        setText(value);
        setFilters(filters);
        setSelection(getText().length());
    }

    @Override
    public QuestionView getQuesionView() {
        return qView;
    }
}
