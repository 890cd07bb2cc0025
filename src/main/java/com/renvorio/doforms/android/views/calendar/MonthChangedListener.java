package com.renvorio.doforms.android.views.calendar;

/**
 * 月份变更监听器接口
 */
public interface MonthChangedListener {
}
