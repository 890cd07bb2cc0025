/*
 * Edits a card number that is stored encrypted and shown in two forms: with separators while the
 * field has focus, and through StringUtils.formatCreditCard when it does not. Each constructor
 * calls initialize, which limits input to digits, attaches CardFocusListener and adds
 * CCTextWatcher, and the watcher reinserts separators on every edit. getAnswer strips separators
 * and encrypts with FormEncryption. setAnswer, setPrompt and the focus listener decrypt the stored
 * value to rebuild the shown text, and the prompt field carries that stored answer between these
 * calls.
 */
package org.raltalor.collect.android.widgets;

import com.renvorio.doforms.android.utilities.FormEncryption;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;

import com.renvorio.doforms.android.utilities.StringUtils;

import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.views.QuestionView;

public class PaymentWidget extends StringWidget {

	public static final String X_CHAR = "X";
	public static final String SEPARATOR = "-";
	/**
	 * Sixteen digits; the length filter in initialize adds 3 for separators, allowing 19
	 * characters in all.
	 */
	private static final int MAXIMUM_CREDIT_CARD_LENGTH = 16;
	
	/**
	 * Set by the five-argument constructor, setAnswer and setPrompt. getAnswer reads it when the
	 * shown text is the formatted stored value, so after the shorter constructors it stays null
	 * until one of those runs.
	 */
	FormEntryPrompt prompt = null;

	public PaymentWidget(Context context) {
		super(context);
		initialize();
	}

	public PaymentWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public PaymentWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	public PaymentWidget(Context context, String valuePackage, FormEntryPrompt prompt,
			QuestionView.OnQuestionViewChangeListener viewChangeListener, QuestionView qView) {
		super(context, valuePackage, prompt, viewChangeListener, qView);
		this.prompt = prompt;
		initialize();
	}
	
	@Override
	public IAnswerData getAnswer() {
		String answer = getText().toString();
		if (answer == null || answer.trim().equals("")){
			return null;
		}else{
			// Text containing X_CHAR is taken as the formatted display of the stored answer, so
			// the stored encrypted value is returned as it is instead of the display being
			// encrypted.
			if(answer.contains(X_CHAR)){   
				return prompt.getAnswerValue();
			}else{
				// Separators are stripped before encrypting, so "1234-5678" is stored as the
				// encryption of "12345678".
				answer = FormEncryption.encryptDefault(answer.replace(SEPARATOR, ""));
				StringData sd = new StringData(answer);
				return sd;
			}
		}
	}

	@Override
	public void setAnswer(FormEntryPrompt prompt) {
		this.prompt = prompt;
		if (prompt.getAnswerValue() == null || prompt.getAnswerValue().getValue() == null) {			
			setText("");
		}else {
			String answer = FormEncryption.decryptDefault(prompt.getAnswerValue().getValue().toString());
			// Without focus the number is shown through formatCreditCard; while it is being edited
			// it gets plain separators.
			if(!isFocused()){
				setText(StringUtils.formatCreditCard(answer));
			}else{
				setText(StringUtils.addSeparatorToText(answer));
			}
		}
	}

	@Override
	public void setPrompt(FormEntryPrompt prompt) {
		// StringWidget's constructor calls this too; the constructors run initialize() themselves,
		// so the card watcher is added once.
		super.setPrompt(prompt);
		this.prompt = prompt;
		
		if (prompt.getAnswerValue() != null && prompt.getAnswerValue().getValue() != null) {
			String formattedCCNumber = StringUtils.formatCreditCard(FormEncryption.decryptDefault(prompt.getAnswerValue().getValue().toString()));
			setText(formattedCCNumber);
		}
		
		if(prompt.isGrayCaptionText()){
			setHint(prompt.getLongText());
			setHintTextColor(Color.GRAY);
		}
	}
	
	public final void initialize() { 	
		setInputType(InputType.TYPE_CLASS_NUMBER);
		setOnFocusChangeListener(mFocusChangeListener);
		setFilters(new InputFilter[] { new InputFilter.LengthFilter(MAXIMUM_CREDIT_CARD_LENGTH + 3) });
		addTextChangedListener(new CCTextWatcher());
	}
	
	OnFocusChangeListener mFocusChangeListener = new CardFocusListener(this);
	
	public class CCTextWatcher implements TextWatcher	{
		
		public CCTextWatcher(){

		}
		
		@Override
		public synchronized void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {			
		}

		/**
		 * The listener removes itself before setText and adds itself back afterwards, because
		 * setText fires onTextChanged again and would recurse. The cursor is moved to the end
		 * because replacing the text resets it.
		 */
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			removeTextChangedListener(this);
			
			if(s != null && !s.toString().equals(""))
            {
                setText(StringUtils.addSeparatorToText(s.toString()));
            }
			else{
				setText("");
			}
			setSelection(getText().length());
			addTextChangedListener(this);	
        }  
	}

	/**
	 * Leaving the field stores the number without separators and shows it masked again; entering
	 * it shows the decrypted number with separators for editing.
	 */
	public static final class CardFocusListener implements OnFocusChangeListener {
		final PaymentWidget widget;

		public CardFocusListener(PaymentWidget widget) {
			this.widget = widget;
		}

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (!hasFocus) {
				widget.setCursorVisible(false);
				String value = widget.getText().toString();
                if(value != null){
                    value  = value.replace(SEPARATOR, "");
                    widget.setText(value);
                }               

				// The field is rebuilt from getAnswer only when the change listener accepts the
				// edit. getAnswer strips separators and encrypts, and the value is decrypted here
				// so formatCreditCard can show it; an empty field stays empty.
				if(widget.mQuestionViewChangeListener != null && widget.mQuestionViewChangeListener.onEditTextChanged(widget.qView)){
					if(widget.getAnswer() == null || widget.getAnswer().getValue()==null){
						widget.setText("");
					}
					else{	
						value = FormEncryption.decryptDefault(widget.getAnswer().getValue().toString());
						widget.setText(StringUtils.formatCreditCard(value));
					}
				}
			} else {
				widget.setCursorVisible(true);
				String value = "";
				// When the shown text is the formatted stored value, getAnswer returns the stored
				// encrypted answer, which is decrypted here so the user edits the full number.
				if(widget.getAnswer() != null && widget.getAnswer().getValue() != null){
					value = FormEncryption.decryptDefault(widget.getAnswer().getValue().toString());					
				}				
				widget.setText(value);
				
				widget.setText(StringUtils.addSeparatorToText(widget.getText().toString()));
				
				widget.setSelection(widget.getText().length());
				if (widget.mQuestionViewChangeListener != null) {
					widget.mQuestionViewChangeListener.onFocusChanged(widget.qView, hasFocus);
				}
			}
		}
	}
}
