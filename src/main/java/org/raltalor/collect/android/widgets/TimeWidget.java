/*
 * Lets the user pick a time with TimePickerAdvanced and mirrors the choice in a text view, which
 * shows either a formatted time or a placeholder meaning no answer. setPrompt must run before the
 * other methods. It stores formPrompt, which setTextValue and getAnswer read, configures the
 * picker from the tree element, and wires the picker, now and clear listeners. Every change goes
 * through setTextValue, which formats the picker's hour, minute and second after rounding, or
 * writes the placeholder. getAnswer returns null while the placeholder shows; otherwise it builds
 * a rounded TimeData from the picker values.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.views.TimePickerAdvanced;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.data.TimeData;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.utils.DateUtils;
import org.elrovex.form.api.FormEntryPrompt;

/**
 * Widget that allows user to select time (hour, minute, xm) with TimePicker.
 *
 */
public final class TimeWidget
	extends LinearLayout
	implements FormWidget, ShadedWidget
{
	/**
	 * Assigned only in setPrompt; setTextValue and getAnswer dereference it, so calling them
	 * earlier throws.
	 */
	public FormEntryPrompt formPrompt;

	/**
	 * Rebuilt from the picker by the time-changed listener and by getAnswer; its date part is the
	 * day it was created, except where getAnswer pins it for data type 5.
	 */
	public Date selectedDate = null;

	/**
	 * Static and shared by every TimeWidget. Once any widget hides seconds it becomes "__:__" for
	 * all of them. Text in either placeholder form means "no answer".
	 */
	public static String placeholderText = "__:__:__";

	public final TimePickerAdvanced timePicker;

	public final Button nowButton;

	public final Button clearButton;

	public final TextView valueText;

	/**
	 * @constructor TimeWidget
	 * @param context
	 */
	public TimeWidget(Context context)
	{
		super(context);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// inflate the view & set up
		inflater.inflate(R.layout.time_widget, this, true);

		this.timePicker = (TimePickerAdvanced) this.findViewById(R.id.timePicker2);
		this.nowButton = (Button) this.findViewById(R.id.now_button2);
		this.clearButton = (Button) this.findViewById(R.id.clear_button);
		this.valueText = (TextView) this.findViewById(R.id.date_time_value);
	}

	/**
	 * @param context
	 * @param v
	 */
	public static void makeReadOnly(Context context, ViewGroup v)
	{
		// Recurses into nested groups and greys every TextView, which includes buttons; it turns
		// off click, focus and long click on each child at every depth but leaves the group passed
		// in unchanged.
		int count = v.getChildCount();
		for (int i=0; i<count; i++)
		{
			View child = v.getChildAt(i);

			if (child instanceof ViewGroup)
			{
				makeReadOnly(context, (ViewGroup) child);
			}
			else if (child instanceof TextView)
			{
				TextView temp = (TextView) child;
				temp.setTextColor(context.getResources().getColor(R.color.readonly_text_color));
			}

			child.setClickable(false);
			child.setFocusable(false);
			child.setLongClickable(false);
		}
	}

	/**
	 * @method clearAnswer
	 */
	@Override
	public void clearAnswer()
	{
		// reset time picker by setting it to current time
		Calendar c = new GregorianCalendar();
		// The picker moves to the current time while the text goes back to the placeholder, so
		// getAnswer returns null afterwards; the placeholder is written last so it wins over any
		// text a picker change callback may write.
		this.timePicker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
		this.timePicker.setCurrentMinute(c.get(Calendar.MINUTE));
		this.timePicker.setCurrentSecond(c.get(Calendar.SECOND));

		// set text value
		this.setTextValue(false);
	}

	@Override
	public void dispatchRestoreInstanceState(SparseArray<Parcelable> container)
	{

		// The text is read before the base class restores saved state, which can replace it, so a
		// widget that showed no answer shows the placeholder again afterwards.
		String time = this.valueText.getText().toString();

		super.dispatchRestoreInstanceState(container);

		if(TimeWidget.isPlaceholder(time))
		{
			this.setTextValue(false);
		}
	}

	private static boolean isPlaceholder(String text)
	{
		// Both forms are checked because the shared placeholder can be in either one.
		return text.equals("__:__:__") || text.equals("__:__");
	}

	/**
	 * @method setPrompt
	 * @param prompt
	 */
	@Override
	public void setPrompt(FormEntryPrompt prompt)
	{
		// keep private answer
		this.formPrompt = prompt;

		// hide seconds
		if(!this.formPrompt.mTreeElement.isShowSeconds())
			this.timePicker.mSecondPicker.setVisibility(View.GONE);

		// Read-only turns off focus, click and long click on the picker, its children, the value
		// text and the widget itself, and greys the texts.
		if(!this.formPrompt.isReadOnly()) // enable
		{
			this.timePicker.setFocusable(true);
			this.timePicker.setEnabled(true);
		}
		else // disable
		{
			this.timePicker.setFocusable(false);
			this.timePicker.setFocusable(false);
			this.timePicker.setClickable(false);
			this.timePicker.setLongClickable(false);

			TimeWidget.makeReadOnly(this.getContext(), this.timePicker);

			this.valueText.setFocusable(false);
			this.valueText.setClickable(false);
			this.valueText.setLongClickable(false);
			this.valueText.setTextColor(this.getContext().getResources().getColor(R.color.readonly_text_color));

			this.setFocusable(false);
			this.setClickable(false);
			this.setLongClickable(false);
		}

		TreeElement treeElement = this.formPrompt.mTreeElement;

		// midnight
		if(treeElement.dataType == 5 && treeElement.isMilitaryTime())
		{
			// Only data type 5 with 24-hour display lets the picker reach hour 24, which
			// setTextValue and getAnswer treat as midnight.
			this.timePicker.setAllowedMidnight(true);
		}

		// military time support
		this.timePicker.setIs24HourView(treeElement.isMilitaryTime());

		// existing answer
		if(this.formPrompt.getAnswerValue() != null)
		{
			// A StringData answer is not parsed; the picker then starts at the current time.
			if(this.formPrompt.getAnswerValue() instanceof StringData)
			{
				this.selectedDate = new Date();
			}
			else
			{
				// The cast assumes any other answer holds a Date; only its hour, minute and second
				// are copied onto today's date.
				Date temp = (Date) this.formPrompt.getAnswerValue().getValue();

				this.selectedDate = new Date();

				this.selectedDate.setMinutes(temp.getMinutes());
				this.selectedDate.setHours(temp.getHours());
				this.selectedDate.setSeconds(temp.getSeconds());
			}

			// set values
			this.timePicker.setCurrentMinute(this.selectedDate.getMinutes());
			this.timePicker.setCurrentHour(this.selectedDate.getHours());
			this.timePicker.setCurrentSecond(this.selectedDate.getSeconds());

			// set text value
			this.setTextValue(true);

			// enabled or disabled
			if(!treeElement.isAllowEdit())
			{
				// When editing is not allowed, an existing answer gets the same lockdown as
				// read-only and the now and clear buttons are hidden; a prompt with no answer
				// stays editable.
				this.nowButton.setVisibility(View.GONE);
				this.clearButton.setVisibility(View.GONE);

				this.timePicker.setFocusable(false);
				this.timePicker.setFocusable(false);
				this.timePicker.setClickable(false);
				this.timePicker.setLongClickable(false);
				TimeWidget.makeReadOnly(this.getContext(), this.timePicker);
				this.valueText.setFocusable(false);
				this.valueText.setClickable(false);
				this.valueText.setLongClickable(false);
				this.valueText.setTextColor(this.getContext().getResources().getColor(R.color.readonly_text_color));
				this.setFocusable(false);
				this.setClickable(false);
				this.setLongClickable(false);
			}
		}
		else
		{
			this.setTextValue(false);
		}

		// change picker listener
		this.timePicker.setOnTimeChangedListener(new TimePickerAdvanced.OnTimeChangedListener()
		{
			@Override
			public void onTimeChanged(TimePickerAdvanced view, int hour, int minute)
			{
				selectedDate = new Date();
				selectedDate.setMinutes(minute);
				selectedDate.setHours(hour);
				// The seconds are read from the picker because the callback passes only hour and
				// minute.
				selectedDate.setSeconds(view.getCurrentSecond());
				setTextValue(true);
			}
		});

		// show now button
		if(!treeElement.isShowNowBtn())
			this.nowButton.setVisibility(View.GONE);

		this.nowButton.setEnabled(!this.formPrompt.isReadOnly());
		this.nowButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Calendar c = Calendar.getInstance();
				// Shows the current time as an answer, unlike clearAnswer, which moves the picker
				// the same way but shows the placeholder.
				timePicker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
				timePicker.setCurrentMinute(c.get(Calendar.MINUTE));
				timePicker.setCurrentSecond(c.get(Calendar.SECOND));
				setTextValue(true);

			}
		});

		this.clearButton.setEnabled(!this.formPrompt.isReadOnly());
		this.clearButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				clearAnswer();
			}
		});

		// limit value to interval value
		if (!treeElement.isLimitUserToIntervalValue())
		{
			// With no limit every minute can be chosen; otherwise the picker steps by the tree
			// element's minute interval.
			this.timePicker.setmMinuteInterval(1);
		}
		else
		{
			this.timePicker.setmMinuteInterval(treeElement.getMinuteInterval());
		}
	}

	/**
	 * Set text of TextView to match selected date.
	 *
	 * @param set whether timepicker value should replace placeholder text
	 */
	public void setTextValue(boolean set)
	{
		if(set)
		{
			// set text to selected time
			Date temp = new Date(1970 - DateUtils.YEARSHIFT, 0, 1);

			// Hour 24 becomes 00:00:00 on the second day of the base date, so it stays distinct
			// from midnight at the start of the first day.
			if(this.timePicker.getCurrentHour() == 24)
			{
				temp.setDate(2);
				temp.setHours(0);
				temp.setMinutes(0);
				temp.setSeconds(0);
			}
			else
			{
				temp.setHours(this.timePicker.getCurrentHour());
				temp.setMinutes(this.timePicker.getCurrentMinute());
				temp.setSeconds(this.timePicker.getCurrentSecond());
			}

			// round
			temp = AppUtils.instance.roundDate(this.formPrompt.mTreeElement.getMinuteInterval(), this.formPrompt.mTreeElement.getRounding(), temp);

			// A non-empty display format from the prompt takes precedence over the 12 and 24 hour
			// patterns.
			if(this.formPrompt != null && this.formPrompt.getDisplayFormat() != null && !formPrompt.getDisplayFormat().equals(""))
			{
				this.valueText.setText(DateUtils.formatDate(temp, this.formPrompt.getDisplayFormat()));
			}
			else
			{
				String formatStr;

				if(!this.timePicker.mIs24HourView)
					formatStr = DateUtils.TIME_FORMAT_12H;
				else
					formatStr = DateUtils.TIME_FORMAT_24H;

				// enable hms
				if(!this.formPrompt.mTreeElement.isShowSeconds())
				{
					// Removing ":ss" turns a pattern such as hh:mm:ss into hh:mm.
					formatStr = formatStr.replace(":ss", "");

					android.device.StringHelpers.logDebug("setTextValue formatStr:", formatStr, "TimeWidget");
				}

				// Midnight in 24-hour mode uses the fixed midnight text, in its long form only
				// when seconds are shown.
				if(this.formPrompt.mTreeElement.isMilitaryTime() && DateUtils.isMidnight(temp))
					if(this.formPrompt.mTreeElement.isShowSeconds())
						this.valueText.setText(DateUtils.MIDNIGHT_TEXT);
					else
						this.valueText.setText(DateUtils.MIDNIGHT_SHORT_TEXT);
				else
					this.valueText.setText(DateUtils.formatDate(temp, formatStr));
			}
		}
		else
		{
			// reset text back to placeholder.
			if(!this.formPrompt.mTreeElement.isShowSeconds())
				TimeWidget.placeholderText = "__:__";

			this.valueText.setText(TimeWidget.placeholderText);
		}
	}

	/**
	 * @method getAnswer
	 * @return
	 */
	@Override
	public IAnswerData getAnswer()
	{
		this.timePicker.clearFocus();

		// Whether an answer exists is decided by the display text, not by selectedDate.
		if (TimeWidget.isPlaceholder(this.valueText.getText().toString()))
		{
			return null;
		}
		else
		{
			// call onfocuschange manual in case this view has not lose focused
			this.timePicker.clearFocus();

			if(this.selectedDate == null)
			{
				this.selectedDate = new Date();
			}

			// For data type 5 the date is pinned to January 1 of the base year, with hour 24
			// stored as 00:00:00 on January 2; for other types only the time changes and the date
			// of selectedDate stays as it was.
			if(this.formPrompt.mTreeElement.dataType == 5)
			{
				if(this.timePicker.getCurrentHour() == 24)
				{
					this.selectedDate.setYear(1970 - DateUtils.YEARSHIFT);
					this.selectedDate.setMonth(0);
					this.selectedDate.setDate(2);

					this.selectedDate.setHours(0);
					this.selectedDate.setMinutes(0);
					this.selectedDate.setSeconds(0);
				}
				else
				{
					this.selectedDate.setYear(1970 - DateUtils.YEARSHIFT);
					this.selectedDate.setMonth(0);
					this.selectedDate.setDate(1);

					this.selectedDate.setHours(this.timePicker.getCurrentHour());
					this.selectedDate.setMinutes(this.timePicker.getCurrentMinute());
					this.selectedDate.setSeconds(this.timePicker.getCurrentSecond());
				}
			}
			else
			{
				this.selectedDate.setMinutes(this.timePicker.getCurrentMinute());
				this.selectedDate.setHours(this.timePicker.getCurrentHour());
				this.selectedDate.setSeconds(this.timePicker.getCurrentSecond());
			}

			// round
			this.selectedDate = AppUtils.instance.roundDate(this.formPrompt.mTreeElement.getMinuteInterval(), this.formPrompt.mTreeElement.getRounding(), this.selectedDate);

			// The value was rounded with the tree element's interval and rounding, the same rule
			// setTextValue applies to the displayed text.
			return new TimeData(this.selectedDate);
		}
	}

	/**
	 * @method setFocus
	 * @param context
	 */
	@Override
	public void setFocus(Context context)
	{
		InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Only hides the soft keyboard; the widget does not request focus itself.
		inputManager.hideSoftInputFromWindow(this.getWindowToken(), 0);
	}

	@Override
	public void setShadedTextColor(ColorStateList color)
	{
		// Shading recolors only the value text, not the picker.
		this.valueText.setTextColor(color);
	}
}
