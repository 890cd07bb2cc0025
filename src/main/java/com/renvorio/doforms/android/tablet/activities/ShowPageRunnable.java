/*
 * Renders a page of the full form view. While printing, it first empties the full widget
 * container. It then jumps to the given index if there is one, redraws the questions and, when
 * asked to select, focuses the current question through jumpToFormIndex. It ends by refreshing
 * navigation, cancelling the ANR toast and any immediate toast, and stopping ANR detection.
 */
package com.renvorio.doforms.android.tablet.activities;

import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.views.doFormsLinearLayout;

import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.instance.TreeElement;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.widgets.AnswerWidget;

class ShowPageRunnable implements Runnable {
	private final FormEntryTabletActivity tabletActivity;
	private final FormIndex jumpToPageIndex;
	private final boolean bSetSelected;

	public ShowPageRunnable(FormEntryTabletActivity context, FormIndex jumpToPageIndex2, boolean bSetSelected2) {
		tabletActivity = context;
		jumpToPageIndex = jumpToPageIndex2;
		bSetSelected = bSetSelected2;
	}

	
	@Override
	public void run() {
		if (tabletActivity.printStatus == FormEntryTabletActivity.PrintStatus.PRINTING) {
			LinearLayout container = ((LinearLayout) tabletActivity.findViewById(R.id.full_widget_container));
			Log.i("FormEntryTabletActivity",
					"showPage 2 getChildCount: " + container.getChildCount());
			if (container.getChildCount() > 0) {
				container.removeAllViews();
			}
		}
		
		// A null index keeps the controller's current position, so the page shown is wherever the
		// form already is.
		if (jumpToPageIndex != null) {
			FormEntryActivity.mFormEntryController.jumpToIndex(jumpToPageIndex);
		}
		
		tabletActivity.showQuestionsInFullWidget();
		FormIndex formIndex = tabletActivity.mFormEntryModel.currentIndex;
		Log.i("FormEntryTabletActivity", "showPage formIndex:" + formIndex.getReference()
				+ ", jumpToPageIndex:" + ((jumpToPageIndex != null) ? jumpToPageIndex.getReference() : "null") 
				+ ", bSetSelected:" + bSetSelected);
		
		// Selection is skipped at the beginning or end of the form, where there is no question
		// prompt to focus.
		if (bSetSelected == true && !formIndex.isBeginningOfFormIndex()
				&& !formIndex.isEndOfFormIndex()) {
			// This defaults to true. It becomes false only when a question is selected and its
			// element has dataType 15 or is calculated.
			boolean isAdjustPanTriggeredByItemSelected = true;
			if (tabletActivity.isQuestionSelected()) {
				TreeElement element = tabletActivity.mFormEntryModel.getQuestionPrompt(tabletActivity.mFormEntryModel.currentIndex).mTreeElement;
				if (element.dataType == 15
						|| element.bCalculate) {
					isAdjustPanTriggeredByItemSelected = false;
				} 
			}
			
			// This is the same lookup the question view button uses: take the AnswerWidget at the
			// current index, or leave mCurrentView null if the found view is not one.
			if (tabletActivity.mCurrentView == null) {
				View currFocus = tabletActivity.traverseQuestionWidget((doFormsLinearLayout) tabletActivity.findViewById(R.id.inside_widget_container), 
						tabletActivity.mFormEntryModel.currentIndex);
				if (currFocus instanceof AnswerWidget) {
					tabletActivity.mCurrentView = ((AnswerWidget)currFocus).getQuesionView();
				}
				Log.i("FormEntryTabletActivity", "showPage currFocus: " +
						currFocus + ", reset mCurrentView:" + tabletActivity.mCurrentView);
			}
			tabletActivity.jumpToFormIndex(tabletActivity.mFormEntryModel.currentIndex, 1001, true, isAdjustPanTriggeredByItemSelected, true);
		}
		
		// These cleanup steps run whether or not a question was selected above.
		tabletActivity.refreshNavigation();
		
		tabletActivity.cancelANRToast();
		if (tabletActivity.toast != null) {
			Log.i("FormEntryTabletActivity", "cancelImmediateToast");
			tabletActivity.toast.cancel();
		}
		tabletActivity.stopDetectANR();
	}
}
