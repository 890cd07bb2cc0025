/*
 * Plain holder for one calendar cell's date, parsed day-start time and event flag.
 */
package com.renvorio.doforms.android.views.calendar;

/**
 * Day Model
 */

public final class DayModel {
    public int year;
    public String monthName;
    public int dayOfMonth;
    public long timeMillis;
    public String dateText;
    public boolean hasEvent;
}
