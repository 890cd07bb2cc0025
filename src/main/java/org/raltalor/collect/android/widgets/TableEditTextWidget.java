/*
 * Shows an integer answer as an editable table cell. The constructor restyles the inherited
 * IntegerWidget: it removes the background, uses table text styling with a scaled size, adds
 * padding and stops the full-screen keyboard editor. Text is right-aligned unless the element sets
 * an answer justification, and shading colour goes straight to the field's own text.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.R;

import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.views.QuestionView.OnQuestionViewChangeListener;

public final class TableEditTextWidget extends IntegerWidget {

    @Override
    public void setShadedTextColor(ColorStateList s) {
        setTextColor(s);
    }

    public TableEditTextWidget(Context context, String appPath, FormEntryPrompt prompt, OnQuestionViewChangeListener changeListener, QuestionView questionView) {
        super(context, appPath, prompt, changeListener, questionView);
        setBackgroundDrawable(null);
        setTextAppearance(getContext(), R.style.TabletStringWidgetText);
        float size = getTextSize();
        // The table size scales the base size on top of itself, so an 18 px base with a table size
        // of 1 becomes 36 px, set in pixels.
        float offsetSize = size + (getTextSize() * prompt.getTableTextSize());
        setTextSize(TypedValue.COMPLEX_UNIT_PX, offsetSize);
        setGravity(Gravity.RIGHT);
        int padding = (int) context.getResources().getDimension(R.dimen.table_edit_text_padding);
        setPadding(padding, padding, padding, padding);

        // The shared table padding from StringWidget runs after the uniform padding above and may
        // replace it.
        StringWidget.setTablePadding(getContext(), this);

        // This keeps the keyboard from opening a full-screen extracted editor in landscape, so
        // editing stays in the cell.
        setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        TreeElement te = prompt.mTreeElement;

        // the element's answer justification overrides the default alignment
        if (te.hasJustification()) {
            // Justification codes 0, 1 and 2 give left, centre and right; any other code keeps the
            // right alignment set earlier.
            if (te.getAnswerJustification() == 0) {
                setGravity(Gravity.LEFT);
            } else if (te.getAnswerJustification() == 1) {
                setGravity(Gravity.CENTER_HORIZONTAL);
            } else if (te.getAnswerJustification() == 2) {
                setGravity(Gravity.RIGHT);
            }
        }

    }
}
