/*
 * Shows one date, time or date-time answer of a form, chiefly as a table cell, in a text field
 * with a now button and a picker popup. setPrompt fills the field through setAnswer, which formats
 * the stored value and, through setDateTimeTo, builds date and time pickers that hold it.
 * getAnswer later reads those pickers back, or parses the typed text in keyboard-only mode, and
 * wraps the result as date, time or date-time data. Focus or a tap on the field marks a popup as
 * pending, and showPopup opens the DateTimePopup, whose PopupValueSetter writes the picked value,
 * pickers and text back and notifies the change listener. The popupShowing, popupPending and
 * configChanged flags are shared by these listeners and by the layout and configuration callbacks,
 * so that a configuration change closes an open popup on the next layout.
 */
package org.raltalor.collect.android.widgets;

import com.renvorio.doforms.android.listeners.DateValueSetter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.popup.DateTimePopup;
import com.renvorio.doforms.android.utilities.AppConstants;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.StringUtils;
import com.renvorio.doforms.android.utilities.TextUtils2;
import com.renvorio.doforms.android.views.DateTimeTextWatcher;
import com.renvorio.doforms.android.views.TimePickerAdvanced;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.elrovex.core.model.data.DateData;
import org.elrovex.core.model.data.DateTimeData;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.data.TimeData;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.utils.DateUtils;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.views.QuestionView;

/**
 * The data type code of the prompt's tree element (4, 5 or 6) picks the formats, the sample widths
 * and the answer classes throughout.
 */
