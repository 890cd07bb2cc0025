/*
 * Adapts StringWidget for table cells. The constructor removes the background, applies the tablet
 * text style, scales the text by the prompt's table factor, sets padding and keeps the input
 * method from taking over the screen. setPrompt and setAnswer both right-align the text when a
 * calculated answer of calculation type 2 is numeric and not shown as hours and minutes.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.AppUtils;

import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.views.QuestionView;

/**
 * StringWidget without background, using the tablet text appearance.
 *
 */
public final class TabletStringWidget
	extends StringWidget
{
	/**
	 * @param context
	 * @param instancePath
	 * @param prompt
	 * @param changeListener
	 * @param questionView
	 */
	public TabletStringWidget(Context context, String instancePath, FormEntryPrompt prompt, QuestionView.OnQuestionViewChangeListener changeListener, QuestionView questionView)
	{
		super(context, instancePath, prompt, changeListener, questionView);

		this.setBackgroundDrawable(null);
		// The text appearance sets the base size, so the scaling below has to come after it.
		this.setTextAppearance(getContext(), R.style.TabletStringWidgetText);

		// The new size is the current size times one plus the factor, e.g. 20 px with a factor of
		// 0.5 gives 30 px; a factor of 0 keeps the size.
		this.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getTextSize() + this.getTextSize() * prompt.getTableTextSize());

		int padding = (int) context.getResources().getDimension(R.dimen.table_edit_text_padding);
		int shadingPadding = (int) context.getResources().getDimension(R.dimen.shading_padding);
		this.setPadding(shadingPadding, padding, shadingPadding, padding);

		if(prompt.mTreeElement.getNumberOfLines() == 0)
			StringWidget.setTablePadding(this.getContext(), this);

		if(prompt.isReadOnly() && prompt.isUseDispOnly())
		{
			// Only fields that are both read-only and display-only are disabled; plain read-only
			// ones stay enabled here.
			this.setEnabled(false);
		}

		this.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
	}

	/**
	 * Allows calculates to be in shaded view.
	 */
	@Override
	public void setShadedTextColor(ColorStateList textColor)
	{
		// Only allowed if the widget is enabled or calculated
		if(this.isEnabled() || this.calculated)
		{
			// Calculated fields take the shaded color even when disabled; other disabled fields
			// keep their own color.
			this.setTextColor(textColor);
		}
	}

	/**
	 * @param prompt
	 */
	@Override
	public final void setPrompt(FormEntryPrompt prompt)
	{
		super.setPrompt(prompt);

		if(prompt.mTreeElement.bCalculate && (prompt.mTreeElement.getCalcType() == 2) && !(prompt.mTreeElement.isShowAsHM() || prompt.mTreeElement.isShowAsHMS()))
		{
			if(AppUtils.instance.isNumeric(prompt.getAnswerText()))
			{
				// Gravity is only ever set to right here; a non-numeric answer leaves whatever
				// gravity was already in place.
				this.setGravity(Gravity.RIGHT);
			}
		}

		this.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
	}

	/**
	 * @param prompt
	 */
	@Override
	public void setAnswer(FormEntryPrompt prompt)
	{
		super.setAnswer(prompt);

		if(prompt.mTreeElement.bCalculate && (prompt.mTreeElement.getCalcType() == 2) && !(prompt.mTreeElement.isShowAsHM() || prompt.mTreeElement.isShowAsHMS()))
		{
			if(AppUtils.instance.isNumeric(prompt.getAnswerText()))
			{
				this.setGravity(Gravity.RIGHT);
			}
		}
	}
}
