package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.views.Switch;

import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.views.QuestionView.OnQuestionViewChangeListener;

public class TableSelectOneWidget extends SelectOneWidget
		implements MinimumWidthProvider, ShadedWidget {

	public TableSelectOneWidget(Context context) {
		this(context, null, null, null);
	}

	public TableSelectOneWidget(Context context, FormEntryPrompt prompt,
			QuestionView mQuesionView, OnQuestionViewChangeListener l) {
		super(context);
		// Both paths inflate the same layout. The switch path shows only the switch and skips
		// initialize, so dropdown and radio stay unset.
		if (prompt.isShowAsSwitch()) {
			LayoutInflater.from(context).inflate(R.layout.table_sel_one_widget,
					this);
			this.mListener = l;
			this.questionView = mQuesionView;
			questionView.setFormEntryPrompt(prompt);
			switchWidget = (Switch) findViewById(R.id.switch_view);
			switchWidget.setVisibility(View.VISIBLE);
		} else {
			LayoutInflater.from(context).inflate(R.layout.table_sel_one_widget,
					this);
			dropdownWidget = (SelectDropdown) findViewById(R.id.dropdown);
			radioWidget = (RadioGroup) findViewById(R.id.radio);
			this.mListener = l;
			this.questionView = mQuesionView;
			questionView.setFormEntryPrompt(prompt);
			initialize(prompt);
			// isSettingAnswer stays true while the choices are built and is cleared at the end of
			// the constructor on both paths.
			isSettingAnswer = true;
			if (isDropdown) {
				dropdownWidget.setVisibility(VISIBLE);
				radioWidget.setVisibility(GONE);
				buildSpinner(prompt);
				dropdownWidget.setBackgroundColor(0);
				dropdownWidget.setTextAppearance(this.getContext(),R.style.TabletStringWidgetText);
				dropdownWidget.setText(" ");
				// Form-view padding comes first and shading left/right padding second; swapping
				// them would change the side padding.
				StringWidget.setFormViewPadding(this.getContext(), dropdownWidget);
				Log.i("", "TableSelectOneWidget getPaddingTop:"+dropdownWidget.getPaddingTop());
				StringWidget.setShadingLRPadding(this.getContext(), dropdownWidget);
				// The table text style for drop-down items applies only when the question is
				// editable.
				if (!prompt.isReadOnly())
					setDropDownTextApperance(R.style.TabletStringWidgetText);
			} else {
				dropdownWidget.setVisibility(GONE);
				radioWidget.setVisibility(VISIBLE);
				buildRadio(prompt);
			}
		}

		isSettingAnswer = false;
	}

	@Override
	public int getMinimumWidth() {
		// A fixed minimum width, whatever the choice text.
		return (int) getResources().getDimension(R.dimen.image_widget_min_width);
	}

	@Override
	public void setShadedTextColor(ColorStateList color) {
		// Switch mode keeps its colours; only drop-down text or every radio button gets the
		// shading colour.
		if (!mFormEntryPrompt.isShowAsSwitch()) {
			if (isDropdown) {
				if(dropdownWidget != null)
				dropdownWidget.setTextColor(color);
			} else {
				Log.i("", "setShadedTextColor :" + getRadioChildCount());
				for (int i = 0; i < getRadioChildCount(); i++) {
					((RadioButton) getRadioChildAt(i)).setTextColor(color);
				}
			}
		}
	}
}