public final class TableDateTimeWidget extends LinearLayout implements
        Resettable, AnswerWidget, FormWidget, MinimumWidthProvider, HintSettable, ShadedWidget {

    /**
     * Receives onEditTextChanged after a popup pick, a now tap or a focus loss, and onFocusChanged
     * when the field gains focus.
     */
    public final QuestionView.OnQuestionViewChangeListener changeListener;

    /**
     * These pickers hold the answer for getAnswer. Both are null when there is no answer, and in
     * picker mode getAnswer returns null unless both are set.
     */
    public DatePicker datePicker;
    public TimePickerAdvanced timePicker;

    public final FormEntryPrompt formPrompt;
    /**
     * Shows the formatted answer. In keyboard-only mode it is also the typed input that getAnswer
     * parses.
     */
    public final EditText dateTimeText;
    /**
     * A field with a hidden cursor that takes focus away from dateTimeText after a now tap or a
     * configuration change.
     */
    public final EditText dummyFocus;
    public final QuestionView questionView;
    public final Button nowButton;

    /**
     * Created in the constructors only in non-release builds. In release builds it stays null
     * until initPopupController runs from showPopup or showPopupWithKeyboard.
     */
    public DateTimePopup popupController;
    /**
     * True from opening the popup until PopupDismissListener clears it. While it is true, refresh
     * leaves popupPending alone and showPopupWithKeyboard may reopen the popup.
     */
    public boolean popupShowing = false;
    /**
     * Set by onConfigurationChanged and consumed by onLayout, which then closes an open popup.
     */
    public boolean configChanged = false;
    public boolean pickersCreated = false;
    /**
     * The view the popup was opened from. onLayout and PopupDismissListener enable it again.
     */
    public View popupAnchor;
    /**
     * The last chosen date, handed to the popup as its starting value. It is null when there is no
     * answer.
     */
    public Date answerDate = null;

    /**
     * Every popup this widget creates gets this one setter, so each pick lands in this widget.
     */
    public final DateValueSetter popupListener = new PopupValueSetter(this);


    /**
     * Builds the form-page variant: the field has no background, and its height and padding are
     * matched to the now button.
     */
    public TableDateTimeWidget(Context context, FormEntryPrompt prompt, QuestionView questionView, QuestionView.OnQuestionViewChangeListener changeListener, int ver) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.date_time_widget_form_view, this,
                true);
        nowButton = layout.findViewById(R.id.mNowButton);
        dateTimeText = layout.findViewById(R.id.mDateTime);
        dummyFocus = layout.findViewById(R.id.dummy_focus2);
        dateTimeText.setTextAppearance(TableDateTimeWidget.this.getContext(), R.style.TabletStringWidgetText);
        // Keyboard-only prompts accept typed text. Otherwise TYPE_NULL keeps the soft keyboard
        // away, so the field serves only to open the popup.
        if (prompt.mTreeElement.isKeyboardOnly()) {
            dateTimeText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else {
            dateTimeText.setInputType(InputType.TYPE_NULL);
        }
        dateTimeText.setBackgroundDrawable(null);
        StringWidget.setMinHeightAdjusted(TableDateTimeWidget.this.getContext(), dateTimeText);
        StringWidget.matchHeightPadding(dateTimeText, nowButton);
        StringWidget.setShadingPadding(TableDateTimeWidget.this.getContext(), dateTimeText);
        if (prompt.isShadedButton(this.getContext())) {
            nowButton.setBackgroundDrawable(prompt.getShadedButtonDrawable(this.getContext()));
            nowButton.setTextColor(prompt.getShadedButtonTextColor(this.getContext()));
        }

        // setPrompt runs before formPrompt, changeListener and the popup are assigned, so
        // everything it reaches must use the passed prompt. This is also why setAnswer checks
        // popupController for null.
        this.setPrompt(prompt);
        this.questionView = questionView;
        questionView.setFormEntryPrompt(prompt);
        this.changeListener = changeListener;
        formPrompt = prompt;
        // Non-release builds create the popup now; release builds defer it to initPopupController.
        if (!AppConstants.isRelease) {
            popupController = new DateTimePopup(this.getContext(), popupListener, prompt);
        }
        // Must come after formPrompt and, in non-release builds, popupController are set, because
        // setupInputMask reads both.
        this.setupInputMask();
    }


    /**
     * Builds the table-cell variant from the grid layout: the cell has a border, the field has no
     * margins, and the now button is inset inside the row.
     */
    public TableDateTimeWidget(Context context, FormEntryPrompt prompt, QuestionView questionView, QuestionView.OnQuestionViewChangeListener changeListener) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.date_time_widget_grid, this,
                true);
        nowButton = layout.findViewById(R.id.mNowButton);
        dateTimeText = layout.findViewById(R.id.mDateTime);
        dummyFocus = layout.findViewById(R.id.dummy_focus2);

        if (prompt.mTreeElement.isKeyboardOnly()) {
            dateTimeText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        } else {
            dateTimeText.setInputType(InputType.TYPE_NULL);
        }
        dateTimeText.setBackgroundDrawable(this.getContext().getResources().getDrawable(R.drawable.tablet_table_edit_text_cell_border));
        dateTimeText.setTextAppearance(TableDateTimeWidget.this.getContext(), R.style.TabletStringWidgetText);
        float bodyTextSize = dateTimeText.getTextSize();
        // The prompt's table text size is a relative increase. With a 20px body size and a factor
        // of 0.25, the field gets 20 + 5 = 25px.
        float offset = prompt.getTableTextSize() * dateTimeText.getTextSize();
        dateTimeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (bodyTextSize + offset));
        RelativeLayout.LayoutParams innerEditParams = (RelativeLayout.LayoutParams) dateTimeText.getLayoutParams();
        innerEditParams.leftMargin = 0;
        innerEditParams.topMargin = 0;
        innerEditParams.bottomMargin = 0;
        innerEditParams.rightMargin = 0;
        StringWidget.setTablePadding(getContext(), dateTimeText);
        Resources r = getContext().getResources();
        float scale = context.getResources().getDimension(R.dimen.table_image_button_margin);
        // spacer is twice the button margin, and the button's usable height is the row minimum
        // less one spacer at the top and one at the bottom. A 3px margin and a 48px row give a
        // spacer of 6 and a height of 36.
        float spacer = scale * 2;
        float minWidgetHeight = r.getDimension(R.dimen.table_row_min_height);
        int widgetHeight = (int) (minWidgetHeight - spacer * 2);

        RelativeLayout.LayoutParams m = (RelativeLayout.LayoutParams) nowButton.getLayoutParams();
        m.topMargin = (int) spacer;
        m.bottomMargin = (int) spacer;
        m.rightMargin = (int) spacer;
        StringWidget.centerVertically(widgetHeight, nowButton);
        if (prompt.isShadedButton(this.getContext())) {
            nowButton.setBackgroundDrawable(prompt.getShadedButtonDrawable(this.getContext()));
            nowButton.setTextColor(prompt.getShadedButtonTextColor(this.getContext()));
        }

        this.setPrompt(prompt);
        this.questionView = questionView;
        questionView.setFormEntryPrompt(prompt);
        this.changeListener = changeListener;
        formPrompt = prompt;
        if (!AppConstants.isRelease) {
            popupController = new DateTimePopup(this.getContext(), popupListener, prompt);
        }
        this.setupInputMask();
    }

    /**
     * Sets the read-only text color on every text view in the hierarchy.
     *
     * @param context the context
     * @param vg      the root view of the hierarchy
     */
    public static void applyReadOnlyColor(Context context, ViewGroup vg) {
        // Walks the tree depth first. A ViewGroup is descended into, and any other TextView, which
        // includes buttons and edit texts, gets the read-only colour; other views are left as they
        // are.
        int childcount = vg.getChildCount();
        for (int i = 0; i < childcount; i++) {
            View child = vg.getChildAt(i);

            // look recursively
            if (child instanceof ViewGroup) {
                applyReadOnlyColor(context, (ViewGroup) child);
            } else if (child instanceof TextView) {
                ((TextView) child).setTextColor(context.getResources().getColor(R.color.readonly_text_color));
            }
        }
    }

    /**
     * Updates the input fields to reflect the given date and time.
     *
     * @param data the date data to represent
     */
    private void setDateTimeTo(IAnswerData data) {
    	// Rebuilds both pickers on each call instead of reusing old ones, so they always reflect
    	// the latest answer. A StringData answer, such as the today marker, is treated as the
    	// current moment.
    	if( AppConstants.isOffline ) Log.i(this.getClass().getSimpleName(), "setDateTimeTo "+data);
        if (data != null) {
            Date d;
            if (data instanceof StringData) {
                d = new Date();
            } else {
                // Answers that are not strings must hold a Date value, or this cast throws.
                d = (Date) data.getValue();
            }
            if( AppConstants.isOffline) Log.i(this.getClass().getSimpleName(), "setDateTimeTo d.getYear() "+d.getYear());

	        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        // The date picker is inflated with no parent, so it is never added to this widget and
	        // only holds values.
	        datePicker = (DatePicker) inflater.inflate(R.layout.date_picker_with_startyear, null, true);
            timePicker = new TimePickerAdvanced(getContext(), null);
            
            // Date.getYear counts from 1900 while the picker takes the full year, so 124 becomes
            // 2024. Months are zero-based in both.
            datePicker.init(d.getYear() + 1900, d.getMonth(), d.getDate(), null);
            // A midnight value is put on the picker as hour 24 rather than 0. This matches
            // getAnswer, which turns hour 24 back into midnight of the next day for time answers.
            if (DateUtils.isMidnight(d)) {
                timePicker.setCurrentHour(24);
                timePicker.setCurrentMinute(0);
                timePicker.setCurrentSecond(0);
            } else {
                timePicker.setCurrentHour(d.getHours());
                timePicker.setCurrentMinute(d.getMinutes());
                timePicker.setCurrentSecond(d.getSeconds());
            }
            answerDate = d;
        } else {
        	// With no answer, the text and the pickers are cleared, which makes getAnswer return
        	// null in picker mode.
        	dateTimeText.setText("");
            answerDate = null;
            datePicker = null;
            timePicker = null;
        }
    }

    @Override
    public void reset() {
        Log.d(TableDateTimeWidget.class.getSimpleName(), "apply IRepeatableSummaryTable");

        // Turns the widget into a display-only cell: the field stops taking focus and taps, and
        // the now button disappears.
        dateTimeText.setFocusable(false);
        dateTimeText.setClickable(false);
        dateTimeText.setOnClickListener(null);


        nowButton.setVisibility(View.GONE);
        setFocusable(false);
        setClickable(false);
        setLongClickable(false);
    }

    @Override
    public void clearAnswer() {
        // Also forgets any open-popup and configuration flags, and asks an existing popup to reset
        // to now.
        popupShowing = false;
        configChanged = false;
    	dateTimeText.setText("");
        answerDate = null;
        datePicker = null;
        timePicker = null;
        if(popupController !=null){
            popupController.resetToNow();
        }
    }

    @Override
    public void refresh() {
    	com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logDebugAppended(new StringBuilder("performAction isShowPopup:"), popupShowing, this.getClass().getSimpleName());
    	// Decides whether the next showPopup may open. A popup that is already showing, a missing
    	// prompt or a read-only prompt leaves popupPending unchanged. A field that forbids edits
    	// and already has a value gets false, and any other editable case gets true.
    	if (!popupShowing) {
    		if (formPrompt != null) {
    			if (!formPrompt.isReadOnly()) {
    				if (!formPrompt.mTreeElement.isAllowEdit() && ((formPrompt.getAnswerValue() != null) && (formPrompt.getAnswerValue().getValue() != null))) {
    					popupPending = false;
    				}else{
    	        		popupPending = true;           			
    				}
    			}
    		}
    	}
    }
    
    @Override
    public void cleanUp() {
    	Log.i(this.getClass().getSimpleName(), "cleanUp");
        if(popupController!=null) popupController.dismissPopup();
    }

    @Override
    public void setHint(String hintString) {
        if (nowButton != null) {
            nowButton.setVisibility(View.GONE);
        }
    }
    
    /**
     * Set the answer to the widget.
     *
     * @param p the form entry prompt to set the answer from
     */
    @Override
    public void setAnswer(FormEntryPrompt p) {
        // Writes the display text first, then rebuilds the pickers from the same value. The whole
        // body is guarded, so a failure part-way leaves whatever text was already set and skips
        // the picker rebuild.
        try {
          Log.d(TableDateTimeWidget.class.getSimpleName(), "setAnswer: "+p.getDataName());
          final TreeElement treeElement = p.mTreeElement;

      	  int dataType = treeElement.dataType;
      	  IAnswerData answerData = p.getAnswerValue();
      	  if (answerData != null) {
      		  if( p.getAnswerValue() instanceof StringData ) {
      			  Log.d(TableDateTimeWidget.class.getSimpleName(), "setAnswer: StringData = " + p.getAnswerText());
      			  // The literal today answer is shown as the current date in the prompt's format;
      			  // other string answers are shown as stored.
      			  if(p.getAnswerText() != null && p.getAnswerText().equals("today")){
                        Date d = new Date();
                        String formatStr = "";
                        // if there's a format string on the prompt, use that.
                        if ((p.getDisplayFormat() != null) && (!p.getDisplayFormat().equals(""))) {
                            formatStr = p.getDisplayFormat();
                        } else {
                            // 4 = date, 6 = date and time, 5 = time
                            if (dataType == 4) {
                                formatStr = DateUtils.getDateFormat(this.getContext(), p);
                            } else if (dataType == 6) {
                                formatStr = DateUtils.getDateTimeFormat(this.getContext(), p);
                            } else if (dataType == 5) {
                                formatStr = DateUtils.getTimeFormat(this.getContext(), p);
                            }
                            // Dropping ':ss' removes the seconds field, so a pattern like
                            // 'hh:mm:ss a' becomes 'hh:mm a'. A pattern without ':ss' is left
                            // unchanged.
                            if (!treeElement.isShowSeconds()) {
                                formatStr = formatStr.replace(":ss", "");
                                Log.i(this.getClass().getSimpleName(), "setTextValue formatStr:" + formatStr);
                            }
                        }
                        dateTimeText.setText(DateUtils.formatDate(d, formatStr));
                    }else {
                        dateTimeText.setText(p.getAnswerText());
                    }
                  } else {
                      // Answers that are not strings hold a Date. The display format, when set,
                      // wins over the type's default and skips the midnight and AM/PM handling
                      // below.
                      Date d = (Date) p.getAnswerValue().getValue();
                        if ((p.getDisplayFormat() != null) && (!p.getDisplayFormat().equals(""))) {
                            dateTimeText.setText(DateUtils.formatDate(d, p.getDisplayFormat()));
                        } else {

                            String formatStr = "";
                            if (dataType == 4) {
                                formatStr = DateUtils.getDateFormat(this.getContext(), p);
                            } else if (dataType == 6) {
                                formatStr = DateUtils.getDateTimeFormat(this.getContext(), p);
                            } else if (dataType == 5) {
                                formatStr = DateUtils.getTimeFormat(this.getContext(), p);
                            }
                            if(!treeElement.isShowSeconds()) {
                                formatStr = formatStr.replace(":ss", "");
                            }
                            String formatedValue = "";
                            // A time answer at midnight shows the midnight text instead of a
                            // formatted clock, in its short form when seconds are hidden.
                            // formatedValue then stays empty, and that is what the log line shows.
                            if(dataType == 5 && DateUtils.isMidnight(d)){
                                if(!treeElement.isShowSeconds()) {
                                    dateTimeText.setText(DateUtils.MIDNIGHT_SHORT_TEXT);
                                    Log.d(TableDateTimeWidget.class.getSimpleName(), "setAnswer: " + DateUtils.MIDNIGHT_SHORT_TEXT);
                                }else {
                                    dateTimeText.setText(DateUtils.MIDNIGHT_TEXT);
                                    Log.d(TableDateTimeWidget.class.getSimpleName(), "setAnswer: " + DateUtils.MIDNIGHT_TEXT);
                                }
                            }else{
                                formatedValue = AppUtils.convertAmPm(DateUtils.formatDate(d, formatStr));
                                dateTimeText.setText(formatedValue);
                            }
                            Log.i(this.getClass().getSimpleName(), "setAnswer formatStr:" + formatStr + " formatedValue: " + formatedValue);
                        }
                  }
                  
                  // The pickers are rebuilt from the stored value even when a display format was
                  // used for the text.
                  setDateTimeTo(p.getAnswerValue());
                  // A non-editable field is disabled and loses its now button once a value exists;
                  // with no answer, this branch is not reached.
                  if (!treeElement.isAllowEdit()) {
                      dateTimeText.setEnabled(false);
                      nowButton.setVisibility(View.GONE);
                  }
              } else {
                  // An empty answer resets the text, the date and the pickers. popupController may
                  // still be null here, because setPrompt runs from the constructor before the
                  // popup is created.
                  Log.d(TableDateTimeWidget.class.getSimpleName(), "setAnswer: Set Empty");
                  dateTimeText.setText("");
                      answerDate = null;
                      datePicker = null;
                      timePicker = null;
                      if(popupController != null){
                          popupController.resetToNow();
                      }
              }
        } catch (Exception e) {
            e.printStackTrace(); // Log the error
        }
    }

    /**
     * Formats a freshly picked date for display. Unlike setAnswer, it uses fixed patterns from
     * DateUtils rather than the prompt-specific getters, starting from MM/dd/yyyy, and every
     * branch returns its text through AppUtils.convertAmPm.
     */
    public final String formatDateTime(FormEntryPrompt p, Date date) {
    	String dateFormat="MM/dd/yyyy";
        String formattedDate = "";
        // if there's a format string on the prompt, use that
        if ((p.getDisplayFormat() != null) && (!p.getDisplayFormat().equals(""))) {
            dateFormat = p.getDisplayFormat();
            formattedDate = DateUtils.formatDate(date, p.getDisplayFormat());
        } else {
            TreeElement element = p.mTreeElement;
            // 4 = date, 5 = time, 6 = date and time
            switch (formPrompt.mTreeElement.dataType) {
            case 4: {
            	// A calculated date field is formatted as a full date and time, 24-hour or 12-hour
            	// by the military flag. A plain date keeps MM/dd/yyyy.
            	if(element.bCalculate) {
                    if(element.isMilitaryTime())
                        dateFormat = DateUtils.DATE_TIME_FORMAT_24H;
                    else
                        dateFormat = DateUtils.DATE_TIME_FORMAT_12H;
                }
            	if(!element.isShowSeconds()) {
	                dateFormat = dateFormat.replace(":ss", "");
                    android.device.StringHelpers.logDebug("formatDateTime dateFormat:", dateFormat, this.getClass().getSimpleName());
                }
                formattedDate = TextUtils2.formatDate(date, new SimpleDateFormat(dateFormat));
                break;
            }
            case 5: {
                if(element.isMilitaryTime())
                    dateFormat = DateUtils.TIME_FORMAT_24H;
                else
                    dateFormat = DateUtils.TIME_FORMAT_12H;

                if(!element.isShowSeconds()) {
                    dateFormat = dateFormat.replace(":ss", "");
                    android.device.StringHelpers.logDebug("formatDateTime dateFormat:", dateFormat, this.getClass().getSimpleName());
                }

                formattedDate = TextUtils2.formatDate(date, new SimpleDateFormat(dateFormat));
                // Midnight is replaced by the midnight text only in 24-hour mode; a 12-hour time
                // keeps its formatted value.
                if(element.isMilitaryTime() && DateUtils.isMidnight(date)){
                    if(!element.isShowSeconds()){
                        formattedDate = DateUtils.MIDNIGHT_SHORT_TEXT;
                    }else formattedDate = DateUtils.MIDNIGHT_TEXT;
                }
                break;
            }
            case 6:
                if(element.isMilitaryTime())
                    dateFormat=DateUtils.DATE_TIME_FORMAT_24H;
                else
                    dateFormat=DateUtils.DATE_TIME_FORMAT_12H;
                if(!element.isShowSeconds()) {
                    dateFormat = dateFormat.replace(":ss", "");
                    android.device.StringHelpers.logDebug("formatDateTime dateFormat:", dateFormat, this.getClass().getSimpleName());
                }
                formattedDate = TextUtils2.formatDate(date, new SimpleDateFormat(dateFormat));
                break;
            }
        }

        Log.d(this.getClass().getSimpleName(), "formatDateTime: dateTime: " + String.valueOf(date) + " dateFormat: "+ dateFormat + " ret = " + AppUtils.convertAmPm(formattedDate));
        return AppUtils.convertAmPm(formattedDate);
    }

    @Override
    public void setPrompt(FormEntryPrompt p) {
    	// Lets long values wrap onto several lines instead of scrolling sideways.
    	dateTimeText.setHorizontallyScrolling(false);
    	dateTimeText.setSingleLine(false);
    	
    	if(AppConstants.isOffline) com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logDebugAppended(new StringBuilder("is prompt null here? "), p == null, this.getClass().getSimpleName());

        // Fills the text and the pickers before the read-only step below, which styles the pickers
        // only if setAnswer created them.
        setAnswer(p);

        // the dummy focus target never brings up the keyboard or a cursor
        dummyFocus.setInputType(InputType.TYPE_NULL);
        dummyFocus.setCursorVisible(false);

        // A read-only prompt disables the field, the widget and both pickers, and recolours them.
        // An editable prompt instead gets the prompt's answer colour, derived from the field's
        // current colours.
        if (p.isReadOnly()) {
            dateTimeText.setFocusable(false);
            dateTimeText.setClickable(false);
            dateTimeText.setTextColor(getContext().getResources().getColor(R.color.readonly_text_color));
            nowButton.setVisibility(View.GONE);
            if(datePicker != null ) {
                datePicker.setFocusable(false);
                datePicker.setClickable(false);
                datePicker.setLongClickable(false);
                applyReadOnlyColor(this.getContext(), datePicker);
            }
            if(timePicker != null ) {
                timePicker.setFocusable(false);
                timePicker.setClickable(false);
                timePicker.setLongClickable(false);
                applyReadOnlyColor(this.getContext(), timePicker);
            }
            setFocusable(false);
            setClickable(false);
            setLongClickable(false);
        } else {
        	ColorStateList curStringColorList = dateTimeText.getTextColors();
        	dateTimeText.setTextColor(p.getAnswerTextColor(this.getContext(), curStringColorList ));
        }
        
        TreeElement appearanceAttr = p.mTreeElement;
        
        // only hide it if the user has specified not to show it
        if (!appearanceAttr.isShowNowBtn()) {
            // Visibility is only ever set to GONE here, so a hide made by setAnswer or by the
            // read-only branch is never undone.
            nowButton.setVisibility(View.GONE);
        }
        
        // ---- spec out Justification
        
        nowButton.setOnClickListener(new NowClickListener(this));
        
        // Justification code 0 means left, 1 centred and 2 right. Any other code, or no
        // justification at all, keeps the layout's gravity.
        if (appearanceAttr.hasJustification()) {
        	if (appearanceAttr.getAnswerJustification() == 0) {
        		dateTimeText.setGravity(Gravity.LEFT);
        	} else if (appearanceAttr.getAnswerJustification() == 1) {
        		dateTimeText.setGravity(Gravity.CENTER_HORIZONTAL);
        	} else if (appearanceAttr.getAnswerJustification() == 2) {
                dateTimeText.setGravity(Gravity.RIGHT);
            }
        }

        // Date-only prompts relabel the now button with the today string.
        if (appearanceAttr.dataType == 4) {
        	nowButton.setText(getContext().getResources().getString(R.string.widget_date_today));
        }
              
        // The gray caption puts the prompt's long text in the field as a hint, which is seen only
        // while the field is empty.
        if (appearanceAttr.isGrayCaption()) {
        	dateTimeText.setHint(p.getLongText());
            dateTimeText.setHintTextColor(Color.GRAY);
        }
        
        // With images on, the button shows the time image for time, the date-time image for
        // date-time, and a calendar otherwise.
        if (p.isUseImage()) {
            if (appearanceAttr.dataType == 5) {
                StringUtils.setButtonImage(this.getContext(), nowButton, R.drawable.time);
            } else if (appearanceAttr.dataType == 6) {
                StringUtils.setButtonImage(this.getContext(), nowButton, R.drawable.date_time);
            } else {
                StringUtils.setButtonImage(this.getContext(), nowButton, R.drawable.calendar);
            }
        }
        
    }


    /**
     * Returns the pattern used both for the keyboard mask and for parsing in getAnswer, so typed
     * text follows the same layout that is parsed. An unknown type gives an empty pattern.
     */
    public final String getFormatString(FormEntryPrompt p) {
        String formatStr = "";
        if ((p.getDisplayFormat() != null) && (!p.getDisplayFormat().equals(""))) {
            formatStr = p.getDisplayFormat();
        } else {
            // 4 = date, 6 = date and time, 5 = time
            if (formPrompt.mTreeElement.dataType == 4) {
                formatStr = DateUtils.getDateFormat(this.getContext(), p);
            } else if (formPrompt.mTreeElement.dataType == 6) {
                formatStr = DateUtils.getDateTimeFormat(this.getContext(), p);
            } else if (formPrompt.mTreeElement.dataType == 5) {
                formatStr = DateUtils.getTimeFormat(this.getContext(), p);
            }
        }
        return formatStr;
    }
    /**
     * Attempts to parse text input into a date representation.
     * 
     * @return The date created from user input
     */
    @Override
    public IAnswerData getAnswer() {
        Date d = null;
		// Keyboard-only mode parses the typed text with getFormatString's pattern and also stores
		// the result in answerDate. On a failed parse, the earlier answerDate is kept and d stays
		// null.
		if( formPrompt.mTreeElement.isKeyboardOnly() ) {
			try {
				Date date = new SimpleDateFormat(getFormatString(formPrompt)).parse(dateTimeText.getText().toString());
				answerDate = date;
				d = answerDate;
			} catch(Exception e) {
				// text that does not match the format gives no answer
			}
		} else {
			// Picker mode needs both pickers; without them, the answer is null.
			if (datePicker != null && timePicker != null) {
				// The Date constructor counts years from 1900, so picker year 2024 becomes 124.
				d = new Date(datePicker.getYear() - 1900, datePicker.getMonth(),	datePicker.getDayOfMonth());
		        timePicker.clearFocus();
		        // Time answers are pinned to 1 January 1970 (year 70 counted from 1900), keeping
		        // only the clock. Hour 24 moves to 0:00 on 2 January.
		        if(formPrompt.mTreeElement.dataType == 5){
                    if(timePicker.getCurrentHour() == 24){
                        // 24:00 is stored as midnight of the following day
                        d.setYear(70);
                        d.setMonth(0);
                        d.setDate(2);
                        d.setHours(0);
                        d.setMinutes(0);
                        d.setSeconds(0);
                    }else {
                        d.setYear(70);
                        d.setMonth(0);
                        d.setDate(1);
                        d.setHours(timePicker.getCurrentHour());
                        d.setMinutes(timePicker.getCurrentMinute());
                        d.setSeconds(timePicker.getCurrentSecond());
                    }
		        } else if(formPrompt.mTreeElement.dataType == 4){
                    d.setHours(0);
                    d.setMinutes(0);
                    d.setSeconds(0);
		        }else {
                    d.setHours(timePicker.getCurrentHour());
                    d.setMinutes(timePicker.getCurrentMinute());
                    d.setSeconds(timePicker.getCurrentSecond());
                }

                // Rounding to the element's minute interval is applied to every picker answer,
                // including date-only ones.
                d = AppUtils.roundDate(formPrompt.mTreeElement.getMinuteInterval(), formPrompt.mTreeElement.getRounding(), d);
			}
		}

        IAnswerData data = null;
        if (d != null) {
            // Wraps the date by type; any other type code gives null.
            switch (formPrompt.mTreeElement.dataType) {
                case 6:
                    data = new DateTimeData(d);
                    break;
                case 4:
                    data = new DateData(d);
                    break;
                case 5:
                    data = new TimeData(d);
                    break;
            }
        }
        return data;
    }
    
    @Override
    public void setFocus(Context context) {
        // show the keyboard only for keyboard entry, otherwise hide it
    	if( formPrompt.mTreeElement.isKeyboardOnly() ) {
	        InputMethodManager inputManager = (InputMethodManager) context
	                .getSystemService(Context.INPUT_METHOD_SERVICE);
	        inputManager.showSoftInput(dateTimeText, 0);
    	}else {
            InputMethodManager inputManager = (InputMethodManager) context
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(this.getWindowToken(), 0);
        }
    }

    @Override
    public boolean onCheckIsTextEditor() {
        return false;
    }
    
    /*
     * Get the answer that should be copied to the clipboard
     */
    public String getCopyAnswer() { 
    	// Copies the displayed text, so the clipboard gets the formatted value rather than the
    	// stored Date.
    	return dateTimeText.getText().toString();
    }

    public String getTimeZone() {
        return null;
    }
    
    @Override
    public void setReadOnly(boolean readOnly) {
    }

    @Override
    public int getMinimumWidth(){
        // Sizes the widget for the widest expected value: the sample text in the field's font, a
        // shading border on each side, the visible now button plus its right margin, and the
        // field's horizontal padding. For example, 120.4px of text, a 2px border, a 48px button
        // with a 4px margin and 8px of padding on each side give round(124.4) + 52 + 16 = 192.
        Paint textPaint = new Paint();
        textPaint.setTextSize(dateTimeText.getTextSize());
        textPaint.setTypeface(dateTimeText.getTypeface());
        float textWidth =0;
        switch (formPrompt.mTreeElement.dataType) {
            case 4:
                textWidth = textPaint.measureText("99/99/9999");
                break;
            case 5:
                if(formPrompt.mTreeElement.isMilitaryTime()) {
                    textWidth = textPaint.measureText("99:99:99");
                }else textWidth = textPaint.measureText("99:99:99 AM");
                break;
            case 6:
                if(formPrompt.mTreeElement.isMilitaryTime()) {
                    textWidth = textPaint.measureText("99/99/9999 99:99:99");
                }else {
                    textWidth = textPaint.measureText("99/99/9999 99:99:99 AM");
                }
                break;
            default:
                // Any other type is measured as a 24-hour time.
                textWidth = textPaint.measureText("99:99:99");
                break;
        }
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) dateTimeText.getLayoutParams();

        RelativeLayout.LayoutParams paramsButton = (RelativeLayout.LayoutParams) nowButton.getLayoutParams();
        int buttonWidth =0;
        if(nowButton.getVisibility() != View.GONE) {
            // A zero spec measures the button without constraint, so a width is available before
            // it has been laid out.
            nowButton.measure(0, 0);       //must call measure!
            buttonWidth = nowButton.getMeasuredWidth() + paramsButton.rightMargin; //get width
        }
        float dim = getResources().getDimension(R.dimen.shading_border_width);
        int viewWidth = Math.round(textWidth + (dim * 2)) + buttonWidth + dateTimeText.getPaddingLeft() + dateTimeText.getPaddingRight();
        return viewWidth;
    }
    
    @Override
    public QuestionView getQuesionView() {
    	return questionView;
    }

    public final void setupInputMask(){
        // Only keyboard-only fields get the mask watcher, but every field gets the focus and click
        // listeners that open the popup.
        if(formPrompt.mTreeElement.isKeyboardOnly()){
            String formatStr = getFormatString(formPrompt);
            // The watcher's constructor sets the hint and the accepted characters, finds the
            // date and time parts in the format and renders the starting text.
            DateTimeTextWatcher dateTimeMaskWatcher = new DateTimeTextWatcher(dateTimeText, formatStr);
            dateTimeText.addTextChangedListener(dateTimeMaskWatcher);
        }
        dateTimeText.setOnFocusChangeListener(new TextFocusListener(this));
        dateTimeText.setOnClickListener(new TextClickListener(this));
        // In non-release builds the popup already exists. Its window dismissal is routed to the
        // controller, and the controller is given this widget's dismiss listener; release builds
        // do the same later in initPopupController.
        if(!AppConstants.isRelease){
            popupController.popupWindow.setOnDismissListener(popupController);
            popupController.dismissListener = new PopupDismissListener(this);
        }
    }

    /**
     * Creates the popup once, on first need; later calls keep the existing one.
     */
    public final void initPopupController(){
        Log.i(this.getClass().getSimpleName(), "initPopupController popupControler:" + popupController);
        if (popupController == null) {
            DateTimePopup popup = new DateTimePopup(this.getContext(), popupListener, formPrompt);
            popupController = popup;
            popup.popupWindow.setOnDismissListener(popup);
            popup.dismissListener = new PopupDismissListener(this);
        }
    }
    
    public final void showPopupWithKeyboard(int delay, boolean bKeyBoardShowed) {
        Log.i(this.getClass().getSimpleName(), "showPopup 2 isShowPopup:" + popupShowing + ", bKeyBoardShowed:" + bKeyBoardShowed);
        // Acts only while a popup is already marked as showing, reopening it at the field after
        // the given delay. Unless the keyboard is showing, the current popup is dismissed first.
        if (popupShowing) {
            if (!bKeyBoardShowed) {
                if (popupController != null) {
                    popupController.dismissPopup();
                }
            }
            popupPending = false;
            popupAnchor = dateTimeText;
            popupShowing = true;
            configChanged = false;
            if(AppConstants.isRelease){
                initPopupController();
            }
            popupController.showAt(dateTimeText, answerDate, delay, true);
            popupController.arrowPosition = 5;
        }
    }
    

    public final void setCurrentDateTime(){
        // Fills the answer from fresh pickers: a new DatePicker starts at today's date, and the
        // hours and minutes come from the new time picker. Seconds are kept only when they are
        // shown; otherwise they are zeroed on both the picker and the date.
        pickersCreated = true;
        datePicker =new DatePicker(getContext());
        timePicker = new TimePickerAdvanced(getContext(), null);
        answerDate= new Date(datePicker.getYear()- 1900,datePicker.getMonth(),datePicker.getDayOfMonth());
        answerDate.setMinutes(timePicker.getCurrentMinute());
        answerDate.setHours(timePicker.getCurrentHour());
        if(formPrompt.mTreeElement.isShowSeconds()){
            answerDate.setSeconds(timePicker.getCurrentSecond());
        }else {
            timePicker.setCurrentSecond(0);
            answerDate.setSeconds(0);
        }
        // Rounding uses the same interval and mode as getAnswer before the value is displayed.
        answerDate = AppUtils.roundDate(formPrompt.mTreeElement.getMinuteInterval(), formPrompt.mTreeElement.getRounding(), answerDate);
        dateTimeText.setText(formatDateTime(formPrompt,answerDate));
        // If the dummy field takes focus, the text field loses it, and TextFocusListener's
        // focus-loss branch reports an edit as well.
        dummyFocus.requestFocus();
        changeListener.onEditTextChanged(questionView);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    	if( AppConstants.isOffline) com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logDebugAppended(new StringBuilder("onLayout TableDateTimeWidget isShowPopup: "), popupShowing, this.getClass().getSimpleName());
        // After a configuration change, the first layout with a popup open closes it, clears the
        // flag and parks focus on the dummy field. popupShowing itself is not cleared here.
        if ((popupAnchor != null) && (popupShowing) && (configChanged)) {
            if (popupController != null) {
                popupController.dismissPopup();
            }
        	configChanged = false;
    		dummyFocus.requestFocus();
    		popupAnchor.setEnabled(true);
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    	Log.i(this.getClass().getSimpleName(), "onConfigurationChanged TableDateTimeWidget");
        // Only records the change; the popup is closed on the following layout pass.
        configChanged = true;
    }
    
    
    public final void showPopup() {
    	com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logDebugAppended(new StringBuilder("showPopup 1 isShowPopup:"), popupShowing, this.getClass().getSimpleName());
    	// Opens only when popupPending is set, and consumes it, so one focus or tap opens at most
    	// one popup, starting at answerDate.
    	if (popupPending) {
	    	popupPending = false;
	    	popupAnchor = dateTimeText;
	    	popupShowing = true;
	    	configChanged = false;
            if(AppConstants.isRelease){
                initPopupController();
            }
	    	popupController.showAt(dateTimeText, answerDate, 0, false);
	    	popupController.arrowPosition = 5;
    	}
    }


    
    /**
     * Gate for showPopup. It is set by the focus and click listeners and by refresh, and cleared
     * by each opening.
     */
    public boolean popupPending = false;

    @Override
    public void setShadedTextColor(ColorStateList cl_TextColor) {
        dateTimeText.setTextColor(cl_TextColor);
    }


    /** The popup's picked value becomes the answer shown in the field. */
    public static final class PopupValueSetter implements DateValueSetter {
        final TableDateTimeWidget widget;

        public PopupValueSetter(TableDateTimeWidget widget) {
            this.widget = widget;
        }

        @Override
        public void setData(Date date, DatePicker datePicker, TimePickerAdvanced timePicker) {
            // A null date, as from a clear, empties the text and drops both pickers, so getAnswer
            // returns null. Otherwise the popup's own pickers become the widget's, and the text is
            // formatted with formatDateTime.
            widget.answerDate = date;
            // getAnswer reads the answer back from the pickers (none after Clear)
            widget.datePicker = date == null ? null : datePicker;
            widget.timePicker = date == null ? null : timePicker;
            widget.dateTimeText.setText(date == null ? "" : widget.formatDateTime(widget.formPrompt, date));
            if (widget.changeListener != null) {
                widget.changeListener.onEditTextChanged(widget.questionView);
            }
        }
    }

    /** The now button sets the current date and time. */
    public static final class NowClickListener implements View.OnClickListener {
        final TableDateTimeWidget widget;

        public NowClickListener(TableDateTimeWidget widget) {
            this.widget = widget;
        }

        @Override
        public void onClick(View v) {
            widget.setCurrentDateTime();
        }
    }

    /** Focus on the field opens the picker popup; leaving it reports the edit. */
    public static final class TextFocusListener implements View.OnFocusChangeListener {
        final TableDateTimeWidget widget;

        public TextFocusListener(TableDateTimeWidget widget) {
            this.widget = widget;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // popupPending is forced true before showPopup, so every focus gain opens the popup; a
            // focus loss only reports the edit.
            if (hasFocus) {
                widget.popupPending = true;
                widget.showPopup();
                if (widget.changeListener != null) {
                    widget.changeListener.onFocusChanged(widget.questionView, true);
                }
            } else if (widget.changeListener != null) {
                widget.changeListener.onEditTextChanged(widget.questionView);
            }
        }
    }

    /** A tap on the field shows the picker popup again. */
    public static final class TextClickListener implements View.OnClickListener {
        final TableDateTimeWidget widget;

        public TextClickListener(TableDateTimeWidget widget) {
            this.widget = widget;
        }

        @Override
        public void onClick(View v) {
            // Setting popupPending first makes a tap open the popup even when the field already
            // has focus and no focus change fires.
            widget.popupPending = true;
            widget.showPopup();
        }
    }

    /** The popup closed: the field can be used again. */
    public static final class PopupDismissListener implements DateTimePopup.OnDismissListener {
        final TableDateTimeWidget widget;

        public PopupDismissListener(TableDateTimeWidget widget) {
            this.widget = widget;
        }

        @Override
        public void onDismiss() {
            // Clearing popupShowing stops onLayout and showPopupWithKeyboard from treating the
            // popup as open.
            widget.popupShowing = false;
            if (widget.popupAnchor != null) {
                widget.popupAnchor.setEnabled(true);
            }
        }
    }
}
