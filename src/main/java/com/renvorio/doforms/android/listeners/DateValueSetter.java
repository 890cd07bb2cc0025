package com.renvorio.doforms.android.listeners;

import android.widget.DatePicker;

import com.renvorio.doforms.android.views.TimePickerAdvanced;

import java.util.Date;

/** The date and time set in a DateTimePopup. */
public interface DateValueSetter {
    void setData(Date date, DatePicker datePicker, TimePickerAdvanced timePicker);
}
