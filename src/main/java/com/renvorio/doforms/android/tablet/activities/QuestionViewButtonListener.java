/*
 * Switches from the full form view to the single-question view. It first validates and saves the
 * current answer, then moves the form controller to a question to show. It keeps a current
 * question, steps past a page break, or searches forward and then backward from a non-question
 * position. Only once a question is found does it toggle to the single widget and refresh, with
 * isAnswerChanged and clickInProgress set around the saves and the switch.
 */
package com.renvorio.doforms.android.tablet.activities;

import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.views.doFormsLinearLayout;

import org.elrovex.core.model.FormIndex;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.widgets.AnswerWidget;

class QuestionViewButtonListener implements OnClickListener {
	private final FormEntryTabletActivity tabletActivity;

	public QuestionViewButtonListener(FormEntryTabletActivity context) {
		tabletActivity = context;
	}

	@Override
	public void onClick(View v) {
		Log.i("FormEntryTabletActivity", "onClick question_view_button mCurrentView:" + tabletActivity.mCurrentView);
		// When no view is tracked, look up the widget at the current form index in the inside
		// container. If it is an AnswerWidget, its question view becomes mCurrentView; otherwise
		// mCurrentView stays null.
		if (tabletActivity.mCurrentView == null) {
			View currFocus = tabletActivity.traverseQuestionWidget((doFormsLinearLayout) tabletActivity.findViewById(R.id.inside_widget_container), 
					tabletActivity.mFormEntryModel.currentIndex);
			if (currFocus instanceof AnswerWidget) {
				tabletActivity.mCurrentView = ((AnswerWidget)currFocus).getQuesionView();
				Log.i("FormEntryTabletActivity", "onClick set mCurrentView:" + tabletActivity.mCurrentView);
			}
		}
		
		// A failed constraint stops the click before the soft input mode, the flags or the form
		// position change.
		if (tabletActivity.validateCurrentAnswer() == false) {
			Log.i("FormEntryTabletActivity", "onClick return due to constraint error");
			return;
		}
		
		Log.i("FormEntryTabletActivity", "unLockAdjustResize");
		tabletActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		// clickInProgress is raised here, before both saves, and lowered again after the refresh
		// at the end.
		tabletActivity.clickInProgress = true;
		tabletActivity.saveScoreCardComment(true);
		tabletActivity.saveCurrentFocusAnswer(true);
		
		// The start position is kept so the controller can return to it before the backward search
		// and when no question exists.
		FormIndex startIndex = tabletActivity.mFormEntryModel.currentIndex;
		
		Log.i("FormEntryTabletActivity", "question_view_button click: event:" + tabletActivity.mFormEntryModel.getElementType(tabletActivity.mFormEntryModel.currentIndex));
		int event = tabletActivity.mFormEntryModel.getElementType(tabletActivity.mFormEntryModel.currentIndex);
		
		// events: 0 = beginning of form, 1 = end of form, 4 = question
		if (event == 1) {
			Log.i("FormEntryTabletActivity", "question_view_button click: EVENT_END_OF_FORM");
		} else if (event != 4) {
			// Step forward until a question (4) or the end of the form (1). For example, from a
			// group header this reaches the first question after it; if none follows, it stops at
			// the end.
			while (event != 4 && event != 1) {
				event = tabletActivity.stepQuestionView(true, true);
				Log.i("FormEntryTabletActivity", "question_view_button click: stepToNextEvent event:" + event);
			}
			
			// No question lies ahead, so go back to the start and search backward, stopping at a
			// question or the beginning of the form (0).
			if (event == 1) {
				FormEntryActivity.mFormEntryController.jumpToIndex(startIndex);
				while (event != 4 && event != 0) {
					event = tabletActivity.stepQuestionView(false, true);
					Log.i("FormEntryTabletActivity", "question_view_button click: stepToPreviousEvent event:" + event);
				}
				
				// No question exists in either direction, so restore the start position and leave
				// the current view as it is.
				if (event == 0) {
					Log.i("FormEntryTabletActivity", "question_view_button click: not show QuestionView due to no question existed !");
					
					FormEntryActivity.mFormEntryController.jumpToIndex(startIndex);
					return;
				}
			}
		} else if (tabletActivity.mFormEntryModel.getQuestionPrompt(startIndex).mTreeElement.dataType == 17) {
			// the current question is a page break, step to the next question
			int nextEvent = tabletActivity.stepQuestionView(true, true);
			// Keep stepping past non-questions. If the end of the form comes first, the position
			// is left at the end.
			while (nextEvent != 4 && nextEvent != 1) {
				nextEvent = tabletActivity.stepQuestionView(true, true);
			}
			Log.i("FormEntryTabletActivity", "question_view_button click: step next due to page-break event:" + nextEvent);
		}
		// isAnswerChanged is held false during the toggle and refresh, and set back to true
		// afterwards.
		tabletActivity.isAnswerChanged = false;
		tabletActivity.toggleSingleOrFullWidget(true, true);
		
		tabletActivity.refreshView();
		tabletActivity.isAnswerChanged = true;
		tabletActivity.clickInProgress = false;
	}
}
