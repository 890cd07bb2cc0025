/*
 * Lets the user edit location tracking settings (interval, GPS accuracy, speed unit, a weekly
 * schedule, and whether tracking follows that schedule or a user variable's value) and saves them
 * to the default shared preferences. onCreate loads the stored values into fields and builds the
 * pickers, spinners and footer buttons. The footer OK handler checks the schedule, writes every
 * setting through one editor commit, then broadcasts the intents it queued so the tracking service
 * can react. The schedule view reports per-day problems through onError and onDataChange, which
 * keep scheduleErrors in step and block saving while any flag is set. The static helpers read the
 * same preference keys, so other code can decide whether to track and can arm the next scheduled
 * alarm.
 */
package com.renvorio.doforms.android.activities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.services.TrackingService;
import com.renvorio.doforms.android.popup.DateTimePopup;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.doforms.android.utilities.StringUtils;
import com.renvorio.doforms.android.utilities.TextUtils2;
import com.renvorio.doforms.android.views.NumberPicker;
import com.renvorio.doforms.android.views.NumberPicker.OnChangedListener;
import com.renvorio.doforms.android.views.TimePickerAdvanced;
import com.renvorio.doforms.android.views.doFormsFooter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.stream.IntStream;

import com.renvorio.doforms.android.listeners.DateValueSetter;

import org.elrovex.core.model.utils.DateUtils;
import org.raltalor.collect.android.views.TrackingScheduleView;
import org.raltalor.collect.android.views.TrackingScheduleView.OnErrorListener;
import org.raltalor.collect.android.views.TrackingScheduleView.Schedule;

/**
 * Acts as the schedule view's error listener so invalid day rows can be marked. The public fields
 * hold the values being edited until OK writes them to preferences.
 */
public class TrackingSettings extends DoFormsBaseActivity implements OnErrorListener
{
    private static final String LOGTAG = "TrackingSettings";

    /**
     * Built once in onCreate with the schedule error text. onError shows it, and the footer
     * cancels it before finishing.
     */
    public Toast toast;
    /**
     * Value (not label) of the chosen interval, taken from the tracking_service_interval_values
     * array. It defaults to "0" when nothing is stored and is updated by the interval spinner.
     */
    public String trackingValue;
    public String scheduleString;
    /**
     * One flag per weekday row, indexed by the row view's id minus one. Any true entry stops OK
     * from saving.
     */
    public boolean[] scheduleErrors;
    /**
     * Label of the selected interval, returned to the caller in the "tracking" result extra. It
     * stays null until the interval spinner reports a selection.
     */
    public String trackingLabel;
    public String trackOn;
    public String trackOnVariable;
    public String trackOnVariableValue;
    /**
     * Accuracy chosen on the picker, kept in the 100 to 500 range the picker enforces. It defaults
     * to 150.
     */
    public int accuracy;
    /**
     * Position in the speed_unit array. The stored int is therefore the spinner position itself.
     */
    public int speedUnit;
    /**
     * Persisted in a preference file named after this class, not in the default preferences. A
     * long press on the interval spinner toggles it.
     */
    public boolean testMode = false;

    public static final int NO_VALUE = 0;

    public static boolean isTrackOnSchedule(Context context)
    {
        // A missing key counts as schedule mode, because the default passed to getString is
        // "trackOnSchedule".
        boolean value = "trackOnSchedule".equals(PreferenceManager.getDefaultSharedPreferences(context).getString("mobileSettingsTrackOn", "trackOnSchedule"));
        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoValueLast("isTrackOnSchedule ret: ", LOGTAG, value);
        return value;
    }

    // tracking always runs on schedule mode, otherwise only while the user variable holds the stored value
    public static boolean isTrackOnScheduleOrUserValue(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        String trackBasedOn = prefs.getString("mobileSettingsTrackOn", "trackOnSchedule");
        String trackOnVariable1 = prefs.getString("mobileSettingsVariable", "");
        String trackOnVariableValue1 = prefs.getString("mobileSettingsVariableValue", "");

        // Starts true, so schedule mode, and any stored mode other than "trackOnValue", counts as
        // allowed to track.
        boolean value = true;

        if ("trackOnValue".equals(trackBasedOn))
        {
            CustomLayoutUtils customLayoutUtils = CustomLayoutUtils.INSTANCE;
            String uValue = customLayoutUtils.getUserVariableValue(context, trackOnVariable1);

            Log.i(LOGTAG, TextUtils2.buildString("isTrackOnScheduleOrUserValue uValue:[", uValue, "], trackOnVariableValue:[", trackOnVariableValue1, "], trackOnVariable[").append(customLayoutUtils.getUserVariable(context, trackOnVariable1).DataName).append("]:").append(trackOnVariable1).toString());
            // Exact, case-sensitive string match against the stored value. A null uValue never
            // equals it, so tracking is reported as off.
            value = trackOnVariableValue1.equals(uValue);
        }
        Log.i(LOGTAG, "isTrackOnScheduleOrUserValue ret:" + value + ", trackBasedOn:" + trackBasedOn);
        return value;
    }

