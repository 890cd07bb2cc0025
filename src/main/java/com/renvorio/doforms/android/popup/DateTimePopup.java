/*
 * Shows a date and time chooser in a popup and reports the picked value through a DateValueSetter.
 * Either constructor inflates the layout, wires the pickers and buttons, hides pickers by data
 * type (4 date, 5 time, 6 both) and loads a starting value. Every picker change, Now and the
 * starting load go through setTextValue, which rebuilds a Date from the pickers, rounds and
 * formats it, shows it and keeps it in selectedDate; Clear sets that to null instead. showAt
 * places the window beside an anchor, picks an animation and shows it, and OK hands selectedDate
 * to the callback and closes.
 */
package com.renvorio.doforms.android.popup;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.renvorio.doforms.android.listeners.DateValueSetter;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.views.TimePickerAdvanced;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.utils.DateUtils;
import org.elrovex.form.api.FormEntryPrompt;

public final class DateTimePopup extends BasePopup implements PopupWindow.OnDismissListener {

    /**
     * Root of the inflated layout; it is also stored in the inherited contentView so that
     * configurePopup can install it.
     */
    public final ViewGroup contentView2;
    public final ImageView arrowUp;
    public final TimePickerAdvanced timePicker;
    public final DatePicker datePicker;
    public final Button nowButton;
    public final Button clearButton;
    public final TextView dateTimeValue;
    /**
     * A single listener instance passed to every datePicker.init call, so day changes keep
     * reaching setTextValue after Now, Clear or setDate.
     */
    public final DatePicker.OnDateChangedListener dateChangedListener;
    /**
     * Value last shown after rounding, or null while the placeholder is shown; OK passes it on
     * unchanged.
     */
    public Date selectedDate;
    /**
     * Zero means not yet measured: the first showAt stores the content's measured width, and later
     * calls reuse it.
     */
    public int popupWidth = 0;
    /**
     * Called by onDismiss; when null, nobody is told.
     */
    public OnDismissListener dismissListener;

    /**
     * Text shown when there is no value; this default includes seconds, and the constructors
     * shorten it for date-only, time-only or hidden-seconds fields.
     */
    public String placeholderText = "__/__/____ __:__:__";

    /**
     * Animation choice read by applyAnimation: 1 left, 2 right, 3 center, 4 reflect, 5 chosen from
     * the anchor's position. Both constructors use 5.
     */
    public int arrowPosition;

    /**
     * Null when built with the data-type constructor; setTextValue then skips rounding and picks
     * the format from which pickers are visible.
     */
    public FormEntryPrompt formPrompt;


    /**
     * Receives the value when OK is pressed; may be null, in which case OK only closes the popup.
     */
    public final DateValueSetter callback;


