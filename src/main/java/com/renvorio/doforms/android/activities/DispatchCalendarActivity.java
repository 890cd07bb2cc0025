/*
 * Shows a month calendar of dispatch jobs, with a job count on each day that has jobs.
 * refreshCalendar first reloads every dispatch job from the file database through refreshJobList,
 * which shifts each job's times by a zone offset. It then counts the jobs on each day of the
 * month, writes the counts into the calendar view's event preferences and day models, and redraws.
 * A refresh runs on each resume and whenever the display-event broadcast arrives, such as the one
 * DispatchRecallActivity sends after deleting recalled jobs. Picking a day stores it and, inside
 * DispatchTabbedActivity, rebuilds the tabs to open the agenda on that date.
 */
package com.renvorio.doforms.android.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.util.LongSparseArray;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.data.FormInstance2;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.StringUtils;
import com.renvorio.doforms.android.views.calendar.CalendarView;
import com.renvorio.doforms.android.views.calendar.DayModel;
import com.renvorio.doforms.android.views.calendar.MonthChangedListener;
import com.renvorio.doforms.android.views.calendar.OnDaySelectedListener;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import org.elrovex.core.model.utils.DateUtils;
import org.raltalor.collect.android.database.FileDbAdapter;

public class DispatchCalendarActivity extends DoFormsBaseActivity implements MonthChangedListener {
	/**
	 * Day last picked in the calendar; it starts as now in onCreate, seeds every refresh and
	 * becomes the parent's agenda date.
	 */
	public Calendar selectedDate;
	public CalendarView calendarView;
	/**
	 * Jobs loaded by refreshJobList; it holds FormInstance2 items and is replaced, not appended
	 * to, on each load.
	 */
	public ArrayList formInstances;
	public final LongSparseArray jobCountsByDate = new LongSparseArray<>();
	public static final int DEFAULT_INDEX = 0;
    /**
     * Fills sentDate, receivedDate and dueDate from the startTime, endTime and scheduleSubmitDate
     * strings, each parsed and moved by the same offset; an empty string leaves its date field
     * untouched.
     */
    public final void adjustTimesToTimezone(FormInstance2 formInstance2)
    {
		Calendar gc = Calendar.getInstance();
		int timezone_offset = gc.get(Calendar.ZONE_OFFSET);
		int daylight_saving_offset = gc.get(Calendar.DST_OFFSET);	

		// The default offset is the device zone's raw offset plus its daylight offset in
		// milliseconds, e.g. 3,600,000 + 3,600,000 for a zone one hour ahead during summer time.
		long offset = timezone_offset + daylight_saving_offset;			
		String timezone_value = AppUtils.getTimeZoneForKey(this,formInstance2.path);		
		Log.i("DispatchCalendarActivity","getStartEndTime timezone:" + timezone_value);
		// A non-empty stored value replaces the default and is read as minutes, so "-300" gives
		// -300 * 60 * 1000 = -18,000,000 ms; text that is not a whole number makes Long.valueOf
		// throw.
		if (!timezone_value.equals("")) {
			offset = Long.valueOf(timezone_value) * 60 * 1000;				
		}	

		if (!StringUtils.isNullOrEmpty(formInstance2.startTime)) {
			Date _startTime = DateUtils.parseDateTime(formInstance2.startTime);		
			_startTime.setTime(_startTime.getTime() + offset);
			formInstance2.sentDate = (_startTime);
		}
		if (!StringUtils.isNullOrEmpty(formInstance2.endTime)) {
			Date _endTime = DateUtils.parseDateTime(formInstance2.endTime);		
			_endTime.setTime(_endTime.getTime() + offset);
			formInstance2.receivedDate = (_endTime);
		}
		if (!StringUtils.isNullOrEmpty(formInstance2.scheduleSubmitDate)) {
			Date _dueDate = DateUtils.parseDateTime(formInstance2.scheduleSubmitDate);		
			_dueDate.setTime(_dueDate.getTime() + offset);
			formInstance2.dueDate = (_dueDate);
		}						
    }
    /**
     * Only the month containing dateInMillis is counted, but the redraw at the end uses the month
     * the calendar view itself holds.
     */
    public final void refreshCalendar(final long dateInMillis)
	{
		Log.i("DispatchCalendarActivity","refreshCalendarData: START");
		// The counts below read formInstances, so the job list must be reloaded first.
		refreshJobList();

		final Calendar mutableCalendar = Calendar.getInstance();
		
		mutableCalendar.clear();
		mutableCalendar.setTimeInMillis(dateInMillis);			
		// Number of days in that month, e.g. 28 for February of a non-leap year, so the loop
		// visits days 1 to 28.
		final int currentMonthMaxDay = mutableCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);		
		jobCountsByDate.clear();
		mutableCalendar.set(Calendar.DAY_OF_MONTH,1);
		for (int i = 0; i < currentMonthMaxDay; i++)
		{
			final long timeInMillis = mutableCalendar.getTimeInMillis();		

			// Count the jobs whose due date (or sent date) falls on this day
			Log.d("DispatchCalendarActivity", "getNumberOfJobsByDate:Start");
			final Calendar dayCalendar = Calendar.getInstance();
			dayCalendar.clear();
			dayCalendar.setTimeInMillis(timeInMillis);
			int numJobs = 0;
			for (FormInstance2 formInstance : (ArrayList<FormInstance2>) this.formInstances) {
				Date day = dayCalendar.getTime();
				Date jobDate;
				// Sequenced jobs are placed by due date and other jobs by sent date (their start
				// time), as the agenda places them. A job with no such date is never counted.
				if (formInstance.isSequenced()) {
					jobDate = formInstance.dueDate;
				} else {
					jobDate = formInstance.sentDate;
				}
				// Days compare by year, month and day in the default time zone, so the time of day
				// is ignored.
				if (day != null && jobDate != null) {
					Calendar dayCal = Calendar.getInstance();
					dayCal.setTime(day);
					Calendar jobCal = Calendar.getInstance();
					jobCal.setTime(jobDate);
					if (dayCal.get(Calendar.YEAR) == jobCal.get(Calendar.YEAR)
							&& dayCal.get(Calendar.MONTH) == jobCal.get(Calendar.MONTH)
							&& dayCal.get(Calendar.DAY_OF_MONTH) == jobCal.get(Calendar.DAY_OF_MONTH)) {
						numJobs++;
					}
				}
			}
			Log.d("DispatchCalendarActivity", "getNumberOfJobsByDate:"
					+ new SimpleDateFormat("yyyy-mm-dd").format(dayCalendar.getTime())
					+ " Number of jobs: " + Integer.toString(numJobs));

			Date date = new Date(timeInMillis);
			DateFormat format = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());
			format.setTimeZone(TimeZone.getDefault());
			// The key format must match DayModel.dateText exactly, or no day model is flagged
			// below.
			String dateKey = format.format(date);
			if (numJobs > 0)
			{
				// Store the event text and color for this day
				String eventText = Integer.toString(numJobs);
				// The count is stored as text, with color 0, under "<date> TEXT" and "<date>
				// COLOR"; apply updates the preferences in memory at once and writes to disk in
				// the background.
				SharedPreferences.Editor textEditor = calendarView.eventStore.preferences.edit();
				textEditor.putString(dateKey + " TEXT", eventText);
				textEditor.apply();
				SharedPreferences.Editor colorEditor = calendarView.eventStore.preferences.edit();
				colorEditor.putInt(dateKey + " COLOR", 0);
				colorEditor.apply();
			} else {
				// No jobs on this day, so remove any event text and color left from before
				calendarView.eventStore.preferences.edit().remove(dateKey + " TEXT").remove(dateKey + " COLOR").apply();
			}
			// Mark the day as having an event or not
			Iterator iterator = calendarView.dayModels.iterator();
			while (iterator.hasNext()) {
				DayModel dayModel = (DayModel) iterator.next();
				// Only the first day model with this date is updated; a day not in the view's list
				// finds no match and is skipped.
				if (dayModel.dateText.equals(dateKey)) {
					dayModel.hasEvent = numJobs > 0;
					break;
				}
			}
			mutableCalendar.add(Calendar.DAY_OF_MONTH, 1);
		}

		
		calendarView.updateMonth(calendarView.calendar.get(Calendar.YEAR), calendarView.calendar.get(Calendar.MONTH));
	}
	private void refreshJobList()
	{
		Log.i("DispatchCalendarActivity","refreshJobList: START");
		FileDbAdapter fda = null;
		Cursor cursor = null;
		try {
			fda = new FileDbAdapter(this);
			fda.openReadOnly();
			cursor = fda.queryFilesByTypeAndStatus("dispatch", null,
					"form_name DESC,createdate DESC");
			startManagingCursor(cursor);			
				
			this.formInstances = new ArrayList<FormInstance2>();
			// Each row is read, shifted by adjustTimesToTimezone and kept, so every date used by
			// the counts already includes the offset.
			while (!cursor.isAfterLast()) {
				FormInstance2 formInstance = new FormInstance2();
				formInstance.loadFromCursor(cursor, new String[] { "form_name",
						"createdate" }, false);	
				adjustTimesToTimezone(formInstance);
				this.formInstances.add(formInstance);
				cursor.moveToNext();
			}
			stopManagingCursor(cursor);
			Log.i("DispatchCalendarActivity","refreshJobList arrFormInstance.size: " + this.formInstances.size());
		} finally {
			Log.i("DispatchCalendarActivity","refreshJobList finally arrFormInstance.size: " + this.formInstances.size());
			try {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			} finally {
				if (fda != null) {
					fda.release();
				}
			}
		}		
	}	
	/**
	 * Registered in onCreate and unregistered in onDestroy; each display-event broadcast recounts
	 * the month of the selected date.
	 */
	public final BroadcastReceiver dispatchReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i("DispatchCalendarActivity","broadcastDispatchReceiver");
			refreshCalendar(selectedDate.getTimeInMillis());
		}
	};
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        syncLanguageWithSystem(this);
		
        AppUtils.instance.setActivityContentView(this,R.layout.activity_dispatch_calendar);

		selectedDate = Calendar.getInstance();
		
		calendarView =  (CalendarView)findViewById(R.id.dispatch_calendar);
		
		calendarView.dayListener = new OnDaySelectedListener() {
			
			@Override
			public void onGetDay(DayModel day) {
				Calendar date = Calendar.getInstance();
				date.setTimeInMillis(day.timeMillis);
				selectedDate = date;	
				// Only when hosted by DispatchTabbedActivity are the tabs cleared and rebuilt to
				// open the agenda tab on the picked date; otherwise the pick is only remembered.
				if (getParent() instanceof DispatchTabbedActivity) {				
					final DispatchTabbedActivity parent = (DispatchTabbedActivity) getParent();
					parent.agendaDate = selectedDate;
					parent.getTabHost().clearAllTabs();
					parent.setupTabs("agenda_tab");
				}		    				
			}
		};			
		calendarView.setMonthChangedListener(this);	
		 
		registerReceiver(dispatchReceiver, new IntentFilter("com.renvorio.doforms.android.services.displayevent"), Context.RECEIVER_EXPORTED);
	}
	
	@Override
	public final void onDestroy() {
		super.onDestroy();
		unregisterReceiver(dispatchReceiver);
	}

	@Override
	public final void onResume() {
		super.onResume();
		// Recounts on every return to the foreground, so jobs changed elsewhere show up.
		refreshCalendar(selectedDate.getTimeInMillis());
	}
}
