/*
 * Specializes ActionWidget only in its five-argument constructor, which adjusts the action views
 * for small screens and sets a minimum button height. Building the view and performing the action
 * are passed straight to ActionWidget.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.renvorio.doforms.android.R;

import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.views.QuestionView;

public class RetrieveWidget extends ActionWidget{

	public RetrieveWidget(Context context, FormEntryPrompt prompt, QuestionView questionView, QuestionView.OnQuestionViewChangeListener changeListener) {		
		super(context, prompt, questionView, changeListener);
	}	
	
	public RetrieveWidget(Context context, FormEntryPrompt prompt, QuestionView questionView, QuestionView.OnQuestionViewChangeListener changeListener, boolean isSmallScreen) {		
		super(context, prompt, questionView, changeListener, isSmallScreen);
		// On small screens an auto-stamped prompt hides the button and the image, each only if it
		// is currently visible. INVISIBLE keeps their layout space.
		if(isSmallScreen){
			if (prompt.isAutoStamp()) {
				if(actionButton != null && actionButton.getVisibility() == View.VISIBLE)
					actionButton.setVisibility(View.INVISIBLE);
				if(actionImage != null && actionImage.getVisibility() == View.VISIBLE)
					actionImage.setVisibility(View.INVISIBLE);
			}
		}
		
		//Set min height for the retrieve button.
		if(actionButton != null && actionButton.getVisibility() == View.VISIBLE){
			// The dimension is converted to whole pixels by truncation. A button hidden just above
			// is skipped by the visibility check.
			int minHeightValid = (int) getResources().getDimension(R.dimen.table_row_min_height);
			actionButton.setMinHeight(minHeightValid);	
		}
	}
	
	public RetrieveWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public RetrieveWidget(Context context) {
		super(context);
	}
	
	@Override
	public void buildView(FormEntryPrompt prompt) {
		super.buildView(prompt);
	}
	
	@Override
	public void performAction() {
		super.performAction();
	}
}
