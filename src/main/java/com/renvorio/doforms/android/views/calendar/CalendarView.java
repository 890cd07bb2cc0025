/*
 * Shows one month as a fixed 6-by-7 grid of day cells and lets the user step between months and
 * pick a day. onFinishInflate builds the 42 cells once. updateMonth then refills them for each
 * month: leading days of the previous month, the month itself, then trailing days of the next
 * month, each backed by a DayModel and an event looked up through getDayEvent in the shared
 * CalendarEventStore preferences. Every cell's click listener shares the selection fields, so a
 * click first restores any previously selected cell before highlighting the new one. The next and
 * previous buttons move the calendar field by one month, redraw the grid and notify the month
 * listener.
 */
package com.renvorio.doforms.android.views.calendar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.DispatchCalendarActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 日历控件
 */

public class CalendarView extends LinearLayout implements View.OnClickListener {

    public final Context context;
    /**
     * Six week rows in display order, filled in onFinishInflate and used there to attach the day
     * cells.
     */
    public LinearLayout[] weekLayouts;
    public LinearLayout weekLayout1, weekLayout2, weekLayout3, weekLayout4, weekLayout5, weekLayout6;
    public Button nextButton;
    public Button previousButton;
    public TextView monthNameView;
    public View view;

    /**
     * Receives the DayModel of any tapped cell; when null, clicks only move the highlight.
     */
    public OnDaySelectedListener dayListener;
    public MonthChangedListener monthChangedListener;
    public final int backgroundColor;
    public final int selectorColor;
    /**
     * Color to put back on the selected day's text when another day is chosen:
     * currentMonthDayColor or offMonthDayColor, depending on which part of the grid the selection
     * came from.
     */
    public int selectedDayTextColor;
    public final int offMonthDayColor;
    public final int currentMonthDayColor;
    public final int monthColor;
    public final int weekNameColor;
    public final Drawable nextIcon;
    public final Drawable previousIcon;
    public final int monthContainerColor;
    public final int weekNameContainerColor;

    /**
     * The highlighted day text and its container; both are null when nothing is selected, and they
     * are always set or cleared together.
     */
    public TextView selectedDayView;
    public LinearLayout selectedDayContainer;
    /**
     * Parallel arrays of 42 entries indexed row * 7 + column; index 0 is the top-left cell, which
     * is a Sunday.
     */
    public TextView[] dayTextViews;
    public LinearLayout[] dayContainers;
    public TextView[] eventTextViews;
    /**
     * DayModels of the displayed grid in cell order, rebuilt on every updateMonth; a full grid
     * yields 42 entries.
     */
    public ArrayList dayModels;

    /**
     * English month names used for the header and for the date strings in todayKey and
     * DayModel.dateText, which parseDateText reads with Locale.ENGLISH, so these names must stay
     * English.
     */
    public final static String[] MONTHS = {"January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"};
    public final static int DEFAULT_OFF_MONTH_COLOR = Color.parseColor("#a0a0a0");
    public final static int DEFAULT_SELECTOR_COLOR = Color.parseColor("#C2CA83");
    public final static int DEFAULT_GRAY_COLOR = Color.parseColor("#808080");
    public static final int DEFAULT_MONTH_CONTAINER_COLOR = Color.parseColor("#FF474749");
    public static final int DEFAULT_WEEK_NAME_CONTAINER_COLOR = Color.parseColor("#FF474749");

