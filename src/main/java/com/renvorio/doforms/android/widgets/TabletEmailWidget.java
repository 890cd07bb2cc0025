/*
 * Displays an email-report answer in one of two ways: as a recipient and content pair inside
 * mailLayout, or, when there is nothing to show, as the plain answerText field. setAnswer fills
 * the mail fields and uses a run of spaces as a placeholder for empty values. In read-only mode it
 * hides each mail field that is blank. The public view fields must be assigned before setAnswer or
 * setEditMode is called.
 */
package com.renvorio.doforms.android.widgets;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import org.elrovex.core.model.data.EmailReportData;
import org.elrovex.form.api.FormEntryPrompt;

public final class TabletEmailWidget extends RelativeLayout implements AnswerWidget {
	public LinearLayout mailLayout;
	public EditText answerText;
	public EditText mailToField;
	public EditText mailContentField;

	/**
	 * Switches between the two display modes; afterwards exactly one of mailLayout and answerText
	 * is visible.
	 */
	public final void showMailFields(boolean visible) {
		if (visible) {
			this.mailLayout.setVisibility(View.VISIBLE);
			this.answerText.setVisibility(View.GONE);
		} else {
			this.mailLayout.setVisibility(View.GONE);
			this.answerText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void cleanUp() {
	}

	@Override
	public void setAnswer(FormEntryPrompt prompt) {
		// The mail branch needs at least one value that is non-null, and the two must not both be
		// blank. For example, mailTo "  " with content "  " fails the second test, so the plain
		// answer text is shown instead.
		EmailReportData data = (EmailReportData) prompt.getAnswerValue();
		if (data == null) {
			showMailFields(false);
		} else if ((data.getMailTo() != null || data.getMailContent() != null)
				&& (data.getMailTo() == null || !data.getMailTo().trim().equals("")
						|| data.getMailContent() == null || !data.getMailContent().trim().equals(""))) {
			String serverContent = "";
			String recipientContent = "";
			// Only an exactly empty value gets the placeholder; whitespace-only text is shown as
			// given, but it still counts as blank for read-only hiding.
			if (data.getMailTo() == null || data.getMailTo().equals("")) {
				recipientContent = "                                      ";
			} else {
				recipientContent = data.getMailTo();
			}
			this.mailToField.setText(recipientContent);
			if (data.getMailContent() == null || data.getMailContent().equals("")) {
				serverContent = "                                      ";
			} else {
				serverContent = data.getMailContent();
			}
			this.mailContentField.setText(serverContent);
			if (prompt.isReadOnly()) {
				if (data.getMailTo() == null || data.getMailTo().trim().equals("")) {
					this.mailToField.setVisibility(View.GONE);
				} else {
					this.mailToField.setVisibility(View.VISIBLE);
				}
				if (data.getMailContent() == null || data.getMailContent().trim().equals("")) {
					this.mailContentField.setVisibility(View.GONE);
				} else {
					this.mailContentField.setVisibility(View.VISIBLE);
				}
			} else {
				this.mailContentField.setVisibility(View.VISIBLE);
			}
			showMailFields(true);
		} else {
			showMailFields(false);
		}
		String temp = this.answerText.getText().toString();
		if (prompt.isReadOnly()) {
			String space = "                                      ";
			if (temp.equals(space)) {
				this.answerText.setVisibility(View.GONE);
			}
		}
	}

	public TabletEmailWidget(Context context) {
		super(context);

	}


	/** A display widget's text is read-only (false) or can be edited (true). */
	public final void setEditMode(boolean editable) {
		this.answerText.setFocusable(editable);
		this.answerText.setFocusableInTouchMode(editable);
		this.answerText.setCursorVisible(editable);
		this.answerText.setLongClickable(editable);
	}
}