    /**
     * Builds the popup for a form prompt. The prompt's tree element decides seconds, minute step,
     * 24-hour view, midnight handling and which pickers are visible, and its answer, if any,
     * becomes the starting value.
     */
    public DateTimePopup(final Context パラメータ, final DateValueSetter cb, FormEntryPrompt p) {
        super(パラメータ);
        formPrompt = p;
        LayoutInflater inflater = (LayoutInflater) パラメータ.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        int layoutId = R.layout.popup_custom;

        final GregorianCalendar calInstance = new GregorianCalendar();
        // Inflated without a parent, so the layout params are set by hand below.
        contentView2 = (ViewGroup) inflater.inflate(layoutId, null);

        ImageView arrowDown = (ImageView) contentView2.findViewById(R.id.arrow_down);
        arrowDown.setVisibility(View.GONE);
        arrowUp = (ImageView) contentView2.findViewById(R.id.arrow_up);
        arrowUp.setVisibility(View.GONE);

        contentView2.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        timePicker = (TimePickerAdvanced) contentView2.findViewById(R.id.timePicker);

        // Hiding only the seconds column leaves its value in the picker; setTextValue still reads
        // it and drops ":ss" from the type-based format when seconds are hidden.
        if (!p.mTreeElement.isShowSeconds()) {
            // Show hide widget seconds of the time picker
            timePicker.mSecondPicker.setVisibility(View.GONE);
        }
        TreeElement element = p.mTreeElement;
        // Without the interval limit the minute column steps by one; with it, the column steps by
        // the element's own interval.
        if(!element.isLimitUserToIntervalValue()){
            timePicker.setmMinuteInterval(1);
        } else {
            timePicker.setmMinuteInterval(element.getMinuteInterval());
        }
        datePicker = (DatePicker) contentView2.findViewById(R.id.datePicker);
        nowButton = (Button) contentView2.findViewById(R.id.now_button);
        clearButton = (Button) contentView2.findViewById(R.id.clear_button);
        dateTimeValue = (TextView) contentView2.findViewById(R.id.date_time_value);

        // Must exist before the first datePicker.init below, which registers it.
        dateChangedListener = new DateChangeListener(this,
                calInstance);

        // data type 5: time only
        if (element.dataType == 5 && element.isMilitaryTime()) {
            // A 24-hour time-only field may pick hour 24, which setTextValue turns into midnight
            // one day after the base day.
            timePicker.setAllowedMidnight(true);
        }

        // The 24-hour flag also decides between the 24h and 12h formats in setTextValue.
        timePicker.setIs24HourView(element.isMilitaryTime());
        timePicker.setOnTimeChangedListener(new TimeChangeListener(
                this));

        // Types other than 4, 5 and 6 keep both pickers and the default placeholder.
        switch (element.dataType) {
            case 6: // date and time
                if (!element.isShowSeconds()) {
                    placeholderText = "__/__/____ __:__";
                }
                break;

            case 4: // date
                timePicker.setVisibility(View.GONE);
                placeholderText = "__/__/____";
                // Date-only popups relabel Now with the "today" string.
                nowButton.setText(パラメータ.getResources().getString(R.string.widget_date_today));
                break;
            case 5: // time
                datePicker.setVisibility(View.GONE);
                if (!element.isShowSeconds()) {
                    placeholderText = "__:__";
                } else {
                    placeholderText = "__:__:__";
                }
                break;
        }

        try {
            // A string answer carries no Date, so the pickers start at the current time. Otherwise
            // the answer must hold a Date, or the cast throws and the catch below shows the
            // placeholder.
            if (p.getAnswerValue() != null) {
                Date d;
                if(p.getAnswerValue() instanceof StringData) {
                    d = new Date();
                }
                else {
                    d = (Date) p.getAnswerValue().getValue();
                }
                // Date counts years from 1900 and months from 0, so 1900 is added to the year
                // while the zero-based month passes unchanged to DatePicker.
                datePicker.init(d.getYear() + 1900, d.getMonth(), d.getDate(), dateChangedListener);
                // Rounding happens after the date picker is set, so only the time picker receives
                // the rounded hour, minute and second.
                d = AppUtils.roundDate(element.getMinuteInterval(), element.getRounding(), d);
                // A value DateUtils reports as midnight is shown as 24:00:00 rather than 0:00:00.
                if(DateUtils.isMidnight(d)){
                    timePicker.setCurrentHour(24);
                    timePicker.setCurrentMinute(0);
                    timePicker.setCurrentSecond(0);
                } else {
                    timePicker.setCurrentHour(d.getHours());
                    timePicker.setCurrentMinute(d.getMinutes());
                    timePicker.setCurrentSecond(d.getSeconds());
                }

                // Shows the loaded value and sets selectedDate from it.
                setTextValue(true);
            } else {
                // No answer yet: both pickers start at the current moment; setTextValue rounds
                // only the value it shows and stores.
                Date d = new Date();
                datePicker.init(d.getYear() + 1900, d.getMonth(), d.getDate(), dateChangedListener);
                timePicker.setCurrentHour(d.getHours());
                timePicker.setCurrentMinute(d.getMinutes());
                timePicker.setCurrentSecond(d.getSeconds());

                setTextValue(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while loading leaves the placeholder and a null selection.
            setTextValue(false);

        }

        // A read-only prompt disables Now and Clear, while OK stays enabled.
        nowButton.setEnabled(!p.isReadOnly());
        nowButton.setOnClickListener(new NowClickListener(
                this));

        clearButton.setEnabled(!p.isReadOnly());
        clearButton.setOnClickListener(new ClearClickListener(
                this));

        Button btnOkButton = (Button) contentView2.findViewById(R.id.ok_button);
        btnOkButton.setOnClickListener(new OkClickListener(
                this));
        // The inherited contentView must be set before showAt, because configurePopup throws when
        // it is null.
        contentView = contentView2;
        popupWindow.setContentView(contentView);
        // pick the animation from the anchor's horizontal position
        arrowPosition = 5;

        this.callback = cb;
    }


    /**
     * Builds the popup without a prompt, for a bare data type. The minute step is one, the 24-hour
     * view is left as the time picker has it, there is no rounding, the placeholder always has
     * seconds, and Now and Clear stay enabled.
     */
    public DateTimePopup(final Context パラメータ, final DateValueSetter cb, final int dataType) {
        super(パラメータ);
        LayoutInflater inflater = (LayoutInflater) パラメータ.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        int layoutId = R.layout.popup_custom;

        final GregorianCalendar calInstance = new GregorianCalendar();
        contentView2 = (ViewGroup) inflater.inflate(layoutId, null);

        ImageView arrowDown = (ImageView) contentView2.findViewById(R.id.arrow_down);
        arrowDown.setVisibility(View.GONE);
        arrowUp = (ImageView) contentView2.findViewById(R.id.arrow_up);
        arrowUp.setVisibility(View.GONE);

        contentView2.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        timePicker = (TimePickerAdvanced) contentView2.findViewById(R.id.timePicker);
        timePicker.setmMinuteInterval(1);
        datePicker = (DatePicker) contentView2.findViewById(R.id.datePicker);
        nowButton = (Button) contentView2.findViewById(R.id.now_button);
        clearButton = (Button) contentView2.findViewById(R.id.clear_button);
        dateTimeValue = (TextView) contentView2.findViewById(R.id.date_time_value);

        dateChangedListener = new DateChangeListener(this,
                calInstance);

        timePicker.setOnTimeChangedListener(new TimeChangeListener(
                this));

        // Same type codes as the prompt constructor, but the placeholder always keeps seconds.
        switch (dataType) {
            case 6: // date and time
                placeholderText = "__/__/____ __:__:__";
                break;

            case 4: // date
                timePicker.setVisibility(View.GONE);
                placeholderText = "__/__/____";
                nowButton.setText(パラメータ.getResources().getString(R.string.widget_date_today));
                break;
            case 5: // time
                datePicker.setVisibility(View.GONE);
                placeholderText = "__:__:__";
                break;
        }

        try {
            // Always starts at the current time; showAt's call to setDate can replace it.
            Date d = new Date();
            datePicker.init(d.getYear() + 1900, d.getMonth(), d.getDate(), dateChangedListener);
            timePicker.setCurrentHour(d.getHours());
            timePicker.setCurrentMinute(d.getMinutes());
            timePicker.setCurrentSecond(d.getSeconds());
            setTextValue(true);
        } catch (Exception e) {
            e.printStackTrace();
            setTextValue(false);
        }

        nowButton.setOnClickListener(new NowClickListener(
                this));

        clearButton.setOnClickListener(new ClearClickListener(
                this));

        Button btnOkButton = (Button) contentView2.findViewById(R.id.ok_button);
        btnOkButton.setOnClickListener(new OkClickListener(
                this));
        contentView = contentView2;
        popupWindow.setContentView(contentView);
        // pick the animation from the anchor's horizontal position
        arrowPosition = 5;

        this.callback = cb;
    }


    /**
     * Roll back to datetime now
     */
    public void resetToNow() {
        // Moves both pickers to the current time, then shows the placeholder and clears
        // selectedDate, so OK after Clear passes null. setTextValue(false) comes last, so the
        // placeholder remains even if moving the pickers reports changes.
        Calendar now = new GregorianCalendar();
        datePicker.init(now.get(Calendar.YEAR), now.get(Calendar.MONTH),
                now.get(Calendar.DAY_OF_MONTH), dateChangedListener);
        // HOUR_OF_DAY runs from 0 to 23, so this path never sets hour 24.
        timePicker.setCurrentHour(now.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(now.get(Calendar.MINUTE));
        timePicker.setCurrentSecond(now.get(Calendar.SECOND));

        setTextValue(false);
    }

    /**
     * Animation when open drop down
     */
    public void applyAnimation(int screenWidth, int requestedX, boolean onTop) {
        // Shifts the anchor's center left by half the arrow width before comparing it with the
        // screen quarters.
        requestedX -= arrowUp.getMeasuredWidth() / 2;
        // show on default position
        switch (arrowPosition) {
            case 1: // left
                popupWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Left
                        : R.style.Animations_PopDownMenu_Left);
                break;

            case 3: // center
                popupWindow
                        .setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Center
                                : R.style.Animations_PopDownMenu_Center);
                break;

            case 2: // right
                popupWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Right
                        : R.style.Animations_PopDownMenu_Right);
                break;

            case 4: // reflect
                popupWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Reflect
                        : R.style.Animations_PopDownMenu_Reflect);
                break;

            case 5: // from the anchor's horizontal position
                // The left quarter animates from the left, the middle half from the center and the
                // right quarter from the right. Example: width 1080, center 540 and arrow width 40
                // give 520, which lies between 270 and 810, so the center style is used.
                if (requestedX <= screenWidth / 4) {
                    popupWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Left
                            : R.style.Animations_PopDownMenu_Left);
                } else if (requestedX > screenWidth / 4
                        && requestedX < screenWidth / 4 * 3) {
                    popupWindow
                            .setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Center
                                    : R.style.Animations_PopDownMenu_Center);
                } else {
                    popupWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Right
                            : R.style.Animations_PopDownMenu_Right);
                }
                break;
            // Unknown positions keep whatever animation style the window already has.
            default:
                break;
        }

    }

    /**
     * Call when date time value is changed
     *
     * @param wasChanged true to show the picked value, false to show the placeholder and clear the selection
     */
    public void setTextValue(boolean wasChanged) {
        // Reads the pickers rather than any listener arguments, so every caller gets the value
        // from the current picker state.
        if (wasChanged) {
            // This local shadows the dateTimeValue TextView field, which is reached below as
            // this.dateTimeValue. The constructor takes the year minus 1900 and a zero-based
            // month, and starts at 00:00:00.
            Date dateTimeValue = new Date(datePicker.getYear() - 1900, datePicker.getMonth(), datePicker.getDayOfMonth());
            if (formPrompt != null && formPrompt.mTreeElement.dataType == 5) {
                // Hour 24 is the allowed-midnight value; it becomes 00:00:00 on day 2, one day
                // after the base day used for every other time.
                if (timePicker.getCurrentHour() == 24) {
                    dateTimeValue.setYear(1970 - DateUtils.YEARSHIFT);
                    dateTimeValue.setMonth(0);
                    dateTimeValue.setDate(2);
                    dateTimeValue.setHours(0);
                    dateTimeValue.setMinutes(0);
                    dateTimeValue.setSeconds(0);
                } else {
                    // Every other time goes on the base day: day 1 of month 0 of year 1970 minus
                    // DateUtils.YEARSHIFT.
                    dateTimeValue.setYear(1970 - DateUtils.YEARSHIFT);
                    dateTimeValue.setMonth(0);
                    dateTimeValue.setDate(1);
                    dateTimeValue.setHours(timePicker.getCurrentHour());
                    dateTimeValue.setMinutes(timePicker.getCurrentMinute());
                    dateTimeValue.setSeconds(timePicker.getCurrentSecond());
                }
            } else {
                // All other cases keep the picked day and add the picked time; a date-only popup
                // still takes the hours from its hidden time picker.
                dateTimeValue.setHours(timePicker.getCurrentHour());
                dateTimeValue.setMinutes(timePicker.getCurrentMinute());
                dateTimeValue.setSeconds(timePicker.getCurrentSecond());
            }

            // Default format; it stays for a date-only popup without a prompt and for a type 4
            // prompt without a display format.
            String dateFormat = "MM/dd/yyyy";
            // Without a prompt, the format follows which pickers are visible and the time picker's
            // 24-hour flag.
            if (formPrompt == null && timePicker.getVisibility() != View.GONE) {
                if (datePicker.getVisibility() == View.GONE) {
                    dateFormat = timePicker.mIs24HourView ? DateUtils.TIME_FORMAT_24H : DateUtils.TIME_FORMAT_12H;
                } else {
                    dateFormat = timePicker.mIs24HourView ? DateUtils.DATE_TIME_FORMAT_24H : DateUtils.DATE_TIME_FORMAT_12H;
                }
            }

            // Without a prompt there is no rounding and the format follows the visible pickers.
            if(formPrompt != null) {
                // Rounding uses the element's interval and rounding mode, so the shown and stored
                // value can differ from the pickers.
                dateTimeValue = AppUtils.roundDate(formPrompt.mTreeElement.getMinuteInterval(), formPrompt.mTreeElement.getRounding(), dateTimeValue);

                // A non-empty display format from the prompt takes priority over the type-based
                // formats and keeps its seconds.
                String displayFormat = formPrompt.getDisplayFormat();
                if (displayFormat != null && !displayFormat.equals("")) {
                    dateFormat = displayFormat;
                } else {
                    switch (formPrompt.mTreeElement.dataType) {
                        case 4: // date
                            break;
                        case 6: // date and time
                            dateFormat = timePicker.mIs24HourView ? DateUtils.DATE_TIME_FORMAT_24H : DateUtils.DATE_TIME_FORMAT_12H;
                            break;
                        case 5: // time
                            dateFormat = timePicker.mIs24HourView ? DateUtils.TIME_FORMAT_24H : DateUtils.TIME_FORMAT_12H;
                            break;
                        default:
                            dateFormat = displayFormat;
                            break;
                    }

                    // Removing ":ss" cuts the seconds field from the pattern, so HH:mm:ss becomes
                    // HH:mm.
                    if (!formPrompt.mTreeElement.isShowSeconds()) {
                        dateFormat = dateFormat.replace(":ss", "");
                        android.device.StringHelpers.logDebug("setTextValue dateFormat:", dateFormat, "PopupControler");
                    }
                }
            }

            // The midnight text applies only to 24-hour time-only prompts whose rounded value
            // DateUtils.isMidnight accepts, using the short text when seconds are hidden.
            // Everything else is formatted with dateFormat.
            String strDate = formPrompt != null && formPrompt.mTreeElement.dataType == 5 && timePicker.mIs24HourView && DateUtils.isMidnight(dateTimeValue) ? (!formPrompt.mTreeElement.isShowSeconds()) ? DateUtils.MIDNIGHT_SHORT_TEXT : DateUtils.MIDNIGHT_TEXT : DateUtils.formatDate(dateTimeValue, dateFormat);
            this.dateTimeValue.setText(strDate);
            // Stores the rounded value, so OK passes exactly what is shown rather than the raw
            // picker time.
            selectedDate = dateTimeValue;
        } else {
            // No Date is built here; the placeholder shows, and OK will pass null.
            dateTimeValue.setText(placeholderText);
            selectedDate = null;
        }
    }


    /**
     * Show at specified location and use the configuration from params
     *
     * @param anchor      The view on which to pin the popup window.
     * @param dateTime    time selected
     * @param screnHeight The parent's height.
     * @param currValue If true, keep the current text instead of applying dateTime
     */
    public void showAt(final View anchor, Date dateTime, int screnHeight, boolean currValue) {
        // Positions the window beside the anchor and shows it. Any exception, including
        // configurePopup's when no content is set, is only logged, and the popup then stays
        // hidden.
        final WindowManager windowManager = this.windowManager;
        try {
            // True keeps the text and selectedDate as they are; false loads dateTime into the
            // pickers, with null meaning now.
            if (currValue) {
                dateTimeValue.setText(dateTimeValue.getText());
            } else {
                setDate(dateTime);
            }

            configurePopup();

            int[] location = new int[2];

            // Anchor bounds in screen coordinates, matching the x and y later given to
            // showAtLocation.
            anchor.getLocationOnScreen(location);

            Rect anchorRect = new Rect(location[0], location[1], location[0]
                    + anchor.getWidth(), location[1] + anchor.getHeight());

            contentView2.measure(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            // Height is measured on every call; width only on the first call, through popupWidth.
            int rootHeight = contentView2.getMeasuredHeight();

            // make sure onMeasure has beened called before we query this.
            if (this.popupWidth == 0) {
                popupWidth = contentView2.getMeasuredWidth();
            }

            int screenWidth = windowManager.getDefaultDisplay().getWidth();
            int screenHeight = windowManager.getDefaultDisplay().getHeight();

            Log.i("PopupController","show displayHeight:"+screnHeight);
            // A zero or negative height from the caller falls back to the display height.
            if (screnHeight <= 0) {
                screnHeight = screenHeight;
            }
            // determine horizontal position
            int xPos;

            // Example: on a screen 1080 wide, an anchor with left 900 and width 100 and a popup
            // 400 wide give 900 + 400 > 1080, so xPos = 900 - 300 = 600, lining up the right
            // edges. A negative result is clamped to 0.
            if ((anchorRect.left + popupWidth) > screenWidth) {
                // anchor too close to the right edge of the screen, align
                // popup on right edge of anchor
                xPos = anchorRect.left - (popupWidth - anchor.getWidth());
                if (xPos < 0) {
                    xPos = 0;
                }
            } else {
                // align popup window by center of anchor
                if (anchor.getWidth() > popupWidth) {
                    // The popup is centered only when the anchor is wider than it; otherwise the
                    // left edges line up.
                    xPos = (anchorRect.centerX() - popupWidth / 2);
                } else {
                    // align popup window by left of anchor
                    xPos = anchorRect.left;
                }
            }

            boolean onTop;

            // determine vertical position.
            int dyBottom = (screnHeight - anchorRect.bottom);

            // Opens above when there is more room above the anchor than below it.
            onTop = (anchorRect.top > dyBottom);

            // Default position: just below the anchor.
            int yPos = anchorRect.bottom;
            // When the chosen side is still too short for the popup, it is centered in the given
            // height instead. Example: height 1920 with anchor top 1500 and bottom 1600 gives
            // dyBottom 320 and onTop; a popup 800 tall fits above, so yPos is 700.
            if (onTop) {
                // popup is above the anchor
                if (rootHeight > anchorRect.top) {
                    // show center in vertical
                    yPos = (screnHeight - rootHeight) / 2;
                    Log.i("PopupController", "show center in vertical: " + yPos);
                } else {
                    // enough room above the anchor
                    yPos = anchorRect.top - rootHeight;
                }
            } else {
                // popup is below anchor
                if (rootHeight > dyBottom) {
                    // show center in vertical
                    yPos = (screnHeight - rootHeight) / 2;
                    Log.i("PopupController", "show center in vertical: " + yPos);
                }
            }
            Log.i("PopupController", "show onTop:" + onTop + ", screenHeight:" + screnHeight + ", anchorRect.bottom:" + anchorRect.bottom + ", dyBottom:" + dyBottom + ", anchorRect.top:" + anchorRect.top + ", anchorRect.bottom:" + anchorRect.bottom + ", yPos:" + yPos);

            // pick the animation for the popup
            applyAnimation(screenWidth, anchorRect.centerX(), onTop);

            popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("PopupControler", e.toString());
        }
    }

    /**
     * Loads a date into both pickers and shows it, with null meaning now. Midnight goes to hour
     * 24, as in the prompt constructor, and errors are only logged.
     */
    public void setDate(Date date) {
        try {
            if (date == null) {
                date = new Date();
            }
            datePicker.init(date.getYear() + 1900, date.getMonth(), date.getDate(), dateChangedListener);
            if (DateUtils.isMidnight(date)) {
                timePicker.setCurrentHour(24);
                timePicker.setCurrentMinute(0);
                timePicker.setCurrentSecond(0);
            } else {
                timePicker.setCurrentHour(date.getHours());
                timePicker.setCurrentMinute(date.getMinutes());
                timePicker.setCurrentSecond(date.getSeconds());
            }
            setTextValue(true);
        } catch (Exception e) {
            Log.i("PopupControler", e.toString());
        }
    }

    @Override
    public void onDismiss() {
        // Forwards to dismissListener when one is set; with none, it does nothing.
        if(dismissListener != null) {
            dismissListener.onDismiss();
        }
    }

    /** Told when the popup closes. */
    public interface OnDismissListener {
        void onDismiss();
    }

    /** A new day shows the picked value. */
    static final class DateChangeListener implements DatePicker.OnDateChangedListener {
        final DateTimePopup popup;
        final GregorianCalendar calendar;

        DateChangeListener(DateTimePopup popup, GregorianCalendar calendar) {
            this.popup = popup;
            this.calendar = calendar;
        }

        @Override
        public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            calendar.set(year, monthOfYear, dayOfMonth);
            // The shown value is rebuilt from both pickers, not from these arguments alone.
            popup.setTextValue(true);
        }
    }

    /** A new time shows the picked value. */
    static final class TimeChangeListener implements TimePickerAdvanced.OnTimeChangedListener {
        final DateTimePopup popup;

        TimeChangeListener(DateTimePopup popup) {
            this.popup = popup;
        }

        @Override
        public void onTimeChanged(TimePickerAdvanced view, int hourOfDay, int minute) {
            // The arguments go unused: setTextValue reads hour, minute and second from the picker
            // itself.
            popup.setTextValue(true);
        }
    }

    /** Now (or Today) moves the pickers to the current time and shows it. */
    static final class NowClickListener implements View.OnClickListener {
        final DateTimePopup popup;

        NowClickListener(DateTimePopup popup) {
            this.popup = popup;
        }

        @Override
        public void onClick(View v) {
            // Goes through setDate, so midnight maps to hour 24 and the value is rounded and
            // shown.
            popup.setDate(new Date());
        }
    }

    /** Clear shows the placeholder; OK then hands on no value. */
    static final class ClearClickListener implements View.OnClickListener {
        final DateTimePopup popup;

        ClearClickListener(DateTimePopup popup) {
            this.popup = popup;
        }

        @Override
        public void onClick(View v) {
            // Although resetToNow moves the pickers to now, it ends with the placeholder and a
            // null selection.
            popup.resetToNow();
        }
    }

    /** OK hands the shown value (null after Clear) to the caller and closes the popup. */
    static final class OkClickListener implements View.OnClickListener {
        final DateTimePopup popup;

        OkClickListener(DateTimePopup popup) {
            this.popup = popup;
        }

        @Override
        public void onClick(View v) {
            if (popup.callback != null) {
                // The pickers are passed along with the value.
                popup.callback.setData(popup.selectedDate, popup.datePicker, popup.timePicker);
            }
            popup.dismissPopup();
        }
    }
}
