/*
 * Collects an email-report answer through two text fields, a recipient and a content field,
 * inflated from a layout into this LinearLayout. setPrompt and setAnswer copy the prompt's
 * EmailReportData into the fields, and getAnswer builds a fresh EmailReportData from their current
 * text. The listener field must be set before setPrompt, because it decides between joined shaded
 * styling and separate bordered styling, and clickListener forwards taps to it. focusListener
 * flags fields shorter than five characters when focus leaves, and setFocus picks which field gets
 * focus and the keyboard.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ShapeDrawable;
import android.text.Html;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.drawable.ShadingShape.FillStyle;
import com.renvorio.doforms.android.drawable.ShadingShape2;

import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.StringUtils;

import java.util.EnumSet;

import org.elrovex.core.model.data.EmailReportData;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.views.QuestionView.OnQuestionViewChangeListener;

/**
 * The email widget provides a user with two text fields: the e-mail
 * recipient and the mail content.
 * 
 */
public final class EmailReportWidget extends LinearLayout implements FormWidget, HintSettable,
		ShadedWidget, AnswerWidget {

	/**
	 * Both fields are looked up from the inflated layout in the constructor and are never
	 * replaced.
	 */
	public final EditText mailToField;
	public final EditText mailContentField;
	/**
	 * When null, setPrompt uses bordered styling and clickListener does nothing.
	 */
	public OnQuestionViewChangeListener listener;
	/**
	 * Set by setFocus to the field it chose.
	 */
	public EditText focusedField;
	public QuestionView questionView;

	public EmailReportWidget(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflates with attachToRoot true, so the layout's views become children and the
		// findViewById calls below find them.
		inflater.inflate(R.layout.email_report_widget, this, true);
		mailToField = findViewById(R.id.email_to);
		mailContentField = findViewById(R.id.email_content);
		
		// Only the recipient field gets the fixed 23sp size and multi-line wrapping here.
		mailToField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23.0f);
		mailToField.setHorizontallyScrolling(false);
		mailToField.setSingleLine(false);

		// Hints are wrapped in small tags so they render smaller than typed text; setHint later
		// removes both.
		mailToField.setHint(Html.fromHtml("<small>" + getResources().getString(R.string.widget_mail_to) + "</small>"));
		mailContentField.setHint(Html.fromHtml("<small>" + getResources().getString(R.string.widget_mail_content) + "</small>"));

	}

	/**
	 * Reports a tap as a long click on the whole widget.
	 */
	public final View.OnClickListener clickListener = new android.view.View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (listener != null) {
				listener.onLongClick(EmailReportWidget.this);
			}
		}
	};

	public final View.OnFocusChangeListener focusListener = new android.view.View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View view, boolean hasFocus) {
			if (hasFocus) {
				return;
			}

			if (mailToField.getEditableText() != null && mailContentField.getEditableText() != null) {
				int lengthTo = mailToField.getEditableText().length();
				int lengthContent = mailContentField.getEditableText().length();
				if (lengthTo < 5 || lengthContent < 5) {
					if (lengthTo < 5) {
						mailToField.setError("Invalid input. Length>=5 and <255.");
					}
					
					if (lengthContent < 5) {
						mailContentField.setError("Invalid input. Length>=5 and <255.");
					}
					
					if (!view.getClass().getName().contains("WebViewContainer")) {
						view.requestFocus();
					}
				} else if (!view.getClass().getName().contains("WebViewContainer")) {
					if (mailToField.getEditableText() != null && mailToField.getEditableText().length() < 5) {
						mailToField.requestFocus();
					} else if (mailContentField.getEditableText() != null && mailContentField.getEditableText().length() < 5) {
						mailContentField.requestFocus();
					}
				}
			}
		}
	};

	@Override
	public IAnswerData getAnswer() {
		// Always returns a new object, even when both fields are empty, and passes the text
		// untrimmed.
		EmailReportData emailAnswer = new EmailReportData();
		String addressTo = mailToField.getText().toString();

		String addressContent = mailContentField.getText().toString();
		emailAnswer.setMailTo(addressTo);
		emailAnswer.setMailContent(addressContent);
		return emailAnswer;
	}

	@Override
	public void clearAnswer() {
		mailToField.setText(null);
		mailContentField.setText(null);
	}

	@Override
	public QuestionView getQuesionView() {
		return questionView;
	}

	@Override
	public void setAnswer(FormEntryPrompt prompt) {

		// The prompt's answer must be an EmailReportData or null, or the cast throws.
		EmailReportData d = (EmailReportData) prompt.getAnswerValue();
		
		if (d != null) {
			if (d.getMailTo() != null || d.getMailContent() != null) {
				// Passes unless both values are non-null and blank, so two blank strings leave the
				// fields with their previous text. Otherwise each field gets its trimmed value, or
				// empty text when null.
				if (!(d.getMailTo() != null && d.getMailTo().trim().equals(""))
						|| !(d.getMailContent() != null && d.getMailContent()
								.trim().equals(""))) {
					mailToField
							.setText(d.getMailTo() != null && !d.getMailTo()
									.equals("") ? d.getMailTo().trim()
									: "");
					mailContentField
							.setText(d.getMailContent() != null
									&& !d.getMailContent().equals("") ? d
									.getMailContent().trim() : "");
					// Read-only widgets hide any field whose value is null or blank. Editable ones
					// make the content field visible and leave the recipient field's visibility as
					// it was.
					if (prompt.isReadOnly()) {
						if (d.getMailTo() != null
								&& !d.getMailTo().trim().equals("")) {
							mailToField.setVisibility(View.VISIBLE);
						} else {
							mailToField.setVisibility(View.GONE);
						}
						if (d.getMailContent() != null
								&& !d.getMailContent().trim().equals("")) {
							mailContentField.setVisibility(View.VISIBLE);
						} else {
							mailContentField.setVisibility(View.GONE);
						}
					} else {
						mailContentField.setVisibility(View.VISIBLE);
					}
				}
			}
		} else {
			mailToField.setText(null);
			mailContentField.setText(null);

		}
	}

	@Override
	public void setFocus(Context context) {
		// Focus goes to the recipient field when it is empty or validateEmailList returns nonzero
		// for it. Otherwise it goes to an empty content field, or else back to the recipient
		// field.
		if (mailToField.getText().toString().trim().equals("")) {
			focusedField = mailToField;
		} else {
			int isMailMobile = AppUtils.instance.validateEmailList(mailToField.getText().toString().trim());
			if (isMailMobile != 0) {
				focusedField = mailToField;
			} else {
				if (mailContentField.getText().toString().trim().equals("")) {
					focusedField = mailContentField;
				} else {
					focusedField = mailToField;
				}
			}
		}

		focusedField.requestFocus();
		// setPrompt makes read-only fields unfocusable, so for them the keyboard is hidden instead
		// of shown.
		if (focusedField.isFocusable()) {
			InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.showSoftInput(focusedField, 0);
		} else {
			InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(
					focusedField.getWindowToken(), 0);
		}
	}

	@Override
	public void setShadedTextColor(ColorStateList color) {
		
			mailToField.setTextColor(color);
			mailContentField.setTextColor(color);
		
	}

	@Override
	public void setHint(String txt) {
		// The given text is ignored and both hints are removed, including the ones the constructor
		// set.
		mailToField.setHint(null);
		mailContentField.setHint(null);
	}

	@Override
	public void setPrompt(FormEntryPrompt prompt) {
		EmailReportData d = (EmailReportData) prompt.getAnswerValue();
		
		if (d != null) {
			// Recipient text is copied untrimmed and content text trimmed; a null answer leaves
			// both fields untouched.
			mailToField.setText(d.getMailTo());
			if (d.getMailContent() != null) {
				mailContentField.setText(d.getMailContent().trim());
			} else {
				mailContentField.setText(null);
			}
		}

		// disable
		if (prompt.isReadOnly()) {
			// Read-only fields lose their background, focus and clicks, take the read-only color,
			// and are hidden when blank.
			mailToField.setBackgroundDrawable(null);
			mailToField.setFocusable(false);
			mailToField.setClickable(false);
            mailToField.setTextColor(getContext().getResources().getColor(R.color.readonly_text_color));
            mailContentField.setBackgroundDrawable(null);
            mailContentField.setFocusable(false);
            mailContentField.setClickable(false);
            mailContentField.setTextColor(getContext().getResources().getColor(R.color.readonly_text_color));
			if (d != null && d.getMailTo() != null && !d.getMailTo().trim().equals("")) {
       		 mailToField.setVisibility(View.VISIBLE);
			} else {
       		 	mailToField.setVisibility(View.GONE);
			}
			
			if (d != null && d.getMailContent() != null && !d.getMailContent().trim().equals("")) {
       		 mailContentField.setVisibility(View.VISIBLE);
			} else {
       		 	mailContentField.setVisibility(View.GONE);
			}
		}

		// disable autocompletion
		mailToField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		mailContentField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

		// With a listener, the fields are shaded and their inner margins zeroed so they form one
		// block, split by a separator that shows only when the prompt has an answer border. The
		// casts assume the layout places the fields in a LinearLayout.
		if (listener != null) {

			StringWidget.setShadingBackground(getContext(), prompt, mailToField);
			StringWidget.setShadingBackground(getContext(), prompt, mailContentField);
			
			StringWidget.setShadingPadding(getContext(), mailToField);
			StringWidget.setShadingPadding(getContext(), mailContentField);

			
			LayoutParams layoutParams = (LayoutParams) mailToField.getLayoutParams();
			layoutParams.bottomMargin = 0;

			layoutParams = (LayoutParams) mailContentField.getLayoutParams();
			layoutParams.topMargin = 0;

			
			View shadingSeparator = findViewById(R.id.shading_separator);
			if (prompt.hasAnswerBorder(getContext())) {
				shadingSeparator.setVisibility(View.VISIBLE);
			}
	
			int color1 = getContext().getResources().getColor(R.color.table_grid_line_color);
			int color2 = getContext().getResources().getColor(R.color.transparent);
			float strokeWidth = getContext().getResources().getDimension(R.dimen.shading_border_width);
			EnumSet<FillStyle> style = EnumSet.of(
					FillStyle.BORDER_BOTTOM);
			ShadingShape2 shape = new ShadingShape2(color2, color1,
					strokeWidth, style);
			ShapeDrawable drawable = new ShapeDrawable(shape);
			shadingSeparator.setBackgroundDrawable(drawable);
			
		} else {
			// Without a listener, each field gets its own border and minimum height.
			StringWidget.setBorderBackground(getContext(), mailToField);
			StringWidget.setBorderBackground(getContext(), mailContentField);
			
			StringWidget.setMinHeight(getContext(), mailToField);
			StringWidget.setMinHeight(getContext(), mailContentField);
		}
		
		
		// setFilters replaces any earlier filters, so each field keeps only the filter from
		// StringUtils.
		mailToField.setFilters(new InputFilter[] { StringUtils.getInputFilterForKXmlSerializer(getContext()) });
		mailContentField.setFilters(new InputFilter[] { StringUtils.getInputFilterForKXmlSerializer(getContext()) });
		
		TreeElement treeData = prompt.mTreeElement;
		// Codes 0, 1 and 2 align both fields left, horizontally centered and right; other codes
		// change nothing.
		if (treeData.hasJustification()) {
			if (treeData.getAnswerJustification() == 0) {
				mailToField.setGravity(Gravity.LEFT);
				mailContentField.setGravity(Gravity.LEFT);
			} else if (treeData.getAnswerJustification() == 1) {
				mailToField.setGravity(Gravity.CENTER_HORIZONTAL);
				mailContentField.setGravity(Gravity.CENTER_HORIZONTAL);
			} else if (treeData.getAnswerJustification() == 2) {
				mailToField.setGravity(Gravity.RIGHT);
				mailContentField.setGravity(Gravity.RIGHT);
			}
		}
		
		// Secure questions show a key icon on the recipient field and an open lock on the content
		// field.
		if (treeData.isSecure()) {
			mailToField.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.key), null);
			mailContentField.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.lock_open), null);
		}
	}

	/**
	 * These three methods do nothing; read-only state comes from the prompt in setPrompt.
	 */
	@Override
	public void setReadOnly(boolean readOnly) {
	}

	@Override
	public void refresh() {
	}

	@Override
	public void cleanUp() {
	}

}
