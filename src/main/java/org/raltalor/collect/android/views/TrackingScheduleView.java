/*
 * Builds a weekly schedule editor: a header row, then one inflated row per day name, each holding
 * start, end and action spinners bound to a Schedule in schedules. Spinner selections write
 * straight into that Schedule and report changes, and start-after-end cases, to an optional error
 * listener. Schedules turn into "day,start,end,action" text joined by ";". parseAll reads that
 * text back and setupItem applies it to the matching row. A Schedule can also be stored in default
 * shared preferences. getNearestSchedules turns a set of schedules into the closest past and
 * upcoming boundary times for each of two action states.
 */
package org.raltalor.collect.android.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.elrovex.core.model.utils.DateUtils;

public class TrackingScheduleView extends LinearLayout {
    public static final int DEFAULT_INDEX = 0;
    /**
     * Index i holds the Schedule for day i + 1, which is also the view id of that day's row.
     */
    public final Schedule[] schedules;
    /**
     * 49 entries: "00:00", "00:30" through "23:30", then "24:00". The entry at index 2 * hour +
     * (half hour ? 1 : 0) is that time, so "09:30" is at 19.
     */
    public final ArrayList times;
    public final SpinnerAdapter timeAdapter;
    public final String[] dayNames;
    /**
     * May stay null, in which case selections update the schedules without reporting anything.
     */
    public OnErrorListener errorListener;

    public TrackingScheduleView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setOrientation(VERTICAL);
        dayNames = context.getResources().getStringArray(R.array.days_of_week);
        schedules = new Schedule[dayNames.length];
        times = new ArrayList();
        String[] minutes = new String[] { "00", "30" };
        for (int i = 0; i < 24; i++) {
            for (int j = 0; j < 2; j++) {
                String minute = minutes[j];
                // Zero-padding keeps every entry five characters long, so plain string comparison
                // orders times correctly, for example "09:30" before "10:00".
                times.add((i < 10 ? "0" : "") + i + ":" + minute);
            }
        }
        // Added after the loop so a window can run to the end of the day.
        times.add("24:00");
        timeAdapter = new SpinnerAdapter(context, times);
        // Zero width with weight 1 gives the four header labels equal shares of the row.
        LayoutParams textParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
        textParams.weight = 1;

