/*
 * An EditText tied to one form question. The caller stores a FormIndex in it, getAnswer turns the
 * trimmed text into a StringData answer or null when the text is blank, and after a paste from the
 * context menu the field asks for focus if it lacks it.
 */
package com.renvorio.doforms.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.EditText;

import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.StringData;

public class doFormsEditText extends EditText {

	public FormIndex formIndex = null;

	public doFormsEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public IAnswerData getAnswer() {
		String text = getText().toString();
		// Whitespace-only text counts as no answer, and a non-blank answer is stored trimmed.
		if (null == text || text.trim().equals(""))
			return null;
		return new StringData(text.trim());		
	}

	public FormIndex getFormIndex() {
		return formIndex;
	}

	@Override
	public final boolean onTextContextMenuItem(int id) {
		boolean result = super.onTextContextMenuItem(id);
		
		if (id == android.R.id.paste){
			Log.i("doFormsEditText", "onTextContextMenuItem PASTE focus: " + isFocused());
			//if a paste was performed, the box should get focus
			if (!this.isFocused())
				this.requestFocus();
		}
		
		return result;
	}
	
	public void setFormIndex(FormIndex formIndex) {
		this.formIndex = formIndex;
	}
}
