/*
 * Shows a single-choice question in a table cell as a switch, a dropdown or a radio group, chosen
 * by the prompt. The prompt constructor inflates the table layout, stores the listener and
 * question view, and hands the prompt to the question view before building choices.
 * setShadedTextColor later recolours whichever view was shown, branching on the same prompt flags.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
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
		super(context);
	}

	public TableSelectOneWidget(Context context, FormEntryPrompt prompt,
			QuestionView mQuesionView, OnQuestionViewChangeListener l) {
		// Only the context goes to the parent. This class inflates the layout and finds the views
		// itself.
		super(context);
		// Both paths inflate the same layout. The switch path shows only the switch and skips
		// setPrompt, so dropdown and radio stay unset.
		if (prompt.isShowAsSwitch()) {
			LayoutInflater.from(context).inflate(R.layout.table_sel_one_widget,
					this);
			this.changeListener = l;
			this.questionView = mQuesionView;
			questionView.setFormEntryPrompt(prompt);
			toggleSwitch = (Switch) findViewById(R.id.switch_view);
			toggleSwitch.setVisibility(View.VISIBLE);
		} else {
			LayoutInflater.from(context).inflate(R.layout.table_sel_one_widget,
					this);
			dropdown = (SelectDropdown) findViewById(R.id.dropdown);
			choiceGroup = (RadioGroup) findViewById(R.id.radio);
			this.changeListener = l;
			this.questionView = mQuesionView;
			questionView.setFormEntryPrompt(prompt);
			showAsDropdown = prompt.isShowAsDropdown();
			// settingAnswer stays true while the choices are built and is cleared at the end of
			// the constructor on both paths.
			settingAnswer = true;
			if (showAsDropdown) {
				dropdown.setVisibility(VISIBLE);
				choiceGroup.setVisibility(GONE);
				setPrompt(prompt);
				// A transparent background lets the cell's shading show through the dropdown.
				dropdown.setBackgroundColor(Color.TRANSPARENT);
				dropdown.setTextAppearance(this.getContext(),R.style.TabletStringWidgetText);
				dropdown.setText(" ");
				StringWidget.setMinHeight(this.getContext(), dropdown);
				Log.i("", "TableSelectOneWidget getPaddingTop:"+dropdown.getPaddingTop());
				StringWidget.setShadingPadding(this.getContext(), dropdown);
				// Read-only prompts keep the dropdown's default item text style.
				if (!prompt.isReadOnly())
					setDropDownTextApperance(R.style.TabletStringWidgetText);
			} else {
				dropdown.setVisibility(GONE);
				choiceGroup.setVisibility(VISIBLE);
				setPrompt(prompt);
			}
		}

		settingAnswer = false;
	}

	@Override
	public int getMinimumWidth() {
		// The minimum width reuses the image widget dimension, truncated to whole pixels.
		return (int) getResources().getDimension(R.dimen.image_widget_min_width);
	}

	@Override
	public void setShadedTextColor(ColorStateList color) {
		// Switch prompts get no colour change. In radio mode every radio child must be a
		// RadioButton for the cast to succeed.
		if (!mPrompt.isShowAsSwitch()) {
			if (showAsDropdown) {
				if(dropdown != null)
				dropdown.setTextColor(color);
			} else {
				Log.i("", "setShadedTextColor :" + getRadioChildCount());
				for (int i = 0; i < getRadioChildCount(); i++) {
					((RadioButton) getRadioChild(i)).setTextColor(color);
				}
			}
		}
	}
}