    /**
     * Reads the styled attributes, inflates the calendar layout into this view and binds the
     * shared event store; child views are looked up later, in onFinishInflate.
     */
    public CalendarView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        // 読み取った結果TypedArray型に保存、attrs.xmlと対応の属性を取り出す
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CalenderView);
        backgroundColor = a.getColor(R.styleable.CalenderView_calender_background, Color.WHITE);
        selectorColor = a.getColor(R.styleable.CalenderView_selector_color, DEFAULT_SELECTOR_COLOR);
        a.getColor(R.styleable.CalenderView_selected_day_text_color, Color.WHITE);
        currentMonthDayColor = a.getColor(R.styleable.CalenderView_current_month_day_color, Color.BLACK);
        offMonthDayColor = a.getColor(R.styleable.CalenderView_off_month_day_color, DEFAULT_OFF_MONTH_COLOR);
        monthColor = a.getColor(R.styleable.CalenderView_month_color, DEFAULT_GRAY_COLOR);
        weekNameColor = a.getColor(R.styleable.CalenderView_week_name_color, DEFAULT_GRAY_COLOR);
        nextIcon = a.getDrawable(R.styleable.CalenderView_next_icon);
        previousIcon = a.getDrawable(R.styleable.CalenderView_previous_icon);
        monthContainerColor = a.getColor(R.styleable.CalenderView_month_container_background_color, DEFAULT_MONTH_CONTAINER_COLOR);
        weekNameContainerColor = a.getColor(R.styleable.CalenderView_week_name_container_background_color, DEFAULT_WEEK_NAME_CONTAINER_COLOR);
        // Recycle only after the last attribute has been read; the TypedArray must not be used
        // afterwards.
        a.recycle();
        this.context = context;

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (layoutInflater != null) {
            view = layoutInflater.inflate(R.layout.calendar_view, this);
        }
        // 事件数据保存在共享的 SharedPreferences 中
        if (CalendarEventStore.shared == null) {
            // Created only on first use and kept in the static CalendarEventStore.shared, so every
            // CalendarView reads the same "EventCalender" preferences.
            CalendarEventStore store = new CalendarEventStore();
            store.preferences = context.getSharedPreferences("EventCalender", Context.MODE_PRIVATE);
            CalendarEventStore.shared = store;
        }
        // Every instance shares one store, so events saved for one view are seen by all of them.
        eventStore = CalendarEventStore.shared;
    }

    /**
     * 选中日期的圆角描边背景
     */
    private Drawable getSelectedDayBackGround() {
        // A new drawable on each call, so each highlighted cell owns its background: 10px rounded
        // corners and a 3px stroke in selectorColor.
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadius(10);
        gradientDrawable.setStroke(3, selectorColor);
        return gradientDrawable;
    }

    /**
     * Giving every cell the same weight of 1 shares a week row's space evenly among its seven
     * cells.
     */
    private LinearLayout.LayoutParams getdaysLayoutParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        params.weight = 1;
        return params;
    }

    /**
     * Holds the displayed month; updateMonth leaves it at day 1 of that month, and onClick reads
     * its year and month to step forward or back.
     */
    public Calendar calendar;

    // 当前时间字符串，在计算今日的时候使用，如：25 May 2017
    public String todayKey;

    /**
     * Runs once the XML children exist: it finds the header and week rows, builds all 42 day
     * cells, draws the current month and only then applies the listeners and colors.
     */
    @Override
    public final void onFinishInflate() {
        super.onFinishInflate();

        weekLayout1 = (LinearLayout) findViewById(R.id.calendar_week_1);
        weekLayout2 = (LinearLayout) findViewById(R.id.calendar_week_2);
        weekLayout3 = (LinearLayout) findViewById(R.id.calendar_week_3);
        weekLayout4 = (LinearLayout) findViewById(R.id.calendar_week_4);
        weekLayout5 = (LinearLayout) findViewById(R.id.calendar_week_5);
        weekLayout6 = (LinearLayout) findViewById(R.id.calendar_week_6);
        nextButton = (Button) findViewById(R.id.button_next);
        previousButton = (Button) findViewById(R.id.button_previous);
        monthNameView = (TextView) findViewById(R.id.text_view_month_name);
        RelativeLayout monthContainer = (RelativeLayout) findViewById(R.id.month_container);
        monthContainer.setBackgroundColor(monthContainerColor);
        LinearLayout weekContainer = (LinearLayout) findViewById(R.id.linear_layout_week);
        weekContainer.setBackgroundColor(weekNameContainerColor);

        // Six rows of seven cells cover the most any month can need: a 31-day month starting on
        // Saturday spans 6 + 31 = 37 cells, which is more than five rows hold.
        weekLayouts = new LinearLayout[6];
        dayTextViews = new TextView[42];
        eventTextViews = new TextView[42];
        dayContainers = new LinearLayout[42];

        weekLayouts[0] = weekLayout1;
        weekLayouts[1] = weekLayout2;
        weekLayouts[2] = weekLayout3;
        weekLayouts[3] = weekLayout4;
        weekLayouts[4] = weekLayout5;
        weekLayouts[5] = weekLayout6;

        getResources().getDisplayMetrics();

        calendar = Calendar.getInstance();
        // Uses the same format as DayModel.dateText (day without a leading zero, English month
        // name, year), e.g. "25 May 2017", so plain string equality marks today; it is computed
        // once, here.
        todayKey = calendar.get(Calendar.DAY_OF_MONTH) + " " + MONTHS[calendar.get(Calendar.MONTH)] + " " + calendar.get(Calendar.YEAR);
        android.device.StringHelpers.logDebugAppended(new StringBuilder("Today, "), todayKey, "CalenderView");

        // This single LayoutParams instance is shared by all 42 containers.
        LinearLayout.LayoutParams params = getdaysLayoutParams();

        final Context context1 = context;
        int index = 0;
        //创建每一天的视图
        int px = (int) getResources().getDimension(R.dimen.job_calendar_day_text_size);
        // Rows are built top to bottom and cells left to right, so index equals l * 7 + j; for
        // example, row 2, column 3 is index 17.
        for (int l = 0; l < 6; l++) {
            for (int j = 0; j < 7; j++) {
                LinearLayout container = new LinearLayout(context1);
                container.setLayoutParams(params);
                container.setOrientation(LinearLayout.VERTICAL);
                container.setGravity(Gravity.CENTER);

                TextView dayTextView = new TextView(context1);
                dayTextView.setTextColor(Color.parseColor("#a0a0a0"));
                dayTextView.setBackgroundColor(Color.TRANSPARENT);
                dayTextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                dayTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
                dayTextView.setSingleLine();
                dayTextView.setPadding(10, 10, 10, 10);
                dayTextView.setGravity(Gravity.CENTER);

                TextView eventTextView = new TextView(context1);
                eventTextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                eventTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
                eventTextView.setMaxLines(1);
                // TextView applies this filter to setText as well, so event labels show at most 4
                // characters.
                eventTextView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
                eventTextView.setText("H");
                eventTextView.setGravity(Gravity.CENTER);
                // INVISIBLE rather than GONE keeps the label's height reserved, so cells with and
                // without events stay the same size; the placeholder text gives the label that
                // height.
                eventTextView.setVisibility(View.INVISIBLE);

                container.addView(dayTextView);
                container.addView(eventTextView);

                dayTextViews[index] = dayTextView;
                eventTextViews[index] = eventTextView;

                weekLayouts[l].addView(container);
                dayContainers[index] = container;
                index++;
            }
        }

        // Must come after cell creation, because updateMonth writes into the arrays built above.
        updateMonth(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH));

        previousButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        view.setBackgroundColor(backgroundColor);
        monthNameView.setTextColor(monthColor);
        for (int i = 0; i < weekContainer.getChildCount(); i++) {
            ((TextView) weekContainer.getChildAt(i)).setTextColor(weekNameColor);
        }
        if (nextIcon != null) {
            nextButton.setBackground(nextIcon);
        }
        if (previousIcon != null) {
            previousButton.setBackground(previousIcon);
        }
    }

    /**
     * Set in the constructor to the static CalendarEventStore.shared instance.
     */
    public final CalendarEventStore eventStore;

    /**
     * Looks up the event saved for the calendar day that contains time, in the device's time zone.
     * The key is the date formatted as "dd MMMM yyyy" in the default locale, so its month name
     * follows the device language, unlike DayModel.dateText. Returns null when no text is stored;
     * otherwise returns a type-0 BitArray whose bits is the event text and whose size is its text
     * color.
     */
    public final BitArray getDayEvent(final long time) {
        Date date = new Date(time);
        DateFormat format = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());
        format.setTimeZone(TimeZone.getDefault());
        String dateKey = format.format(date);
        String textKey = android.device.StringHelpers.suffixed(dateKey, " TEXT");
        String colorKey = android.device.StringHelpers.suffixed(dateKey, " COLOR");
        CalendarEventStore store = eventStore;
        String text = store.preferences.getString(textKey, null);
        if (text != null) {
            int savedColor = store.preferences.getInt(colorKey, 0);
            // A stored color of 0, or no stored color, falls back to gray, so fully transparent
            // black cannot be used as an event color.
            int textColor = savedColor == 0 ? DEFAULT_GRAY_COLOR : savedColor;
            BitArray event = new BitArray(0, (byte) 0);
            event.bits = text;
            event.size = textColor;
            return event;
        }
        return null;
    }

    /**
     * Refills all 42 cells for the given year and zero-based month, rebuilding dayModels and every
     * cell's click listener. Each new listener captures its own DayModel and cell index and
     * replaces the one set for the previous month.
     */
    public final void updateMonth(final int year, final int month) {
        dayModels = new ArrayList();
        if (selectedDayView != null) {
            // Cells are reused across months, so the old highlight has to be removed before the
            // grid is redrawn.
            selectedDayContainer.setBackgroundResource(android.R.color.transparent);
            selectedDayView.setBackgroundColor(Color.TRANSPARENT);
            selectedDayView = null;
            selectedDayContainer = null;
        }
        // calendar.set keeps the current time-of-day fields; only the year, month and day change.
        calendar.set(year, month, 1);
        monthNameView.setText(MONTHS[month] + ", " + year);
        int dayCount = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

        // 0 for Sunday through 6 for Saturday, which is also the number of leading cells taken
        // from the previous month.
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1;

        //下个月需要显示的天数
        int nextMonthDayCount = 42 - (dayCount + dayOfWeek);

        // For nextMonthDayCount, a 31-day month starting on Wednesday gives dayOfWeek 3 and 42 -
        // 34 = 8 trailing cells, so leading, current and trailing cells always total 42.
        int index = 0;
        //若第一天不是周日，则用上一个月的日期补齐
        if (dayOfWeek != 0) {
            int tempYear, tempMonth;
            if (month > 0) {
                // January borrows December of the previous year.
                calendar.set(year, month - 1, 1);
                tempYear = year;
                tempMonth = month - 1;
            } else {
                calendar.set(year - 1, 11, 1);
                tempYear = year - 1;
                tempMonth = 11;
            }
            // Example: if the previous month has 30 days and dayOfWeek is 3, day 27 is set below,
            // so temp starts at 28 and the leading cells read 28, 29 and 30.
            int actualMaximum = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            //第零天开始，空几个
            calendar.set(tempYear, tempMonth, actualMaximum - dayOfWeek);
            //从第一天开始，
            int temp = 1 + calendar.get(Calendar.DAY_OF_MONTH);
            //前一个月往后
            for (int w = 0; w < dayOfWeek; w++) {
                dayTextViews[index].setText(String.valueOf(temp));
                //灰色
                dayTextViews[index].setTextColor(offMonthDayColor);
                //存储日期
                final DayModel dayModel = new DayModel();
                dayModel.year = tempYear;
                dayModel.monthName = MONTHS[tempMonth];
                dayModel.dayOfMonth = temp;
                dayModel.dateText = dayModel.dayOfMonth + " " + dayModel.monthName + " " + dayModel.year;
                dayModel.timeMillis = parseDateText(dayModel.dateText);
                BitArray event = getDayEvent(dayModel.timeMillis);
                dayModel.hasEvent = event != null;
                if (dayModel.hasEvent) {
                    eventTextViews[index].setText((String) event.bits);
                    eventTextViews[index].setVisibility(View.VISIBLE);
                    //事件提示字体颜色
                    eventTextViews[index].setTextColor(event.size);
                    dayTextViews[index].setTypeface(dayTextViews[index].getTypeface(), Typeface.BOLD);
                } else {
                    eventTextViews[index].setVisibility(View.INVISIBLE);
                    dayTextViews[index].setTypeface(null, Typeface.NORMAL);
                }
                dayModels.add(dayModel);
                //设置日历上展示天点击事件
                final int finalIndex = index;
                // Click on a previous-month cell: restores the old selection's text color,
                // remembers the off-month color for this cell and draws the rounded stroke on its
                // container before notifying dayListener.
                View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (selectedDayView != null) {
                            selectedDayContainer.setBackgroundResource(android.R.color.transparent);
                            selectedDayView.setBackgroundColor(Color.TRANSPARENT);
                            //文字颜色
                            selectedDayView.setTextColor(selectedDayTextColor);
                        }
                        //点击的天 前一个月颜色
                        selectedDayTextColor = offMonthDayColor;
                        selectedDayView = dayTextViews[finalIndex];
                        //选择点击的这一天
                        dayContainers[finalIndex].setBackground(getSelectedDayBackGround());
                        //被选中的顶层容器
                        selectedDayContainer = dayContainers[finalIndex];
                        if (dayListener != null) {
                            // 显示更多的响应动作
                            dayListener.onGetDay(dayModel);
                        }
                    }
                };
                //两个textview的点击事件一致
                dayTextViews[index].setOnClickListener(onClickListener);
                eventTextViews[index].setOnClickListener(onClickListener);
                temp++;
                index++;
            }
        }

        // Fill current month
        //显示本月
        calendar.set(year, month, 1);
        // The line above resets calendar to day 1 of the shown month, because the leading-day fill
        // moved it to the previous month and onClick reads it later.
        for (int i = 1; i <= dayCount; i++) {
            dayTextViews[index].setText(String.valueOf(i));
            dayTextViews[index].setTextColor(currentMonthDayColor);
            final DayModel dayModel = new DayModel();
            dayModel.year = year;
            dayModel.monthName = MONTHS[month];
            dayModel.dayOfMonth = i;
            dayModel.dateText = dayModel.dayOfMonth + " " + dayModel.monthName + " " + dayModel.year;
            dayModel.timeMillis = parseDateText(dayModel.dateText);
            BitArray event = getDayEvent(dayModel.timeMillis);
            dayModel.hasEvent = event != null;

            // Today is highlighted only here, among the month's own days, never in the leading or
            // trailing cells.
            if (todayKey.equals(dayModel.dateText)) {
                if (selectedDayView != null) {
                    selectedDayContainer.setBackgroundResource(android.R.color.transparent);
                    //回到没点击阴影selector
                    selectedDayView.setTextColor(selectedDayTextColor);
                }
                selectedDayTextColor = currentMonthDayColor;

                selectedDayView = dayTextViews[index];
                //今日高亮
                dayContainers[index].setBackground(getSelectedDayBackGround());
                selectedDayContainer = dayContainers[index];
            }
            if (dayModel.hasEvent) {
                eventTextViews[index].setText((String) event.bits);
                eventTextViews[index].setVisibility(View.VISIBLE);
                //获取标注区域颜色
                eventTextViews[index].setTextColor(event.size);
                dayTextViews[index].setTypeface(dayTextViews[index].getTypeface(), Typeface.BOLD);
            } else {
                eventTextViews[index].setVisibility(View.INVISIBLE);
                dayTextViews[index].setTypeface(null, Typeface.NORMAL);
            }
            dayModels.add(dayModel);
            final int finalIndex = index;
            // Click on a current-month cell: the same steps as the previous-month listener, but it
            // records currentMonthDayColor as the color to restore.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("CalenderView", "Hello");
                    if (selectedDayView != null) {
                        selectedDayContainer.setBackgroundResource(android.R.color.transparent);
                        selectedDayView.setBackgroundColor(Color.TRANSPARENT);
                        selectedDayView.setTextColor(selectedDayTextColor);
                    }
                    selectedDayTextColor = currentMonthDayColor;
                    selectedDayView = dayTextViews[finalIndex];
                    dayContainers[finalIndex].setBackground(getSelectedDayBackGround());
                    selectedDayContainer = dayContainers[finalIndex];
                    if (dayListener != null) {
                        dayListener.onGetDay(dayModel);
                    }
                }
            };
            dayTextViews[index].setOnClickListener(onClickListener);
            eventTextViews[index].setOnClickListener(onClickListener);
            index++;
        }
        // Fill next month
        int tempMonth;
        int tempYear;
        // December wraps to January of the next year.
        if (month < 11) {
            tempYear = year;
            tempMonth = month + 1;
        } else {
            tempYear = year + 1;
            tempMonth = 0;
        }
        // There are at least 5 trailing cells, because a month's leading and own days use at most
        // 37 cells.
        for (int i = 1; i <= nextMonthDayCount; i++) {
            dayTextViews[index].setText(String.valueOf(i));
            dayTextViews[index].setTextColor(offMonthDayColor);
            final DayModel dayModel = new DayModel();
            dayModel.year = tempYear;
            dayModel.monthName = MONTHS[tempMonth];
            dayModel.dayOfMonth = i;
            dayModel.dateText = dayModel.dayOfMonth + " " + dayModel.monthName + " " + dayModel.year;
            dayModel.timeMillis = parseDateText(dayModel.dateText);
            BitArray event = getDayEvent(dayModel.timeMillis);
            if (event != null) {
                dayModel.hasEvent = true;
            } else {
                dayModel.hasEvent = false;
            }
            if (dayModel.hasEvent) {
                eventTextViews[index].setText((String) event.bits);
                eventTextViews[index].setVisibility(View.VISIBLE);
                eventTextViews[index].setTextColor(event.size);
                dayTextViews[index].setTypeface(dayTextViews[index].getTypeface(), Typeface.BOLD);
            } else {
                eventTextViews[index].setVisibility(View.INVISIBLE);
                dayTextViews[index].setTypeface(null, Typeface.NORMAL);
            }
            dayModels.add(dayModel);
            final int finalIndex = index;
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("CalenderView", "Hello");
                    // Next-month cells use a different highlight: a tinted drawable_rectangular on
                    // the container plus the rounded stroke on the day text itself; the clearing
                    // steps in the other listeners set the text background back to transparent.
                    if (selectedDayView != null) {
                        selectedDayView.setTextColor(selectedDayTextColor);
                        selectedDayContainer.setBackgroundResource(android.R.color.transparent);
                        selectedDayView.setBackgroundColor(Color.TRANSPARENT);
                    }
                    selectedDayTextColor = offMonthDayColor;
                    selectedDayView = dayTextViews[finalIndex];
                    selectedDayContainer = dayContainers[finalIndex];
                    // mutate() gives this container its own drawable state, so the tint does not
                    // change other views that use the same resource.
                    selectedDayContainer.setBackgroundResource(R.drawable.drawable_rectangular);
                    Drawable drawable = dayContainers[finalIndex].getBackground().mutate();
                    DrawableCompat.setTint(drawable, selectorColor);
                    dayTextViews[finalIndex].setBackground(getSelectedDayBackGround());

                    if (dayListener != null) {
                        dayListener.onGetDay(dayModel);
                    }
                }
            };
            dayTextViews[index].setOnClickListener(onClickListener);
            eventTextViews[index].setOnClickListener(onClickListener);
            index++;
        }
    }

    /**
     * Handles the next and previous buttons, the only views given this listener. It steps the
     * calendar one month, wrapping the year between December and January, redraws through
     * updateMonth, then passes the new month's day-1 time to monthChangedListener, which must be a
     * DispatchCalendarActivity; a null listener or any other implementation throws.
     */
    @Override
    public final void onClick(View v) {
        if (v.getId() == R.id.button_next) {
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            if (month < 11) {
                calendar.set(year, month + 1, 1);
            } else {
                calendar.set(year + 1, 0, 1);
            }
            updateMonth(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH));
        } else if (v.getId() == R.id.button_previous) {
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            if (month > 0) {
                calendar.set(year, month - 1, 1);
            } else {
                calendar.set(year - 1, 11, 1);
            }
            updateMonth(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH));
        }
        ((DispatchCalendarActivity) monthChangedListener).refreshCalendar(calendar.getTimeInMillis());
    }

    /**
     * Must be set before the first tap on a month button, because onClick uses the listener
     * without a null check.
     */
    public void setMonthChangedListener(MonthChangedListener l) {
        monthChangedListener = l;
    }

    /** The start of the day a DayModel's dateText ("7 March 2025", English month names) names. */
    static long parseDateText(String dateText) {
        // Parsing uses the device time zone, so the result is local midnight; a string that fails
        // to parse yields 0.
        try {
            return new SimpleDateFormat("d MMMM yyyy", Locale.ENGLISH).parse(dateText).getTime();
        } catch (java.text.ParseException e) {
            return 0L;
        }
    }
}
