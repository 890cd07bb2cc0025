package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.renvorio.doforms.android.R;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.elrovex.core.model.data.DateData;
import org.elrovex.core.model.data.DateTimeData;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.utils.DateUtils;
import org.elrovex.form.api.FormEntryPrompt;

/**
 * Date (data type 4, built with the extra int argument) or date and time (data type 6) answer,
 * picked with the platform pickers, in the manner of TimeWidget. The text shows the picked value,
 * or the placeholder while there is no answer.
 */
public final class DateTimeWidget extends LinearLayout implements FormWidget, ShadedWidget {
	public static final String placeholderText = "__/__/____";

	public FormEntryPrompt formPrompt;
	public final boolean dateOnly;
	public final DatePicker datePicker;
	public final TimePicker timePicker;
	public final TextView valueText;
	public final Button nowButton;
	public final Button clearButton;
	/** Holds the value text and the buttons (id text_button_holder). */
	public final LinearLayout textButtonHolder;

	/** Date and time. */
	public DateTimeWidget(Context context) {
		this(context, false);
	}

	/** Date only; the int argument is unused beyond choosing this form. */
	public DateTimeWidget(Context context, int dateOnlyMode) {
		this(context, true);
	}

	private DateTimeWidget(Context context, boolean dateOnly) {
		super(context);
		this.dateOnly = dateOnly;
		setOrientation(VERTICAL);
		datePicker = new DatePicker(context);
		addView(datePicker);
		if (dateOnly) {
			timePicker = null;
		} else {
			timePicker = new TimePicker(context);
			addView(timePicker);
		}
		textButtonHolder = new LinearLayout(context);
		textButtonHolder.setId(R.id.text_button_holder);
		textButtonHolder.setOrientation(HORIZONTAL);
		valueText = new TextView(context);
		valueText.setText(placeholderText);
		nowButton = new Button(context);
		nowButton.setText(R.string.now);
		clearButton = new Button(context);
		clearButton.setText(R.string.clear);
		textButtonHolder.addView(valueText);
		textButtonHolder.addView(nowButton);
		textButtonHolder.addView(clearButton);
		addView(textButtonHolder);

		nowButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setAnswer(new Date());
			}
		});
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearAnswer();
			}
		});
		DatePicker.OnDateChangedListener dateListener = new DatePicker.OnDateChangedListener() {
			@Override
			public void onDateChanged(DatePicker view, int year, int month, int day) {
				setTextValue(true);
			}
		};
		Calendar c = new GregorianCalendar();
		datePicker.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), dateListener);
		if (timePicker != null) {
			timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
				@Override
				public void onTimeChanged(TimePicker view, int hour, int minute) {
					setTextValue(true);
				}
			});
		}
	}

	/** Shows the prompt's answer, or the placeholder; a read-only question cannot be changed. */
	public void setPrompt(FormEntryPrompt prompt) {
		formPrompt = prompt;
		IAnswerData answer = prompt.getAnswerValue();
		if (answer != null && answer.getValue() instanceof Date) {
			setAnswer((Date) answer.getValue());
		} else {
			setTextValue(false);
		}
		if (prompt.isReadOnly()) {
			TimeWidget.makeReadOnly(getContext(), this);
		}
	}

	/** Sets the pickers to date and shows it. */
	public void setAnswer(Date date) {
		Calendar c = new GregorianCalendar();
		c.setTime(date);
		datePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		if (timePicker != null) {
			timePicker.setHour(c.get(Calendar.HOUR_OF_DAY));
			timePicker.setMinute(c.get(Calendar.MINUTE));
		}
		setTextValue(true);
	}

	/**
	 * With set, the text shows the pickers' value in the prompt's display format (or the default
	 * date / date-time format); otherwise the placeholder, which means no answer.
	 */
	public void setTextValue(boolean set) {
		if (!set) {
			valueText.setText(placeholderText);
			return;
		}
		String format;
		if (formPrompt != null && formPrompt.getDisplayFormat() != null && !formPrompt.getDisplayFormat().equals("")) {
			format = formPrompt.getDisplayFormat();
		} else {
			format = dateOnly ? DateUtils.DATE_FORMAT : DateUtils.DATE_TIME_FORMAT_24H;
		}
		valueText.setText(DateUtils.formatDate(pickedDate(), format));
	}

	private Date pickedDate() {
		Calendar c = new GregorianCalendar(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
		if (timePicker != null) {
			c.set(Calendar.HOUR_OF_DAY, timePicker.getHour());
			c.set(Calendar.MINUTE, timePicker.getMinute());
		}
		return c.getTime();
	}

	@Override
	public void clearAnswer() {
		setTextValue(false);
	}

	@Override
	public IAnswerData getAnswer() {
		if (valueText.getText().toString().equals(placeholderText)) {
			return null;
		}
		Date date = pickedDate();
		return dateOnly ? new DateData(date) : new DateTimeData(date);
	}

	@Override
	public void setFocus(Context context) {
		InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(getWindowToken(), 0);
	}

	@Override
	public void setShadedTextColor(ColorStateList color) {
		valueText.setTextColor(color);
	}
}