    /**
     * Finds the next scheduled start with Schedule.getNearestSchedules and arms one wake-up alarm
     * that starts TrackingService at that wall-clock time. It returns that time in milliseconds,
     * or 0 when no schedule entry exists and no alarm is set.
     */
    public static long scheduleNextTracking(Context context, Schedule[] schedule)
    {
        long[] nextAlarms = Schedule.getNearestSchedules(schedule);
        // Entry 1 of the returned array is used as the alarm time, and a zero there means there is
        // nothing to schedule.
        if (nextAlarms[1] == 0L)
        {
            Log.d(LOGTAG, "You don't have any tracking schedule!");
            return 0L;
        }

        Intent intent = new Intent(context, TrackingService.class);
        // The extra only tags where the start came from.
        intent.putExtra("action_from","TrackingSettings - scheduleNextTracking");

        PendingIntent pendingIntent;
        // From Android O on, a background app may not simply start a service, so the alarm targets
        // a foreground-service start instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            // On S and later, flags holds FLAG_IMMUTABLE alone rather than combining it with
            // FLAG_UPDATE_CURRENT.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            {
                flags = PendingIntent.FLAG_IMMUTABLE;
            }
            android.device.StringHelpers.logDebugValueFirst(flags, "scheduleNextTracking getForegroundService flag:" , LOGTAG);
            pendingIntent = PendingIntent.getForegroundService(context, 0, intent, flags);
        }
        else
        {
            pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Log.d(LOGTAG, "scheduleNextTracking " + TrackingService.milisToString(nextAlarms[1]));
        // AlarmManager.set arms a single, one-shot, possibly inexact alarm. Using the same request
        // code 0 and the same service intent means a new call replaces an alarm armed earlier with
        // a matching PendingIntent.
        alarm.set(AlarmManager.RTC_WAKEUP, nextAlarms[1], pendingIntent);
        return nextAlarms[1];
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        AppUtils.instance.setActivityContentView(this, R.layout.tracking_settings);
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = mPrefs.edit();
        boolean needReValidate = false;
        // "0" is the fallback interval value when no preference has been saved.
        trackingValue = mPrefs.getString("tracking", "0");

        // a stored 120 is shown as 180
        if (trackingValue.equals("120"))
        {
            trackingValue = "180";
        }

        // Builds the default schedule, seven Schedule objects for days 1 through 7, joined with
        // ";". It is only used when "tracking_schedule" has never been saved.
        Schedule[] schedule = new Schedule[7];
        for (int i = 0; i < 7; i++)
        {
            schedule[i] = new Schedule();
            schedule[i].setDay(i + 1);
        }

        scheduleString = mPrefs.getString("tracking_schedule", StringUtils.merge(";", schedule));

        // older versions stored these values as strings
        try
        {
            // getInt throws ClassCastException when the key holds a String, which sends the code
            // to the parsing path below.
            accuracy = mPrefs.getInt("tracking_accuracy", 150);
        }
        catch (ClassCastException e)
        {
            Log.d(LOGTAG, e.getMessage());
            // The string form is trimmed before parsing, so a stored " 200 " yields 200. A
            // non-numeric string would throw NumberFormatException out of onCreate.
            accuracy = Integer.parseInt(mPrefs.getString("tracking_accuracy", "150").trim());
            needReValidate = true;
            // The String-typed key is removed so that OK can later store the value with putInt
            // under the same key.
            editor.remove("tracking_accuracy");
        }

        try
        {
            speedUnit = mPrefs.getInt("speed_unit", 1);
        }
        catch (ClassCastException e)
        {
            Log.d(LOGTAG, e.getMessage());
            speedUnit = Integer.parseInt(mPrefs.getString("speed_unit", "1").trim());
            editor.remove("speed_unit");
            needReValidate = true;
        }

        // The editor is committed only when a String-typed key was removed. Otherwise nothing has
        // been changed here.
        if (needReValidate)
        {
            editor.commit();
        }

        // Back or Cancel report RESULT_CANCELED. Only a successful save on OK replaces this with
        // RESULT_OK.
        setResult(RESULT_CANCELED);

        testMode = getSharedPreferences(TrackingSettings.class.getName(), MODE_PRIVATE).getBoolean("TestMode", false);

        // This must run after testMode is read, because the spinner's entries depend on it.
        initTrackingOptionSpinner();

        final NumberPicker accuracyPicker = findViewById(R.id.accuracy);
        // The picker moves in steps of 25 between 100 and 500, so 150 steps to 175 or 125.
        accuracyPicker.setStep(25);
        accuracyPicker.setRange(100, 500);
        accuracyPicker.setCurrent(accuracy);
        accuracyPicker.setOnChangeListener(new OnChangedListener()
        {
            @Override
            public void onChanged(NumberPicker picker, int oldVal, int newVal)
            {
                // This only updates the field. Nothing is written until OK.
                accuracy = newVal;
            }
        });

        Spinner speedUnitSpinner = findViewById(R.id.speed_unit);
        String[] speedUnits = getResources().getStringArray(R.array.speed_unit);
        speedUnitSpinner.setAdapter(new SpinnerAdapter(this, speedUnits));
        speedUnitSpinner.setOnItemSelectedListener(new OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
            {
                speedUnit = i;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {
            }
        });
        // The stored speedUnit is used directly as a position, so it must fall within the
        // speed_unit array.
        speedUnitSpinner.setSelection(speedUnit);

        scheduleErrors = new boolean[7];
        TrackingScheduleView schedules = findViewById(R.id.schedule);
        // The view is filled from the stored or default schedule string. Its problems come back
        // through onError and onDataChange.
        schedules.setupScheduleData(scheduleString);
        schedules.setOnErrorListener(this);


        // One listener serves both footer buttons. It saves only for the OK button (id next), and
        // both paths end by cancelling the toast and finishing.
        OnClickListener footerListener = new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                NumberPicker accuracyPicker = findViewById(R.id.accuracy);
                View input = accuracyPicker.valueInput;
                if (input.hasFocus())
                {
                    input.clearFocus();
                }

                int resId = v.getId();
                // Any other button, namely Cancel, skips saving and keeps the RESULT_CANCELED set
                // in onCreate.
                if (resId == R.id.next)
                {
                    boolean inValid = false;

                    for (boolean se : scheduleErrors)
                    {
                        if (se)
                        {
                            inValid = true;
                            break;
                        }
                    }

                    // an invalid schedule keeps the screen open
                    if (inValid)
                    {
                        return;
                    }

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TrackingSettings.this);
                    SharedPreferences.Editor editor = prefs.edit();

                    // Intents are collected here and only broadcast after the commit succeeds, so
                    // receivers read the new preference values.
                    List<Intent> intents = new ArrayList<Intent>();
                    editor.putInt("tracking_accuracy", accuracy)
                    .putInt("speed_unit", speedUnit);

                    // send the tracking event when the interval is changed
                    Intent eventIntent = new Intent("com.renvorio.doforms.android.services.trackingevent");
                    // The interval event is queued only when the interval differs from the stored
                    // one. Its boolean extra is true unless the new value is "0".
                    if (!prefs.getString("tracking", "0").equals(trackingValue))
                    {
                        android.device.StringHelpers.logDebugAppended(new StringBuilder("saveSettings trackingValue ").append(prefs.getString("tracking", "0")).append(" -> "), trackingValue, LOGTAG);
                        editor.putString("tracking", trackingValue);
                        eventIntent.putExtra("com.renvorio.doforms.android.services.trackingevent", !"0".equals(trackingValue));
                        eventIntent.putExtra("SC", true);
                        intents.add(eventIntent);
                    }
                    //get trackBasedOn
                    String trackBasedOn;
                    // The "track on a value" radio button alone decides the mode. When it is
                    // unchecked, schedule mode is saved.
                    boolean isTrackOnAValue = ((RadioButton)findViewById(R.id.track_on_a_value)).isChecked();
                    if (isTrackOnAValue)
                    {
                        trackBasedOn = "trackOnValue";
                    }
                    else
                    {
                        trackBasedOn = "trackOnSchedule";
                    }
                    //save trackBasedOn
                    editor.putString("mobileSettingsTrackOn", trackBasedOn);

                    //save variable and value
                    CustomLayoutUtils.UserVariables userVariables = (CustomLayoutUtils.UserVariables)((Spinner)findViewById(R.id.spn_user_variable_spinner)).getSelectedItem();
                    // getSelectedItem returns null when the spinner has no adapter, which happens
                    // when there are no user variables. In that case the previously stored
                    // variable id is kept.
                    if (userVariables != null)
                    {
                        editor.putString("mobileSettingsVariable", userVariables.ID);
                    }

                    EditText edtField = (EditText) findViewById(R.id.edt_user_variable_equal);
                    // The text is saved as typed or as picked, for example in MM/dd/yyyy form for
                    // a date variable.
                    editor.putString("mobileSettingsVariableValue", edtField.getText().toString());
                    Log.d(LOGTAG, new StringBuilder("saveSettings trackBasedOn:").append(trackBasedOn).append(", variable:").append(userVariables != null ? userVariables.Caption : "null").append(", value:").append(edtField.getText().toString()).toString());

                    TrackingScheduleView schedules = findViewById(R.id.schedule);
                    // This local shadows the field. It is compared with the field's value loaded
                    // in onCreate to detect edits.
                    String scheduleString = schedules.getSchedulesInString();

                    if (!TrackingSettings.this.scheduleString.equals(scheduleString))
                    {
                        TrackingSettings.this.scheduleString = scheduleString;
                        editor.putString("tracking_schedule", scheduleString);

                        // The PrefChanged broadcast is queued only in schedule mode.
                        if ("trackOnSchedule".equals(trackBasedOn))
                        {
                            intents.add(new Intent("com.renvorio.doforms.android.services.TrackingService.PrefChanged"));
                        }

                        Schedule[] schedule = schedules.getSchedules();

                        for (Schedule s : schedule)
                        {
                            // Each schedule also writes itself through updateToPrefs, outside this
                            // editor and its commit.
                            s.updateToPrefs(TrackingSettings.this);
                        }
                    }

                    // Broadcasts and RESULT_OK happen only if the commit reports success.
                    if (editor.commit())
                    {

                        // Intent does not override equals, so this checks whether this very
                        // eventIntent was already queued by the interval-change branch. If it was,
                        // the mode-based decision below is skipped.
                        if (!intents.contains(eventIntent))
                        {
                            if ("trackOnSchedule".equals(trackBasedOn))
                            {
                                long[] infos = Schedule.getNearestSchedules(schedules.getSchedules());
                                Log.d(LOGTAG, "saveSettings infos changed:" + infos[0] + " vs " + infos[2]);

                                // In schedule mode, the event is added only when the first value
                                // from getNearestSchedules is greater than the third.
                                if (infos[0] > infos[2])
                                {
                                    eventIntent.putExtra("com.renvorio.doforms.android.services.trackingevent", !"0".equals(trackingValue));
                                    eventIntent.putExtra("SC", true);
                                    intents.add(eventIntent);
                                }
                            }
                            else if (isTrackOnAValue && userVariables != null && userVariables.Value != null)
                            {
                                // This runs after the commit, so the static check reads the mode,
                                // variable id and value just saved.
                                if (isTrackOnScheduleOrUserValue(TrackingSettings.this))
                                {
                                    eventIntent.putExtra("com.renvorio.doforms.android.services.trackingevent", !"0".equals(trackingValue));
                                    eventIntent.putExtra("SC", true);
                                    intents.add(eventIntent);
                                }
                                else
                                {
                                    // stop tracking when the variable doesn't hold the stored value
                                    eventIntent.putExtra("com.renvorio.doforms.android.services.trackingevent", false);
                                    eventIntent.putExtra("SC", true);
                                    intents.add(eventIntent);
                                }
                            }
                        }

                        // Intents are broadcast in the order they were queued.
                        for (Intent i : intents)
                        {
                            sendBroadcast(i);
                        }

                        Intent result = new Intent();
                        result.putExtra("tracking", trackingLabel);
                        setResult(RESULT_OK, result);
                    }
                    // TestMode is saved whenever OK passes schedule validation, even if the commit
                    // above failed.
                    SharedPreferences mPrefs = getSharedPreferences(TrackingSettings.class.getName(), MODE_PRIVATE);
                    SharedPreferences.Editor e = mPrefs.edit();
                    e.putBoolean("TestMode", testMode).commit();
                }

                // Cancelling makes sure a schedule error toast does not stay on screen after the
                // activity closes.
                toast.cancel();
                finish();
            }
        };

        LayoutInflater inflater = LayoutInflater.from(this);
        // The footer layout is inflated and replaces whatever the footer container held, with
        // Cancel and OK labels applied to its back and next buttons.
        View footerView = inflater.inflate(R.layout.footer_button, null);

        Button btnCancel = footerView.findViewById(R.id.back);
        btnCancel.setText(R.string.cancel);
        btnCancel.setOnClickListener(footerListener);

        Button btnOk = footerView.findViewById(R.id.next);
        btnOk.setText(R.string.ok);
        btnOk.setOnClickListener(footerListener);

        doFormsFooter mLinearLayout = findViewById(R.id.bottom_footer);
        mLinearLayout.removeAllViews();
        mLinearLayout.addView(footerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mLinearLayout.setVisibility(View.VISIBLE);

        // Each popup is created only once and paired with a listener that writes its own date,
        // time or date-time format into focusedEditText.
        if (datePopup == null)
        {
            datePopup = new DateTimePopup(this, dateListener, 4);
        }

        if (timePopup == null)
        {
            timePopup = new DateTimePopup(this, timeListener, 5);
        }

        if (dateTimePopup == null)
        {
            dateTimePopup = new DateTimePopup(this, dateTimeListener, 6);
        }

        // This runs after the popups exist, because initEditText on a date, time or datetime
        // variable opens them.
        initTrackBasedOn();

        // The toast is built with the schedule error text, then shown and cancelled at once.
        // onError shows the same instance later.
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        AppUtils.instance.showToastWithView(this, toast, getString(R.string.tracking_schedule_error));
        toast.show();
        toast.cancel();
        View contentView = findViewById(R.id.main_container);
        LayoutParams params = contentView.getLayoutParams();
        params.width = LayoutParams.MATCH_PARENT;
    }

    public DateTimePopup datePopup;
    public DateTimePopup timePopup;
    public DateTimePopup dateTimePopup;
    /**
     * Writes the picked date as MM/dd/yyyy, the same pattern initEditText parses for dataType 4,
     * so reopening the popup starts at the stored date. A null date clears the field.
     */
    public final DateValueSetter dateListener = new DateValueSetter()
    {
        @Override
        public void setData(Date date, DatePicker datePicker, TimePickerAdvanced timePicker)
        {
            // Without a recorded target field, a pick is ignored.
            if (focusedEditText != null)
            {
                if (date != null)
                {
                    String dateStr = DateUtils.formatDate(date, "MM/dd/yyyy");
                    focusedEditText.setText(dateStr);
                }
                else
                {
                    focusedEditText.setText("");
                }
            }
        }
    };

    /**
     * Writes a 12-hour time with seconds and an AM/PM marker, matching the pattern parsed for
     * dataType 5, for example 02:30:00 PM.
     */
    public final DateValueSetter timeListener = new DateValueSetter()
    {
        @Override
        public void setData(Date date, DatePicker datePicker, TimePickerAdvanced timePicker)
        {
            if (focusedEditText != null)
            {
                if (date != null)
                {
                    String dateStr = DateUtils.formatDate(date, "hh:mm:ss aa");
                    focusedEditText.setText(dateStr);
                }
                else
                {
                    focusedEditText.setText("");
                }
            }
        }
    };

    /**
     * Combines the date and time patterns, matching what dataType 6 parses.
     */
    public final DateValueSetter dateTimeListener = new DateValueSetter()
    {
        @Override
        public void setData(Date date, DatePicker datePicker, TimePickerAdvanced timePicker)
        {
            if (focusedEditText != null)
            {
                if (date != null)
                {
                    String dateStr = DateUtils.formatDate(date, "MM/dd/yyyy hh:mm:ss aa");
                    focusedEditText.setText(dateStr);
                }
                else
                {
                    focusedEditText.setText("");
                }
            }
        }
    };

    /**
     * The field most recently focused or tapped. All three date listeners write into it.
     */
    public EditText focusedEditText = null;
    /**
     * Turns a field into a picker-only input. Focusing or tapping it hides the keyboard and opens
     * the popup for dataType 4, 5 or 6, starting at the field's parsed value or at the current
     * time.
     */
    public final void initEditText(final EditText item, final int dataType) {

        item.setMaxLines(1);
        // TYPE_NULL stops the keyboard from editing the field, so only the popups set its text.
        item.setInputType(InputType.TYPE_NULL);
        item.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View view, boolean hasFocus)
            {
                if (hasFocus)
                {
                    // The field is recorded before the popup opens so the listener knows where to
                    // write the result.
                    focusedEditText = (EditText)view;
                    InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                    // Empty or unparsable text leaves the popup starting at the current time.
                    Date currentDateTime = new Date();
                    String str = focusedEditText.getText().toString();
                    if (!StringUtils.isNullOrEmpty(str))
                    {
                        try
                        {
                            SimpleDateFormat simple;
                            // The parse pattern must match what the listeners write for each type.
                            // Any other dataType falls back to the date pattern.
                            if (dataType == 4)
                            {
                                simple = new SimpleDateFormat("MM/dd/yyyy");
                            }
                            else if (dataType == 5)
                            {
                                simple = new SimpleDateFormat("hh:mm:ss aa");
                            }
                            else if (dataType == 6)
                            {
                                simple = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa");
                            }
                            else
                            {
                                simple = new SimpleDateFormat("MM/dd/yyyy");
                            }

                            currentDateTime = simple.parse(str);
                        }
                        catch (Exception e1)
                        {
                            // unparsable text keeps the current date
                        }
                    }

                    // For a dataType other than 4, 5 or 6, no popup is shown.
                    if (dataType == 4)
                    {
                        datePopup.showAt(view, currentDateTime, 0, false);
                        datePopup.arrowPosition = 5;
                    }
                    else if (dataType == 5)
                    {
                        timePopup.showAt(view, currentDateTime, 0, false);
                        timePopup.arrowPosition = 5;
                    }
                    else if (dataType == 6)
                    {
                        dateTimePopup.showAt(view, currentDateTime, 0, false);
                        dateTimePopup.arrowPosition = 5;
                    }
                }
            }
        });

        // The click handler repeats the focus logic because tapping a field that already has focus
        // fires no focus change.
        item.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                focusedEditText = (EditText) view;
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                Date currentDateTime = new Date();
                String str = focusedEditText.getText().toString();
                if (!StringUtils.isNullOrEmpty(str))
                {
                    try
                    {
                        SimpleDateFormat simple;
                        if (dataType == 4)
                        {
                            simple = new SimpleDateFormat("MM/dd/yyyy");
                        }
                        else if (dataType == 5)
                        {
                            simple = new SimpleDateFormat("hh:mm:ss aa");
                        }
                        else if (dataType == 6)
                        {
                            simple = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa");
                        }
                        else
                        {
                            simple = new SimpleDateFormat("MM/dd/yyyy");
                        }

                        currentDateTime = simple.parse(str);
                    }
                    catch (Exception e1)
                    {
                        // unparsable text keeps the current date
                    }
                }

                if (dataType == 4)
                {
                    datePopup.showAt(view, currentDateTime, 0, false);
                    datePopup.arrowPosition = 5;
                }
                else if (dataType == 5)
                {
                    timePopup.showAt(view, currentDateTime, 0, false);
                    timePopup.arrowPosition = 5;
                }
                else if (dataType == 6)
                {
                    dateTimePopup.showAt(view, currentDateTime, 0, false);
                    dateTimePopup.arrowPosition = 5;
                }
            }
        });
    }

    /** Fills the tracking interval spinner; the second interval is only offered in test mode. */
    public final void initTrackingOptionSpinner()
    {
        Resources res = getResources();
        String[] labels = res.getStringArray(R.array.tracking_service_interval_names);
        String[] values = res.getStringArray(R.array.tracking_service_interval_values);

        // Outside test mode, entry 1 is dropped from both arrays, so labels [a,b,c,d,e] become
        // [a,c,d,e]. The arrays need at least two entries.
        if (!testMode)
        {
            String[] newLabels = new String[labels.length - 1];
            newLabels[0] = labels[0];
            System.arraycopy(labels, 2, newLabels, 1, labels.length - 2);
            String[] newValues = new String[values.length - 1];
            newValues[0] = values[0];
            System.arraycopy(values, 2, newValues, 1, values.length - 2);
            values = newValues;
            labels = newLabels;
        }

        // valueList stays parallel to labels, so a spinner position maps straight to its value.
        final List<String> valueList = Arrays.asList(values);

        Spinner spinner = (Spinner) findViewById(R.id.tracking_option);
        spinner.setAdapter(new SpinnerAdapter(this, labels));
        spinner.setOnItemSelectedListener(new OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View container, int position, long id)
            {
                // Both the value and the displayed label follow the selected position.
                trackingValue = valueList.get(position);
                trackingLabel = "" + parent.getItemAtPosition(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });
        spinner.setOnLongClickListener(new OnLongClickListener()
        {
            @Override
            public boolean onLongClick(final View view)
            {
                // XOR with true flips the flag.
                testMode ^= true;

                int index;
                if (!testMode)
                {
                    // the test-only interval is going away, move to the next one
                    index = valueList.indexOf(trackingValue);

                    if (index == 1)
                    {
                        // Moves to the entry after the test-only one. It becomes index 1 once the
                        // list is rebuilt without the test entry.
                        trackingValue = valueList.get(2);
                        Spinner spinner = (Spinner) view;
                        spinner.setSelection(2);
                        spinner.setOnItemSelectedListener(null);
                        spinner.setOnLongClickListener(null);
                    }
                }
                // After 300 ms the spinner is rebuilt with the new testMode, which re-attaches
                // both listeners and restores the selection from trackingValue.
                view.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        initTrackingOptionSpinner();
                    }
                }, 300);

                Toast.makeText(TrackingSettings.this, "Test Mode: " + testMode, Toast.LENGTH_SHORT).show();
                return true;
            }
        });

        // When trackingValue is not in the current list, for example the test-only value outside
        // test mode, no selection is set here.
        int index = valueList.indexOf(trackingValue);

        if (index != -1)
        {
            spinner.setSelection(index);
        }
    }

    /**
     * Marks a schedule row invalid with a red border, shows the error toast and sets that row's
     * flag. The row's view id must be 1 to 7 to index scheduleErrors.
     */
    @Override
    public final void onError(View view, String oldValue, String newValue)
    {
        view.setBackgroundResource(R.drawable.border_red_solid);
        toast.show();
        scheduleErrors[view.getId() - 1] = true;
    }

    /**
     * A valid change clears the border and that row's flag, which lets OK save again once every
     * row is clear.
     */
    @Override
    public final void onDataChange(View view, String oldValue, String newValue)
    {
        view.setBackgroundResource(0);
        scheduleErrors[view.getId() - 1] = false;
    }

    /**
     * Array adapter over plain strings that pads each row by 10 on every side and applies the
     * preference title style to both the closed and the drop-down views.
     */
    public class SpinnerAdapter extends ArrayAdapter<String>
    {
        public SpinnerAdapter(Context context, String[] objects)
        {
            super(context, R.layout.base_textview, objects);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent)
        {
            try
            {
                // If the row view is not a TextView, the cast fails and an unstyled row is
                // returned instead.
                TextView tv = (TextView) super.getDropDownView(position, convertView, parent);
                tv.setPadding(10, 10, 10, 10);
                tv.setTextAppearance(this.getContext(), R.style.preference_title_text_style);
                return tv;
            }
            catch (ClassCastException e)
            {
                return super.getDropDownView(position, convertView, parent);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            try
            {
                TextView tv = (TextView) super.getView(position, convertView, parent);
                tv.setPadding(10, 10, 10, 10);
                tv.setTextAppearance(this.getContext(), R.style.preference_title_text_style);
                return tv;
            }
            catch (ClassCastException e)
            {
                return super.getView(position, convertView, parent);
            }
        }

    }

    /**
     * Adapter for user variables that shows each variable's Caption instead of its toString text,
     * with the same padding and style as SpinnerAdapter.
     */
    public class UserVariableAdapter extends ArrayAdapter<CustomLayoutUtils.UserVariables>
    {
        public UserVariableAdapter(Context context, List<CustomLayoutUtils.UserVariables> objects)
        {
            super(context, R.layout.base_textview, objects);
        }

        /**
         * Shared by getView and getDropDownView, so the closed spinner and its list look the same.
         */
        public View createView(int position, View convertView, ViewGroup parent)
        {
            try
            {
                TextView tv = (TextView) super.getView(position, convertView, parent);
                tv.setPadding(10, 10, 10, 10);
                tv.setTextAppearance(this.getContext(), R.style.preference_title_text_style);

                CustomLayoutUtils.UserVariables uServer = this.getItem(position);
                // A null item keeps the base text from ArrayAdapter.
                if(uServer != null)
                {
                    tv.setText(uServer.Caption);
                }

                return tv;
            }
            catch (ClassCastException e)
            {
                return super.getView(position, convertView, parent);
            }
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent)
        {
            return createView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            return createView(position, convertView, parent);
        }
    }

    /**
     * Loads the saved mode, variable id and comparison value into the radio button, the value
     * field and the variable spinner.
     */
    private void initTrackBasedOn()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        trackOn = prefs.getString("mobileSettingsTrackOn", "trackOnSchedule");

        RadioButton rbTrackOnAValue = findViewById(R.id.track_on_a_value);
        rbTrackOnAValue.setChecked("trackOnValue".equals(trackOn));

        trackOnVariable = prefs.getString("mobileSettingsVariable", "");

        trackOnVariableValue = prefs.getString("mobileSettingsVariableValue", "");
        EditText edtField = (EditText) findViewById(R.id.edt_user_variable_equal);
        edtField.setText(trackOnVariableValue);

        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppended(new StringBuilder("initTrackBasedOn trackOn:").append(trackOn).append(", trackOnVariable:").append(trackOnVariable).append(", trackOnVariableValue:"), trackOnVariableValue, LOGTAG);
        Vector<CustomLayoutUtils.UserVariables> variablesList = CustomLayoutUtils.INSTANCE.getUserVariables(this);
        // The variable spinner gets an adapter only when at least one user variable exists.
        // Otherwise it stays empty and OK keeps the stored variable id.
        if (variablesList.size() > 0)
        {
            UserVariableAdapter arraAdap = new UserVariableAdapter(this, variablesList);
            Spinner spinner = (Spinner) findViewById(R.id.spn_user_variable_spinner);
            spinner.setAdapter(arraAdap);
            
            // Set the user-selected variables for tracking
            if (this.trackOnVariable != null) {
                UserVariableAdapter spAdapter = (UserVariableAdapter) spinner.getAdapter();
                if (spAdapter != null) {
                    // Selects the first position that the UserVariableIdMatcher built from the
                    // stored id accepts. With no match, the spinner keeps its default selection.
                    IntStream.range(0, spAdapter.getCount())
                            .filter(new UserVariableIdMatcher(this.trackOnVariable, spAdapter))
                            .findFirst()
                            .ifPresent(index -> spinner.setSelection(index));
                }
            }
            
            // Each selection reconfigures the value field for the chosen variable's type.
            spinner.setOnItemSelectedListener(new OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View container, int position, long id)
                {
                    CustomLayoutUtils.UserVariables uvServer = (CustomLayoutUtils.UserVariables) parent.getItemAtPosition(position);
                    initEditText(uvServer);

                    android.device.StringHelpers.logDebugAppended(new StringBuilder("initTrackBasedOnValue onItemSelected:").append(uvServer.Caption).append(", ID:"), uvServer.ID, LOGTAG);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parentView)
                {
                }
            });
        }

        Log.d(LOGTAG, "initTrackBasedOn variablesList:" + variablesList);
    }

    /**
     * Sets up the value field's input for the variable's Type, compared case-insensitively. Type
     * must not be null.
     */
    private void initEditText(CustomLayoutUtils.UserVariables uvServer)
    {
        android.device.StringHelpers.logDebugAppended(new StringBuilder("initEditText Type:"), uvServer.Type, LOGTAG);
        EditText edtField = (EditText) findViewById(R.id.edt_user_variable_equal);
        edtField.setTextAppearance(this, R.style.TabletStringWidgetText);
        edtField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        // Clearing the listeners first means that switching away from a date or time variable
        // stops the field from opening popups.
        edtField.setOnClickListener(null);
        edtField.setOnFocusChangeListener(null);
        if (uvServer.Type.equalsIgnoreCase("decimal"))
        {
            edtField.setMaxLines(1);
            // The two true arguments allow a sign and a decimal point besides digits.
            edtField.setKeyListener(new DigitsKeyListener(true, true));
        }
        else if (uvServer.Type.equalsIgnoreCase("integer"))
        {
            edtField.setMaxLines(1);
            edtField.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        else if (uvServer.Type.equalsIgnoreCase("date"))
        {
            // Date, time and datetime types delegate with 4, 5 and 6, which select the matching
            // parse pattern and popup in the overload above.
            initEditText(edtField, 4);
        }
        else if (uvServer.Type.equalsIgnoreCase("textNumLock"))
        {
            edtField.setMaxLines(1);
            // Only the ten digits are accepted.
            edtField.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
        }
        else if (uvServer.Type.equalsIgnoreCase("phoneNumber"))
        {
            // The current text is reformatted first. Input is then limited to numbers and to at
            // most 14 characters.
            String formattedNumber = StringUtils.formatPhoneNumber(0, edtField.getText().toString());
            edtField.setText(formattedNumber);

            edtField.setMaxLines(1);
            edtField.setInputType(InputType.TYPE_CLASS_NUMBER);
            InputFilter.LengthFilter filter = new InputFilter.LengthFilter(14);
            edtField.setFilters(new InputFilter[]{filter});
        }
        else if (uvServer.Type.equalsIgnoreCase("email"))
        {
            edtField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        }
        else if (uvServer.Type.equalsIgnoreCase("time"))
        {
            initEditText(edtField, 5);
        }
        else if (uvServer.Type.equalsIgnoreCase("datetime"))
        {
            initEditText(edtField, 6);
        }
        else
        {
            // Any other type gets plain text input with sentence capitalisation.
            edtField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        }
    }
}
