package com.renvorio.doforms.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * A time picker with hours, minutes in a chosen interval and seconds, in 12- or 24-hour form.
 * Where midnight is allowed, the 24-hour form also offers hour 24 (the end of a day).
 */
public class TimePickerAdvanced extends LinearLayout {

    /** Told after the hour, minute or second changed. */
    public interface OnTimeChangedListener {
        void onTimeChanged(TimePickerAdvanced view, int hourOfDay, int minute);
    }

    public final NumberPicker mHourPicker;
    public final NumberPicker mMinutePicker;
    public final NumberPicker mSecondPicker;
    public final Button mAmPmButton;
    public boolean mIs24HourView = false;
    public boolean mIsAm = true;
    public boolean mAllowedMidnight = false;
    public int mMinuteInterval = 1;
    public OnTimeChangedListener mOnTimeChangedListener;

    public TimePickerAdvanced(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        mHourPicker = new NumberPicker(context);
        mMinutePicker = new NumberPicker(context);
        mSecondPicker = new NumberPicker(context);
        mMinutePicker.setRange(0, 59);
        mSecondPicker.setRange(0, 59);
        NumberPicker.OnChangedListener changed = (picker, oldVal, newVal) -> onTimeChanged();
        mHourPicker.setOnChangeListener(changed);
        mMinutePicker.setOnChangeListener(changed);
        mSecondPicker.setOnChangeListener(changed);
        mAmPmButton = new Button(context);
        mAmPmButton.setOnClickListener(v -> {
            mIsAm = !mIsAm;
            updateAmPm();
            onTimeChanged();
        });
        addView(mHourPicker);
        addView(mMinutePicker);
        addView(mSecondPicker);
        addView(mAmPmButton);
        java.util.Calendar now = java.util.Calendar.getInstance();
        updateHourRange();
        setCurrentHour(now.get(java.util.Calendar.HOUR_OF_DAY));
        setCurrentMinute(now.get(java.util.Calendar.MINUTE));
        setCurrentSecond(0);
    }

    /** The hour of the day, 0-23 (24 for the end of the day where midnight is allowed). */
    public Integer getCurrentHour() {
        int hour = mHourPicker.getCurrent();
        if (mIs24HourView) return hour;
        // 12-hour form shows 12 for hour 0 and hour 12.
        hour = hour % 12;
        return mIsAm ? hour : hour + 12;
    }

    public void setCurrentHour(Integer hour) {
        if (mIs24HourView) {
            mHourPicker.setCurrent(hour);
        } else {
            mIsAm = hour < 12 || hour == 24;
            int shown = hour % 12;
            mHourPicker.setCurrent(shown == 0 ? 12 : shown);
            updateAmPm();
        }
    }

    public Integer getCurrentMinute() {
        return mMinutePicker.getCurrent() * mMinuteInterval;
    }

    public void setCurrentMinute(Integer minute) {
        mMinutePicker.setCurrent(minute / mMinuteInterval);
    }

    public Integer getCurrentSecond() {
        return mSecondPicker.getCurrent();
    }

    public void setCurrentSecond(Integer second) {
        mSecondPicker.setCurrent(second);
    }

    /** Minutes are offered in steps of interval (e.g. 15 gives 0, 15, 30, 45). */
    public void setmMinuteInterval(int interval) {
        int minute = getCurrentMinute();
        mMinuteInterval = interval < 1 ? 1 : interval;
        mMinutePicker.setRange(0, (60 - 1) / mMinuteInterval);
        setCurrentMinute(minute);
    }

    public int getMinuteInterval() {
        return mMinuteInterval;
    }

    public void setIs24HourView(Boolean is24HourView) {
        if (mIs24HourView == is24HourView) return;
        int hour = getCurrentHour();
        mIs24HourView = is24HourView;
        updateHourRange();
        setCurrentHour(hour);
    }

    public boolean is24HourView() {
        return mIs24HourView;
    }

    public void setAllowedMidnight(boolean allowed) {
        mAllowedMidnight = allowed;
        updateHourRange();
    }

    public void setOnTimeChangedListener(OnTimeChangedListener listener) {
        mOnTimeChangedListener = listener;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mHourPicker.setEnabled(enabled);
        mMinutePicker.setEnabled(enabled);
        mSecondPicker.setEnabled(enabled);
        mAmPmButton.setEnabled(enabled);
    }

    void updateHourRange() {
        if (mIs24HourView) {
            mHourPicker.setRange(0, mAllowedMidnight ? 24 : 23);
            mAmPmButton.setVisibility(View.GONE);
        } else {
            mHourPicker.setRange(1, 12);
            mAmPmButton.setVisibility(View.VISIBLE);
            updateAmPm();
        }
    }

    void updateAmPm() {
        mAmPmButton.setText(mIsAm ? "AM" : "PM");
    }

    void onTimeChanged() {
        if (mOnTimeChangedListener != null) {
            mOnTimeChangedListener.onTimeChanged(this, getCurrentHour(), getCurrentMinute());
        }
    }
}
