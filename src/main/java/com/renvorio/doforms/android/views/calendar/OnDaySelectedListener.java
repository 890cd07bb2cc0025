/*
 * Callback that receives the DayModel of a tapped calendar day cell.
 */
package com.renvorio.doforms.android.views.calendar;

/**
 * 选择一天监听器接口
 */

public interface OnDaySelectedListener {
    void onGetDay(final DayModel dayModel);
}
