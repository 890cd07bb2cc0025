/*
 * A layout holding one save-and-send button that hands clicks to the hosting Context when the
 * current screen passes validation. The five-argument constructor sets this up: it tags the button
 * with the prompt and installs a click handler that asks the question-view change listener first.
 * The form-widget interface methods do nothing here, and getAnswer returns null, so the widget
 * carries no answer of its own.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.views.doFormsButton;

import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.views.QuestionView;

public class SaveAndSendWidget extends LinearLayout implements FormWidget, AnswerWidget, IFormViewQuestionWidget{

	/**
	 * Inflates the plain layout and installs no click handler, so clicks do nothing until
	 * setOnClickListener is called.
	 */
	public SaveAndSendWidget(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.save_and_send_widget, this, true);        	
		mSaveAndSendButton = (Button)findViewById(R.id.save_and_send_button);
	}	

	private Button mSaveAndSendButton;
	protected FormEntryPrompt formEntryPrompt = null;
	private QuestionView mQuestionView;
	private QuestionView.OnQuestionViewChangeListener mQvChangeListener;
	
	public SaveAndSendWidget(Context context, FormEntryPrompt prompt, QuestionView questionView, QuestionView.OnQuestionViewChangeListener qvChangeListener) 
	{
		super(context);
		mQuestionView = questionView;
		mQvChangeListener = qvChangeListener;
        LayoutInflater inflater = (LayoutInflater) context
	            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.fv_save_and_send_widget, this, true);        	
        mSaveAndSendButton = (Button)findViewById(R.id.save_and_send_button);
        
        //Validate the current screen before saving
        mSaveAndSendButton.setTag(prompt);
        ((doFormsButton) mSaveAndSendButton).setFormEntryPrompt(prompt);
     	mSaveAndSendButton.setOnClickListener(
        	new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(mQuestionView == null)
						mQuestionView = getQuesionView();
					
					// The click reaches the hosting Context only when there is no listener, no
					// question view, or the listener's onButtonClicked accepts the screen. A
					// Context that is not an OnClickListener receives nothing.
					if(mQvChangeListener == null || mQuestionView == null || mQvChangeListener.onButtonClicked(mQuestionView)){
						Context context = getContext();
						if(context instanceof OnClickListener)
							((OnClickListener)context).onClick(v);
					}else
						Log.d("", "onClick not act due to saving current answer not valid!");
				}
			}
        );
    }
	
	
	@Override
	public void setOnClickListener(OnClickListener l) {
		mSaveAndSendButton.setOnClickListener(l);
	}
	
	public void refresh() 
	{}
	
	@Override
	public void setPrompt(FormEntryPrompt prompt) {
		buildView(prompt);
	}

	@Override
	public void buildView(FormEntryPrompt prompt) {

	}

	@Override
	public void cleanUp() {

	}

	@Override
	public void clearAnswer() {

	}

	@Override
	public IAnswerData getAnswer() {
        return null;
	}

	@Override
	public QuestionView getQuesionView() {

		return mQuestionView;
	}

	@Override
	public void performAction() {

	}

	@Override
	public void setAnswer(FormEntryPrompt prompt) {
	}

	@Override
	public void setFocus(Context context) {
	}

	@Override
	public void setReadOnly(boolean isReadonly) {

	}

}
