/*
 * Restricts a text preference to numeric input and to integers of at least 1: setText parses the
 * text into value and persists either its decimal form or an empty string, and getText rebuilds
 * the shown text from value by the same rule.
 */
package org.raltalor.collect.android.preferences;

import android.content.Context;
import android.preference.EditTextPreference;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

/**
 * An EditTextPreference that keeps only integers of at least 1 and stores an empty string otherwise.
 */
public class EditTextIntegerPreference extends EditTextPreference {
	/**
	 * Parsed form of the last text given to setText, or null when that text was not an integer.
	 * Values below 1 are kept here but read back as empty text.
	 */
	public Integer	value;

	public EditTextIntegerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER); 
	}

	public EditTextIntegerPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		this.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
	}

	public EditTextIntegerPreference(Context context) {
		super(context);
		this.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
	}



	@Override
	public final String getText() {
		// Example: setText("0") leaves value at 0, so the dialog shows an empty field rather than
		// 0.
		if (value != null && value >= 1)
			return value.toString();
		else
			return "";
	}

	@Override
	public final void onBindDialogView(View view) {
		super.onBindDialogView(view);
		// Places the cursor after the last digit, so typing appends to the current number.
		this.getEditText().setSelection(getEditText().getText()
				.toString().length());
	}

	@Override
	public final void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			shouldPersist();
		}
	}

	@Override
	public final void setText(String value) {
		// Dependents are notified only when the disabled state flips, so the state before parsing
		// is captured first.
		final boolean wasBlocking = shouldDisableDependents();
		// Look for null values...
		try {
			// Integer.parseInt throws NumberFormatException for null as well as for non-numeric
			// text, so both leave value null.
			this.value = Integer.parseInt(value);

		} catch (NumberFormatException e) {
			this.value = null;
		}
		if (this.value != null && this.value >= 1)
			persistString(this.value.toString());
		else 
			persistString("");
			final boolean isBlocking = shouldDisableDependents();
			if (isBlocking != wasBlocking) {
				notifyDependencyChange(isBlocking);
			}
	}
}
