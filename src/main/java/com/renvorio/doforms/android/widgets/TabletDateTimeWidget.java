/*
 * Shows a date, time or date-time answer as text in the answer_text field, after the string
 * widget's own setup. An answer of "today" is drawn as the current moment, a midnight text as
 * DateUtils.MIDNIGHT_TEXT, and other string answers verbatim. Non-string answers are cast to Date
 * and formatted. The pattern depends on the format field and on the element's military-time and
 * show-seconds flags.
 */
package com.renvorio.doforms.android.widgets;

import android.content.Context;
import android.util.Log;
import android.widget.EditText;

import com.renvorio.doforms.android.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.utils.DateUtils;
import org.elrovex.form.api.FormEntryPrompt;

public final class TabletDateTimeWidget extends TabletStringWidget {

	/**
	 * Selects the pattern: 4 gives a date, 5 a time of day and 6 a date and time, while any other
	 * value gives an empty pattern.
	 */
	public int format;

	@Override
	public void setAnswer(FormEntryPrompt styledFormEntryPrompt) {
		super.setAnswer(styledFormEntryPrompt);
		if (styledFormEntryPrompt.getAnswerValue() == null) {
		} else {

			// This default stays in place for format 5 without military time, so that case shows a
			// 12-hour time with AM/PM.
			String formatStr = "hh:mm:ss aa";

			if (styledFormEntryPrompt.getAnswerValue() instanceof StringData) {
				if (styledFormEntryPrompt.getAnswerText() != null
						&& styledFormEntryPrompt.getAnswerText().equals("today")) {

					Date QA_date = new Date();
					if (this.format == 4) {//date
						formatStr = "MM/dd/yy";
					} else if (this.format == 6) {//datetime
						if (styledFormEntryPrompt.mTreeElement.isMilitaryTime())
							formatStr = "MM/dd/yy HH:mm:ss";
						else
							formatStr = "MM/dd/yy hh:mm:ss aa";
					} else if (this.format == 5) {//time of day
						if (styledFormEntryPrompt.mTreeElement.isMilitaryTime())
							formatStr = "HH:mm:ss";
					} else {
						formatStr = "";
					}

					// Removing ":ss" drops the seconds from any pattern; for example, format 6
					// without military time turns "MM/dd/yy hh:mm:ss aa" into "MM/dd/yy hh:mm aa".
					if (!styledFormEntryPrompt.mTreeElement.isShowSeconds()) {
						formatStr = formatStr.replace(":ss", "");
						Log.i("TabletDateTimeWidget", "setAnswer formatStr:" + formatStr);
					}
					((EditText) this.findViewById(R.id.answer_text)).setText(
							this.getDateTimeLabel(QA_date.getTime(), formatStr));
				} else if (styledFormEntryPrompt.getAnswerText() != null
						&& DateUtils.isMidnightText(styledFormEntryPrompt.getAnswerText())) {
					((EditText) this.findViewById(R.id.answer_text)).setText(DateUtils.MIDNIGHT_TEXT);
				} else {
					((EditText) this.findViewById(R.id.answer_text)).setText((CharSequence) styledFormEntryPrompt
							.getAnswerText());
				}
			} else {

				// Non-string answer values are taken to hold a Date; any other type throws
				// ClassCastException here.
				Date QA_date = (Date) styledFormEntryPrompt.getAnswerValue().getValue();
				if (this.format == 4) {
					formatStr = "MM/dd/yy";
				} else if (this.format == 6) {
					if (styledFormEntryPrompt.mTreeElement.isMilitaryTime())
						formatStr = "MM/dd/yy HH:mm:ss";
					else
						formatStr = "MM/dd/yy hh:mm:ss aa";
				} else if (this.format == 5) {
					if (styledFormEntryPrompt.mTreeElement.isMilitaryTime())
						formatStr = "HH:mm:ss";

				} else {
					formatStr = "";
				}

				if (!styledFormEntryPrompt.mTreeElement.isShowSeconds()) {
					formatStr = formatStr.replace(":ss", "");
					Log.i("TabletDateTimeWidget", "setAnswer formatStr:" + formatStr);
				}

				((EditText) this.findViewById(R.id.answer_text)).setText(this.getDateTimeLabel(QA_date.getTime(),
						formatStr));
			}

		}

	}

	/**
	 * Formats epoch milliseconds with the given pattern; an invalid pattern is caught and yields
	 * an empty string.
	 */
	protected String getDateTimeLabel(long dateTime, String formatStr) {
		String date = "";

		try {
			SimpleDateFormat sdf = new SimpleDateFormat(formatStr);

			date = sdf.format(dateTime);
			return date;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return date;
	}

	public TabletDateTimeWidget(Context context) {
		super(context);
	}

}