        LinearLayout rowContainer = new LinearLayout(getContext());
        rowContainer.setOrientation(HORIZONTAL);
        rowContainer.addView(createLabel(R.string.tracking_schedule_day), textParams);
        rowContainer.addView(createLabel(R.string.tracking_schedule_start), textParams);
        rowContainer.addView(createLabel(R.string.tracking_schedule_end), textParams);
        rowContainer.addView(createLabel(R.string.tracking_schedule_action), textParams);
        addView(rowContainer);

        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        for (int i = 0; i < dayNames.length; i++) {

            View view = layoutInflater.inflate(R.layout.tracking_schedule_row, null);

            Schedule schedule = new Schedule();
            schedules[i] = schedule;
            // Days are numbered from 1; this number is also the row's view id, so
            // findViewById(day) locates the row later.
            schedules[i].day = i + 1;

            final View row = view;
            // each row is found again by its day number
            row.setId(schedule.day);
            ((TextView) view.findViewById(R.id.day)).setText(dayNames[i]);
            Spinner start = (Spinner) view.findViewById(R.id.start);
            // Each listener closes over this row's own Schedule and row view, so a selection
            // updates only its own day.
            Schedule scheduleCopy = schedule;
            start.setAdapter(timeAdapter);
            // Position 0 is "00:00", the same as Schedule's default start.
            start.setSelection(0);
            start.setOnItemSelectedListener(new SpinnerChooser() {
                @Override
                public void onItemSelected(AdapterView adapterView, View view, int pos, long id) {
                    scheduleCopy.start = adapterView.getItemAtPosition(pos) + "";

                    // onDataChange fires on every selection. onError follows only when start sorts
                    // after end, so equal times are not reported.
                    if (errorListener != null) {
                        errorListener.onDataChange(row, scheduleCopy.start, scheduleCopy.end);
                        if (scheduleCopy.start.compareTo(scheduleCopy.end) > 0) {
                            errorListener.onError(row, scheduleCopy.start, scheduleCopy.end);
                        }
                    }
                }
            });
            Spinner end = (Spinner) view.findViewById(R.id.end);
            Schedule scheduleCopy2 = schedule;
            end.setAdapter(timeAdapter);
            end.setSelection(24);
            end.setOnItemSelectedListener(new SpinnerChooser() {
                @Override
                public void onItemSelected(AdapterView adapterView, View view, int pos, long id) {
                    scheduleCopy2.end = adapterView.getItemAtPosition(pos) + "";

                    if (errorListener != null) {
                        errorListener.onDataChange(row, scheduleCopy2.start, scheduleCopy2.end);
                        if (scheduleCopy2.start.compareTo(scheduleCopy2.end) > 0) {
                            errorListener.onError(row, scheduleCopy2.start, scheduleCopy2.end);
                        }
                    }
                }
            });
            Spinner action = (Spinner) view.findViewById(R.id.action);
            Schedule scheduleCopy3 = schedule;
            // The selected position itself becomes the action. getNearestSchedules uses it as an
            // index into a two-element array, so only positions 0 and 1 work there.
            action.setAdapter(new SpinnerAdapter(getContext(), getResources().getStringArray(R.array.schedule_actions)));
            action.setOnItemSelectedListener(new SpinnerChooser() {
                @Override
                public void onItemSelected(AdapterView adapterView, View view, int pos, long id) {
                    scheduleCopy3.action = pos;
                }
            });

            addView(view);
        }
    }

    public final TextView createLabel(int resource) {
        TextView labelView = new TextView(getContext(), null, R.style.preference_title_text_style);
        labelView.setPadding(10, 10, 0, 0);
        labelView.setTypeface(Typeface.DEFAULT_BOLD);
        labelView.setText(resource);
        return labelView;
    }

    /**
     * Returns the first day row whose start sorts after its end, checked from day 1 upward, or
     * null when every row is in order.
     */
    public View getErrorView() {
        for (int i = 0; i < dayNames.length; i++) {
            LinearLayout daySchedule = (LinearLayout) findViewById(i + 1);
            if (daySchedule != null && schedules[i].start.compareTo(schedules[i].end) > 0) {
                return daySchedule;
            }
        }
        return null;
    }

    public Schedule[] getSchedules() {
        return schedules;
    }

    public String getSchedulesInString() {
        // Uses the ";" separator that parseAll splits on, so the result can be fed back through
        // setupScheduleData.
        String tmpSchedItemsString = StringUtils.merge(";", schedules);
        android.device.StringHelpers.logInfo("getSchedulesInString: ", tmpSchedItemsString, "TrackingScheduleView");
        return tmpSchedItemsString;
    }

    public void setOnErrorListener(OnErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    public void setupItem(Schedule schedule) {
        // Skips null input and days with no matching row, such as day 0 left by a failed parse.
        if (schedule == null || findViewById(schedule.day) == null) {
            Log.d("TrackingScheduleView", "Nullpointer: " + schedule);
            return;
        }
        LinearLayout daySchedule = (LinearLayout) findViewById(schedule.day);

        TextView day = (TextView) daySchedule.findViewById(R.id.day);
        day.setText(dayNames[schedule.day - 1]);

        Spinner start = (Spinner) daySchedule.findViewById(R.id.start);
        // getPosition looks the text up exactly among the time entries, so stored times must use
        // the padded form such as "09:30", not "9:30".
        start.setSelection(timeAdapter.getPosition(schedule.getStart()));
        Spinner end = (Spinner) daySchedule.findViewById(R.id.end);
        end.setSelection(timeAdapter.getPosition(schedule.getEnd()));
        Spinner action = (Spinner) daySchedule.findViewById(R.id.action);
        // The action selection is skipped when the action list is empty.
        if (!action.getAdapter().isEmpty())
            action.setSelection(schedule.action);
    }

    /**
     * Null or empty data leaves every row as it is. Otherwise each parsed entry updates its own
     * day.
     */
    public void setupScheduleData(String scheduleData) {
        Schedule[] items = Schedule.parseAll(scheduleData);
        if (items != null) {
            for (Schedule schedule : items) {
                setupItem(schedule);
            }
        }
    }

    /**
     * One day's window: start and end as "HH:MM" text, defaulting to the whole day "00:00" to
     * "24:00", plus an action index.
     */
    public static class Schedule {
        /**
         * Preference keys join prefix, day and suffix, so day 3 stores its start under
         * SCHEDULE_TRACKING_3_START.
         */
        public static final String PREFIX_SCHEDULE_TRACKING = "SCHEDULE_TRACKING_";
        public static final String SUFFIX_START = "_START";
        public static final String SUFFIX_END = "_END";
        public static final String SUFFIX_ACTION = "_ACTION";

        int action;
        private int day;
        String start = "00:00";
        String end = "24:00";

        public Schedule() {
        }

        public Schedule(String str) {
            parse(str);
        }

        /**
         * Returns the given weekday, hour and minute in the current week, with weeks starting on
         * Calendar.SUNDAY (1). Seconds and milliseconds are cleared so the time is an exact
         * minute.
         */
        private static Calendar getCalendar(int dayOfWeek, int hour, int minute) {
            Calendar calendar = Calendar.getInstance();
            calendar.setFirstDayOfWeek(1);
            calendar.clear(Calendar.SECOND);
            calendar.clear(Calendar.MILLISECOND);
            calendar.set(Calendar.DAY_OF_WEEK, dayOfWeek);
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            return calendar;
        }

        /**
         * Returns four times in ms: slot 0 is the latest past boundary and slot 1 the earliest
         * upcoming boundary for state 0, while slots 2 and 3 do the same for state 1; 0 means no
         * candidate. A window's start is a boundary for its own action. "00:00" and its end are
         * boundaries for the other state. With action 1 and "08:00" to "17:00", state 1 gets
         * {"08:00"} and state 0 gets {"00:00", "17:00"}.
         */
        public static long[] getNearestSchedules(Schedule[] schedules) {
            long[] nearest = new long[4];

            if (schedules != null && schedules.length != 0) {
                long now = System.currentTimeMillis();

                for (Schedule schedule : schedules) {
                    int action = schedule.getAction();
                    String[][] boundaries;
                    if (schedule.getStart().equals(schedule.getEnd())) {
                        boundaries = new String[2][];
                        // When start equals end, only midnight is recorded, and only for the other
                        // state.
                        boundaries[action] = new String[0];
                        boundaries[1 - action] = new String[]{"00:00"};
                    } else {
                        boundaries = new String[2][];
                        boundaries[action] = new String[]{schedule.getStart()};
                        boundaries[1 - action] = new String[2];
                        // A start of "00:00" or an end of "24:00" leaves that slot null, and the
                        // null check below skips it.
                        if (!"00:00".equals(schedule.getStart())) {
                            boundaries[1 - action][0] = "00:00";
                        }
                        if (!"24:00".equals(schedule.getEnd())) {
                            boundaries[1 - action][1] = schedule.getEnd();
                        }
                    }
                    Log.d("TrackingScheduleView", "getScheduleInfo: " + schedule);
                    for (int i = DEFAULT_INDEX; i < boundaries.length; i++) {
                        for (int j = DEFAULT_INDEX; j < boundaries[i].length; j++) {
                            String str = boundaries[i][j];

                            if (str != null) {
                                String[] split = str.split(":");

                                if (split.length != 2) {
                                    Log.d("TrackingScheduleView", "Invalid format-> " + str);
                                } else {
                                    Calendar calendar;
                                    try {
                                        // Entries that fail to parse as numbers are logged and
                                        // skipped without ending the scan.
                                        calendar = getCalendar(schedule.getDay(), Integer.parseInt(split[0].trim()), Integer.parseInt(split[1].trim()));
                                    } catch (NumberFormatException e) {
                                        Log.d("TrackingScheduleView", "Invalid format: " + e.getMessage() + "-> " + str);
                                        continue;
                                    }
                                    // even slots keep the latest past time, odd slots the earliest upcoming one
                                    int previousIndex = 2 * i;
                                    // For state 1 (i = 1) the candidates go to slots 2 and 3.
                                    int nextIndex = previousIndex + 1;
                                    long scheduledTime = calendar.getTimeInMillis();
                                    Log.d("TrackingScheduleView", "cal:" + milisToString(scheduledTime) + " ~ now:" + milisToString(now));
                                    // A past time also offers the same moment one week later
                                    // (604800000 ms = 7 × 24 × 3600 × 1000) as an upcoming
                                    // candidate. A future time offers one week earlier as a past
                                    // candidate, so both slots get filled from a single boundary.
                                    if (scheduledTime < now) {
                                        long previous = nearest[previousIndex];
                                        // Zero marks an empty slot, so the first candidate always
                                        // wins.
                                        if (previous == 0 || previous < scheduledTime) {
                                            nearest[previousIndex] = scheduledTime;
                                        }
                                        long nextWeek = scheduledTime + 604800000;
                                        long next = nearest[nextIndex];
                                        if (next == 0 || next > nextWeek) {
                                            nearest[nextIndex] = nextWeek;
                                        }
                                    } else {
                                        long next = nearest[nextIndex];
                                        if (next == 0 || next > scheduledTime) {
                                            nearest[nextIndex] = scheduledTime;
                                        }
                                        long lastWeek = scheduledTime - 604800000;
                                        long previous = nearest[previousIndex];
                                        if (previous == 0 || previous < lastWeek) {
                                            nearest[previousIndex] = lastWeek;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                return nearest;
            }
            return nearest;
        }

        private static String milisToString(long millis) {
            return DateUtils.formatDateToTimeStamp(new Date(millis));
        }

        /**
         * "3,08:00,17:00,1" gives day 3, start "08:00", end "17:00" and action 1. Fewer than four
         * fields leaves every default. A non-numeric day or action becomes 0. Times are stored
         * without checking.
         */
        private void parse(String str) {
            if (StringUtils.isNullOrEmpty(str)) {
                Log.d("TrackingScheduleView", "Schedule-parse: is null or empty!");
                return;
            }
            String[] split = str.split(",");
            if (split.length < 4) {
                Log.d("TrackingScheduleView", "Schedule-parse: wrong format:" + str);
                return;
            }
            try {
                day = Integer.parseInt(split[0].trim());
            } catch (NumberFormatException e) {
                day = 0;
            }
            start = split[1].trim();
            end = split[2].trim();
            try {
                action = Integer.parseInt(split[3].trim());
            } catch (NumberFormatException e) {
                action = 0;
            }
        }

        /**
         * Returns null for null or empty text. Otherwise it makes one Schedule per ";" piece, with
         * malformed pieces keeping their defaults.
         */
        public static Schedule[] parseAll(String schedulesData) {
            if (StringUtils.isNullOrEmpty(schedulesData)) {
                Log.d("TrackingScheduleView", "parseAll - null or empty exception!");
                return null;
            }
            String[] split = schedulesData.split(";");
            Schedule[] schedules = new Schedule[split.length];
            for (int i = 0; i < split.length; i++) {
                schedules[i] = new Schedule(split[i]);
            }
            return schedules;
        }

        public int getAction() {
            return action;
        }

        /**
         * Returns start hour, start minute, end hour and end minute, so "08:30" to "24:00" gives
         * {8, 30, 24, 0}. Both times must be in H:M form, or parsing throws.
         */
        public int[] getAllTime() {
            int[] allTime = new int[4];
            String[] split = start.split(":");
            allTime[0] = Integer.parseInt(split[0].trim());
            allTime[1] = Integer.parseInt(split[1].trim());
            String[] split2 = end.split(":");
            allTime[2] = Integer.parseInt(split2[0].trim());
            allTime[3] = Integer.parseInt(split2[1].trim());
            return allTime;
        }

        public int getDay() {
            return day;
        }

        public String getEnd() {
            return end;
        }

        public String getStart() {
            return start;
        }

        /**
         * day must be set first, because every key includes it. Missing keys give "00:00", "24:00"
         * and 0, and an unparsable stored action also gives 0.
         */
        public void initFromPrefs(Context context) {
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            start = defaultSharedPreferences.getString(PREFIX_SCHEDULE_TRACKING + day + SUFFIX_START, "00:00");
            end = defaultSharedPreferences.getString(PREFIX_SCHEDULE_TRACKING + day + SUFFIX_END, "24:00");
            String dayString = String.valueOf(day);

            try {
                action = Integer.parseInt(defaultSharedPreferences.getString(PREFIX_SCHEDULE_TRACKING + dayString + SUFFIX_ACTION, "0"));
            } catch (Exception e) {
                action = 0;
            }

            Log.i("TrackingScheduleView", "initFromPrefs " + this);
        }

        public void setDay(int day) {
            this.day = day;
        }

        @Override
        public String toString() {
            // Produces the same comma layout that parse reads.
            return StringUtils.merge(",", day, start, end, action);
        }

        public void updateToPrefs(Context context) {
            SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
            edit.putString(PREFIX_SCHEDULE_TRACKING + day + SUFFIX_START, start);
            edit.putString(PREFIX_SCHEDULE_TRACKING + day + SUFFIX_END, end);
            // The action is stored as text, matching the string read in initFromPrefs.
            edit.putString(PREFIX_SCHEDULE_TRACKING + day + SUFFIX_ACTION, String.valueOf(action));
            edit.commit();

            Log.i("TrackingScheduleView", "updateToPrefs " + this);
        }
    }

    /**
     * Gives spinner rows and drop-down entries padding and the preference title style. It falls
     * back to the plain row when the view is not a TextView.
     */
    public class SpinnerAdapter extends ArrayAdapter<String> {
        public SpinnerAdapter(final Context context, String[] strings) {
            super(context, R.layout.base_textview, strings);
        }

        public SpinnerAdapter(final Context context, List<String> strings) {
            super(context, R.layout.base_textview, strings);
        }

        @Override
        public View getView(final int pos, final View view, final ViewGroup viewGroup) {
            try {
                final TextView textView = (TextView) super.getView(pos, view, viewGroup);
                textView.setPadding(10, 10, 10, 10);
                textView.setTextAppearance(getContext(), R.style.preference_title_text_style);
                return textView;
            } catch (ClassCastException e) {
                return super.getView(pos, view, viewGroup);
            }
        }

        @Override
        public View getDropDownView(final int pos, final View view, final ViewGroup viewGroup) {
            try {
                final TextView textView = (TextView) super.getDropDownView(pos, view, viewGroup);
                textView.setPadding(10, 10, 10, 10);
                textView.setTextAppearance(getContext(), R.style.preference_title_text_style);
                return textView;
            } catch (ClassCastException e) {
                return super.getDropDownView(pos, view, viewGroup);
            }
        }
    }

    /**
     * onDataChange reports every start or end change for a row; onError reports one where start
     * sorts after end.
     */
    public interface OnErrorListener {
        void onDataChange(View view, String start, String end);

        void onError(View view, String start, String end);
    }

    /**
     * Empty base listener, so the row listeners override only onItemSelected.
     */
    public class SpinnerChooser implements AdapterView.OnItemSelectedListener {
        SpinnerChooser() {
        }

        @Override
        public void onItemSelected(AdapterView adapterView, View view, int i, long id) {
        }

        @Override
        public void onNothingSelected(AdapterView adapterView) {
        }
    }
}
