package com.renvorio.doforms.android.views.calendar;

import android.content.SharedPreferences;

/**
 * The calendar's event data, shared by every CalendarView: the "EventCalender" preferences, which
 * hold each day's event text under "dd MMMM yyyy TEXT" and its colour under "... COLOR".
 */
public final class CalendarEventStore {
    /** Created by the first CalendarView and reused by the later ones. */
    public static CalendarEventStore shared;

    public SharedPreferences preferences;
}
