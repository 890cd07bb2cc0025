/*
 * Shows one form answer as formatted text in an EditText inflated from tablet_string_widget.
 * setAnswer picks a formatting from the element's data type and flags. Calculated values become
 * fixed-decimal numbers, hour forms or dates. Currency-flagged values get grouped digits and a
 * drawn currency symbol. Other text may be formatted as a social security or phone number. Empty
 * results become a run of spaces that later checks use as the no-answer marker. setAnswer can be
 * run again on the same widget, since each call resets visibility and the compound drawable.
 */
package com.renvorio.doforms.android.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.StringUtils;
import com.renvorio.doforms.android.utilities.TextUtils2;
import com.renvorio.doforms.android.views.CurrencyLabelDrawable;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.elrovex.core.model.data.BigDecimalData;
import org.elrovex.core.model.data.DateData;
import org.elrovex.core.model.data.DateTimeData;
import org.elrovex.core.model.data.LongData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.data.TimeData;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.utils.DateUtils;
import org.elrovex.form.api.FormEntryPrompt;

public class TabletStringWidget extends LinearLayout implements AnswerWidget {

	public static final int ZERO = 0;

	/**
	 * Inflation has to come before setAnswer, which looks up answer_text in the inflated layout.
	 */
	public TabletStringWidget(Context context, FormEntryPrompt prompt) {
		super(context);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.tablet_string_widget, this, true);

		setAnswer(prompt);
	}

	@Override
	public void setAnswer(FormEntryPrompt prompt) {
		String textAnswer = null;

		try {
			// If getAnswerText throws, textAnswer stays null and ends as the blank placeholder.
			textAnswer = prompt.getAnswerText();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		TreeElement element = prompt.mTreeElement;
		int dataType = element.dataType;

		// Branches are tried in order and only the first match formats. For example, a calculated
		// type-1 element with the social flag is never formatted as a social number.
		if (dataType == 1 && element.bCalculate) {

			BigDecimal bigDecimalData = null;

			if (prompt.getAnswerValue() instanceof BigDecimalData)
				bigDecimalData = (BigDecimal) ((BigDecimalData) prompt
						.getAnswerValue()).getValue();
			else if (prompt.getAnswerValue() instanceof LongData) {
				long temp = (Long) ((LongData) prompt.getAnswerValue())
						.getValue();
				bigDecimalData = new BigDecimal(temp);
			} else if (prompt.getAnswerValue() instanceof StringData) {
				try {
					MathContext mathcontext = new MathContext(
							100, RoundingMode.HALF_EVEN);
					// Parses to at most 100 significant digits with HALF_EVEN, so text like "12.5"
					// parses exactly. Non-numeric text lands in the catch.
					bigDecimalData = new BigDecimal(textAnswer, mathcontext);
				} catch (Exception exception) {
					// Text with two colon-separated parts is left as typed. Otherwise a time is
					// tried first, then a date-time, each reformatted in 12- or 24-hour form by
					// isMilitaryTime. If neither parses, the text stays as it was.
					if (DateUtils.split(textAnswer, ":", false).size() == 2) { //its HH:mm+
						/* just return the text answer */
					} else //Check for date
					{
						Date d = DateUtils.parseTime(prompt.getAnswerText());
						String format = "";
						if (d == null) {
							d = DateUtils
									.parseDateTime(prompt.getAnswerText());
							if (d != null) {
								format = !element.isMilitaryTime() ? "MM/dd/yy hh:mm:ss aa"
										: "MM/dd/yy HH:mm:ss";
								textAnswer = TextUtils2.formatDate(d,
										new SimpleDateFormat(format));
							}
						} else {
							format = !element.isMilitaryTime() ? "hh:mm:ss aa"
									: "HH:mm:ss";
							textAnswer = TextUtils2.formatDate(d,
									new SimpleDateFormat(format));
						}
					}
				}
			} else if (prompt.getAnswerValue() instanceof DateData
					|| prompt.getAnswerValue() instanceof DateTimeData
					|| prompt.getAnswerValue() instanceof TimeData) {

				textAnswer = DateUtils.formatDateTime(getContext(), prompt);

			}

			if (bigDecimalData != null) {
				if (element.isShowAsHM())
					textAnswer = DateUtils.formatHourAsHM(bigDecimalData);
				else if (element.isShowAsHMS())
					textAnswer = DateUtils.formatHourAsHMS(bigDecimalData);
				else {
					NumberFormat numberformat = NumberFormat
							.getNumberInstance(Locale.ENGLISH);
					// The English locale fixes "." as the decimal separator. With decPlace 2,
					// 3.14159 gives "3.14", and 3 gives "3.00", or "3" when isDecPlaceNull. 2.999
					// gives "3.00" by default and "2.99" with isRoundDown.
					numberformat.setMaximumFractionDigits(element.decPlace);
					numberformat.setMinimumFractionDigits(element.isDecPlaceNull() ? 0 : element.decPlace);
					numberformat.setGroupingUsed(false);
					if (element.isRoundDown())
						numberformat.setRoundingMode(RoundingMode.DOWN);
					textAnswer = numberformat.format(bigDecimalData);
				}
			}

		} else if ((dataType == 4
				|| dataType == 6
				|| dataType == 5)
				&& element.bCalculate) {
			textAnswer = DateUtils.formatDateTime(getContext(), prompt);

		} else if (dataType == 3
				&& element.bUseCurrentcySymbol) {

			Object bigDecimalData = null;

			if (prompt.getAnswerValue() != null) {
				bigDecimalData = prompt.getAnswerValue().getValue();

				// Keeps at least two and at most six decimals, grouped by thousands: 1234.5 gives
				// "1,234.50". A null answer value keeps the raw text.
				NumberFormat numberformat = new DecimalFormat(
						"#,###,##0.00####");

				textAnswer = numberformat.format(bigDecimalData);

			} else {
				/* just return the text answer */
			}
		} else if (dataType == 2
				&& element.bUseCurrentcySymbol) {

			Object bigDecimalData = null;

			if (prompt.getAnswerValue() != null) {
				bigDecimalData = prompt.getAnswerValue().getValue();

				// Whole numbers grouped by thousands: 1234567 gives "1,234,567".
				NumberFormat numberformat = new DecimalFormat("#,###,###");

				textAnswer = numberformat.format(bigDecimalData);

			} else {
				/* just return the text answer */
			}
		} else if (element.isSocialFormat()) {
			textAnswer = StringUtils.formatSocialSecurityNumber(textAnswer);
		} else if (element.isPhoneFormat()) {
			textAnswer = StringUtils.formatPhoneNumber(element.getPhoneFormat(),
					textAnswer);
		}

		// The visibility and currency checks below compare against this exact placeholder literal,
		// so all of them must change together.
		if (textAnswer == null || textAnswer.trim().equals(""))
			textAnswer = "                                      ";
		((EditText) findViewById(R.id.answer_text)).setText(textAnswer);

		// && binds first, so a blank placeholder hides the field only when the prompt is
		// read-only. Types 19 and 23 and retrieve elements are always hidden.
		if (prompt.isReadOnly() && textAnswer.equals("                                      ")
				|| element.dataType == 19
				|| element.dataType == 23
				|| element.isRetrieve()) {
			((EditText) findViewById(R.id.answer_text))
					.setVisibility(View.GONE);
			// Clears any symbol drawable an earlier call may have attached to this view.
			if (element.bUseCurrentcySymbol)
				((EditText) findViewById(R.id.answer_text))
						.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		} else {
			((EditText) findViewById(R.id.answer_text))
					.setVisibility(View.VISIBLE);
			// The symbol is drawn only beside real text. Blank answers fall to the else branch and
			// lose any symbol.
			if (element.bUseCurrentcySymbol && !textAnswer.equals("                                      ")) {
				TextView answerView = (EditText) findViewById(R.id.answer_text);
				String currentcySymbol = element.currentcySymbol;
				// Size and color come from the EditText so the symbol matches the answer text.
				float textSize = answerView.getTextSize();
				int textColor = answerView.getTextColors().getDefaultColor();
				Context context = getContext();
				CurrencyLabelDrawable symbolDrawable = new CurrencyLabelDrawable();
				// paint and bounds stay null when the symbol is null or empty. In that case no
				// bounds are set either.
				symbolDrawable.bounds = null;
				symbolDrawable.paint = null;
				symbolDrawable.baselineOffset = 1;
				symbolDrawable.leftPadding = 2;
				symbolDrawable.rightPadding = 2;
				symbolDrawable.label = currentcySymbol;
				// measure the symbol so the drawable gets matching bounds
				if (currentcySymbol != null && !currentcySymbol.equals("")) {
					Resources resources = context.getResources();
					TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
					symbolDrawable.paint = paint;
					paint.density = resources.getDisplayMetrics().density;
					paint.setColor(textColor);
					paint.setTextSize(textSize);
					Rect rect = new Rect();
					symbolDrawable.bounds = rect;
					paint.getTextBounds(currentcySymbol, 0, currentcySymbol.length(), rect);
					// getTextBounds fills rect with the symbol's measured extent, and its width
					// and height become the drawable's size.
					symbolDrawable.setBounds(0, 0, rect.width(), rect.height());
				}
				((EditText) findViewById(R.id.answer_text))
						.setCompoundDrawablesWithIntrinsicBounds(
								symbolDrawable, null,
								null, null);
			} else
				((EditText) findViewById(R.id.answer_text))
						.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

		}
	}

	@Override
	public final void cleanUp() {

	}

	/**
	 * This constructor doesn't inflate tablet_string_widget, yet setAnswer looks up answer_text
	 * from that layout.
	 */
	public TabletStringWidget(Context context) {
		super(context);
	}

}
