/*
 * A multi-line text field that shows and edits the answer to one form question. setPrompt reads
 * the prompt's tree element flags and configures key listeners, input filters, formatting
 * watchers, colours, gravity and encryption masking, then loads the displayed answer; getAnswer
 * turns the shown text back into a StringData. The focus listener reports entering the field to
 * the question-view listener, and reports leaving it when the typed answer differs from the stored
 * one. The text watchers reformat text as the user types; each one removes itself while it
 * rewrites the Editable, so its own edit does not trigger it again. The static helpers compute
 * padding and backgrounds for this view and for other text views.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputFilter.AllCaps;
import android.text.InputFilter.LengthFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.text.method.TextKeyListener;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.drawable.ShadingShape;
import com.renvorio.doforms.android.drawable.ShadingShape2;
import com.renvorio.doforms.android.utilities.AppConstants;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.FormEncryption;
import com.renvorio.doforms.android.utilities.StringUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Vector;

import org.elrovex.core.model.Constants;
import org.elrovex.core.model.SelectChoice;
import org.elrovex.core.model.data.BigDecimalData;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.LongData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.data.helper.Selection;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.views.QuestionView;

/**
 * State in the public fields is filled by setPrompt and the form constructor, and is read later by
 * getAnswer, setAnswer, the focus listener and the text watchers.
 */
public class StringWidget extends EditText implements FormWidget, ValueListener,
		AnswerWidget, ShadedWidget,Resettable {
	/**
	 * Stays empty unless the prompt uses a currency symbol; CurrencyTextWatcher puts it in front
	 * of the amount, and getAnswer and stripFormatting remove it again.
	 */
	public String currencySymbol = "";
	public FormEntryPrompt formEntryPrompt = null;
	/**
	 * Snapshot of the prompt's answer, taken each time setPrompt runs.
	 */
	public IAnswerData answerData;

	/**
	 * Set in setPrompt from isEncrypted; while true, setAnswer shows a mask and
	 * CurrencyTextWatcher leaves the text untouched.
	 */
	public boolean encrypted = false;
	/**
	 * Copy of the element's bCalculate flag from setPrompt; setAnswer uses it to choose between
	 * the formatted calculated value, HTML rendering and plain text.
	 */
	public boolean calculated = false;
	public static final int DEFAULT_VALUE = 0;

	/**
	 * Read by isEncrypted, so it must be set before setPrompt runs; the form constructor assigns
	 * it first for that reason.
	 */
	public String instancePath;

	public QuestionView qView;
	/**
	 * When null, setPrompt uses a plain 23sp text size instead of the tablet text style, and focus
	 * changes and value changes are not reported; cleanUp sets it to null.
	 */
	public QuestionView.OnQuestionViewChangeListener mQuestionViewChangeListener;

	public Context context;
	public PopupWindow popupWindow;

	/**
	 * Delegates to the two-argument constructor, which already stores the context and sets the
	 * border background; both steps are then repeated here.
	 */
	public StringWidget(Context context) {
		this(context, (AttributeSet) null);
		this.context = context;
		setBorderBackground(getContext(), this);
	}

	/**
	 * Passes the platform editTextStyle as the default style so the widget starts out styled like
	 * a standard EditText.
	 */
	public StringWidget(Context context, AttributeSet attrs) {
		super(context, attrs, android.R.attr.editTextStyle);
		this.context = context;
		setBorderBackground(getContext(), this);
	}

	public StringWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		setBorderBackground(getContext(), this);
	}

	/**
	 * The listener and the instance path are stored before setPrompt, because setPrompt picks the
	 * text style by whether the listener is null and calls isEncrypted, which reads instancePath.
	 * questionView must not be null, since it is given the prompt right away.
	 */
	public StringWidget(Context context, String instancePath,
			final FormEntryPrompt formEntryPrompt,
			final QuestionView.OnQuestionViewChangeListener listener,
			final QuestionView questionView) {
		this(context, (AttributeSet) null);
		mQuestionViewChangeListener = listener;
		this.instancePath = instancePath;
		setPrompt(formEntryPrompt);

		qView = questionView;
		qView.setFormEntryPrompt(formEntryPrompt);

		setOnFocusChangeListener(focusChangeListener);

		// Lets the listener attach its editor-action handling to this field.
		mQuestionViewChangeListener.setOnEditorActionListener(qView, this);

		// open soft keyboard
		setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (isFocusable()) {
					// Showing the keyboard is posted 100 ms later on the UI thread, so it runs
					// after the click has been handled; unfocusable (read-only) fields skip it.
					postDelayed(new Runnable() {
						@Override
						public void run() {
							InputMethodManager imm = (InputMethodManager) StringWidget.this
									.getContext().getSystemService(
											Context.INPUT_METHOD_SERVICE);
							imm.showSoftInput(StringWidget.this,
									InputMethodManager.SHOW_IMPLICIT);
						}
					}, 100);
				}
			}
		});

		// Replaces the border background set by the chained constructor with the focus-state
		// shading; setShadingPadding then resets the left and right padding to the shading width.
		StringWidget.setShadingBackground(getContext(), formEntryPrompt,
				this);
		StringWidget.setShadingPadding(getContext(), this);
	}

	/**
	 * Pads the view vertically so its text sits centred within the formview_edit_text_min_height
	 * dimension.
	 */
	public static void setMinHeight(Context context, TextView textView) {
		centerVertically(
				(int) context.getResources().getDimension(
						R.dimen.formview_edit_text_min_height), textView);
	}

	/**
	 * Same as setMinHeight, but the target height is reduced by the shading padding; with a
	 * minimum of 48 px and a shading padding of 4 px, the text is centred in 44 px.
	 */
	public static void setMinHeightAdjusted(Context context,
			TextView textView) {
		int shadingPadding = (int) context.getResources().getDimension(
				R.dimen.shading_padding);
		centerVertically(
				(int) context.getResources().getDimension(
						R.dimen.formview_edit_text_min_height)
						- shadingPadding, textView);
	}

	/**
	 * Sets the left and right padding to the shading width, then centres the text vertically
	 * within the table row height.
	 */
	public static void setTablePadding(Context context, TextView textView) {
		int minHeightAdjusted = (int) context.getResources().getDimension(
				R.dimen.table_row_min_height);

		int shadingPadding = (int) context.getResources().getDimension(
				R.dimen.shading_padding);
		textView.setPadding(shadingPadding,
				textView.getPaddingTop(), shadingPadding,
				textView.getPaddingBottom());

		// The current vertical padding is saved so it can be put back if centring gives a negative
		// value.
		int backT = textView.getPaddingTop();
		int backBT = textView.getPaddingBottom();

		centerVertically(minHeightAdjusted, textView);

		// make safe if setting cause negative padding.
		if (textView.getPaddingTop() < 0
				&& textView.getPaddingTop() < 0) {
			textView.setPadding(textView.getPaddingLeft(), backT,
					textView.getPaddingRight(), backBT);

			StringBuilder builder = new StringBuilder();
			builder.append("setTablePadding revert top/bottom backT:");
			builder.append(backT).append(", backBT:").append(backBT)
					.append(", text:");

			builder.append(textView.getText());
			builder.append(", minH:").append(minHeightAdjusted).append(" < ")
					.append(textView.getMeasuredHeight());

			Log.d("StringWidget", builder.toString());
		}
	}

	public static void setShadingPadding(Context context, TextView textView) {
		int shadingPadding = (int) context.getResources().getDimension(
				R.dimen.shading_padding);

		textView.setPadding(shadingPadding, textView.getPaddingTop(),
				shadingPadding, textView.getPaddingBottom());
	}

	/**
	 * Vertical padding is zeroed first so the measured height is the content alone; measure(0, 0)
	 * passes UNSPECIFIED specs, so the view reports its natural size. The leftover space is split
	 * with the extra pixel on top: a 48 px minimum and 35 px of content give spacing 13, bottom 6
	 * and top 7. If the content is taller, the padding becomes negative; with spacing -5, bottom
	 * is -2 because integer division truncates, and top is -3.
	 */
	public static void centerVertically(int minHeight, View view) {
		view.setPadding(view.getPaddingLeft(), 0, view.getPaddingRight(), 0);
		view.measure(0, 0);
		int spacing = minHeight - view.getMeasuredHeight();
		int bottom = spacing / 2;
		int top = spacing - bottom;
		view.setPadding(view.getPaddingLeft(), top, view.getPaddingRight(),
				bottom);
	}

	/**
	 * Works like centerVertically, but the target is the measured height of another view, and the
	 * odd pixel goes to the bottom: spacing 13 gives top 6 and bottom 7.
	 */
	public static void matchHeightPadding(View viewForSize, View view) {
		viewForSize.measure(0, 0);
		int height = viewForSize.getMeasuredHeight();

		view.setPadding(view.getPaddingLeft(), 0, view.getPaddingRight(), 0);
		view.measure(0, 0);
		int spacing = height - view.getMeasuredHeight();
		int top = spacing / 2;
		int bottom = spacing - top;
		view.setPadding(view.getPaddingLeft(), top, view.getPaddingRight(),
				bottom);
	}

	public static void setBorderBackground(Context context, TextView textView) {
		textView.setBackgroundDrawable(context.getResources().getDrawable(
				R.drawable.formview_edit_text_border));
	}

	/**
	 * The four padding values are saved first because setting a background drawable replaces the
	 * view's padding with the drawable's own; they are restored at the end.
	 */
	public static void setShadingBackground(Context context,
			FormEntryPrompt prompt, TextView textView) {
		int paddingLeft = textView.getPaddingLeft();
		int paddingTop = textView.getPaddingTop();
		int paddingRight = textView.getPaddingRight();
		int paddingBottom = textView.getPaddingBottom();

		// the answer border is drawn only while the field has focus
		StateListDrawable sdd = new StateListDrawable();
		float dialogBoxBorderWidth = context.getResources().getDimension(
				R.dimen.shading_border_width);
		// A disabled prompt gets a StateListDrawable with no states, so nothing is drawn; an
		// enabled one draws a transparent fill with an answer-colour border, twice the configured
		// border width, only while focused.
		if (!prompt.isDisabled()) {
			sdd.addState(new int[] { android.R.attr.state_focused },
					new ShapeDrawable(new ShadingShape2(context.getResources()
							.getColor(R.color.transparent), prompt
							.getBorderAnswerColor(context),
							dialogBoxBorderWidth * 2, EnumSet.of(
									ShadingShape.FillStyle.FILL,
									ShadingShape.FillStyle.BORDER_ALL))));
		}

		textView.setBackgroundDrawable(sdd);

		textView.setPadding(paddingLeft, paddingTop, paddingRight,
				paddingBottom);
	}

	@Override
	public final void reset() {
		Log.d("StringWidget", "apply IRepeatableSummaryTable");

		setFocusable(false);
		setClickable(false);
		setLongClickable(false);
		setOnClickListener(null);

		if (formEntryPrompt == null && qView != null)
			formEntryPrompt = qView.getFormEntryPrompt();

		if (formEntryPrompt.getControlType2() == Constants.CONTROL_SELECT_ONE
				|| formEntryPrompt.getControlType2() == Constants.CONTROL_SELECT_MULTI) {
			IAnswerData data = formEntryPrompt.getAnswerValue();

			Vector<SelectChoice> temp = formEntryPrompt.getChoices();

			if (data == null || temp == null)
				return;

			// for SelectOne-set.
			String currentSetting = "";
			// for SelectMulti-set.
			Vector<Selection> ve = new Vector<Selection>();

			String stockSetting = "";

			// The answer value can be one Selection, a plain String value (both single choice) or
			// a Vector of Selection objects (multiple choice); any other type leaves both empty,
			// and no caption matches.
			if (data.getValue() instanceof Selection) {
				currentSetting = ((Selection) data.getValue()).getValue();
			} else if (data.getValue() instanceof String) {
				currentSetting = (String) data.getValue();
			} else if (data.getValue() instanceof Vector) {
				ve = (Vector) data.getValue();
			}

			// Choices are walked in their declared order, not in answer order. With choices a, b,
			// c and a multi-select answer [c, a], the text becomes the caption of a, a newline,
			// then the caption of c. For a single answer "b", the loop appends b's caption and
			// stops at the first match.
			for (int k = 0; k < temp.size(); k++) {
				// search to checked
				for (int l = 0; l < ve.size(); l++) {
					if (temp.get(k)
							.getValue()
							.equals(ve.elementAt(l).getValue())) {
						stockSetting += (!stockSetting.equals("") ? "\n" : "");
						stockSetting += AppUtils.toDisplayText(temp.get(k)
								.getCaption());
						break;
					}
				}
				if (temp.get(k).getValue().equals(currentSetting)) {
					stockSetting += AppUtils.toDisplayText(temp
							.get(k).getCaption());
					break;
				}
			}

			setText(stockSetting);
		}
	}

	@Override
	public void clearAnswer() {
		setText(null);
	}

	@Override
	public final void refresh() {
		// nothing to refresh
	}

	@Override
	public void cleanUp() {
		mQuestionViewChangeListener = null;
	}

	/**
	 * Created once per widget and attached by the form constructor.
	 */
	public final android.view.View.OnFocusChangeListener focusChangeListener = new android.view.View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// the question the user goes into becomes the form's current one (the one left is saved first)
			if (hasFocus && mQuestionViewChangeListener != null) {
				mQuestionViewChangeListener.onFocusChanged(qView, true, true);
			}
			// the answer typed is taken into the form as the user leaves the field
			if (!hasFocus && mQuestionViewChangeListener != null && formEntryPrompt != null
					&& !FormEntryActivity.isValueEqual(formEntryPrompt.getAnswerValue(), getAnswer(), true)) {
				mQuestionViewChangeListener.onEditTextChanged(qView);
			}
			StringWidget.this
					.postDelayed(
							new Runnable() {
								public void run() {
									InputMethodManager inputMethodManager = (InputMethodManager) StringWidget.this
											.getContext()
											.getSystemService(
													Context.INPUT_METHOD_SERVICE);
									// The check runs 100 ms after the focus change, so it sees the
									// focus state at that moment: the keyboard is shown only if
									// the field is still focused and the element does not ask to
									// hide the keyboard; otherwise it is hidden.
									if (StringWidget.this
											.isFocused()
											&& StringWidget.this.formEntryPrompt != null
											&& !StringWidget.this.formEntryPrompt
													.mTreeElement.isHideKeyboard()) {
										inputMethodManager.showSoftInput(
												StringWidget.this,
												InputMethodManager.SHOW_IMPLICIT);
									} else {
										inputMethodManager.hideSoftInputFromWindow(
												getWindowToken(), 0);
									}
								}
							}, 100);
		}
	};

	@Override
	public final void onValueChanged(Object newArg1, String tag) {
		setText((String) newArg1);
		if (mQuestionViewChangeListener != null)
			mQuestionViewChangeListener.onEditTextChanged(qView);
	}

	@Override
	public void setPrompt(FormEntryPrompt prompt) {
		formEntryPrompt = prompt;

		setGravity(Gravity.TOP);

		if (mQuestionViewChangeListener == null)
			setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
		else {
			// The style is applied before the colours so the answer colours below override the
			// style's text colour.
			setTextAppearance(getContext(), R.style.TabletStringWidgetText);
			if (formEntryPrompt.mTreeElement.bCalculate) {
				// make calc. color-state
				int calcColor = getResources().getColor(
						R.color.calculate_text_color);

				// Both enabled and disabled states use the calculated colour; the list is the
				// fallback passed to getAnswerTextColorList.
				ColorStateList calculatedColors = new ColorStateList(
						new int[][] { new int[] { -android.R.attr.state_enabled }, // disabled
								new int[] { android.R.attr.state_enabled } // enabled
						}, new int[] { calcColor, calcColor });
				setTextColor(prompt.getAnswerTextColorList(getContext(),
						calculatedColors));
			} else

				setTextColor(prompt.getAnswerTextColorList(getContext(),
						getTextColors()));
		}

		setMinHeight(getContext(), this);

		if (formEntryPrompt.mTreeElement.getNumberOfLines() > 0)
			setMinLines(formEntryPrompt.mTreeElement.getNumberOfLines());

		// Text input capitalises sentences, and the false argument turns auto-text off.
		setKeyListener(new TextKeyListener(
				TextKeyListener.Capitalize.SENTENCES, false));
		// This replaces any existing filters with only the filter from
		// getInputFilterForKXmlSerializer.
		setFilters(new InputFilter[] { StringUtils
				.getInputFilterForKXmlSerializer(getContext()) });
		setHorizontallyScrolling(false);
		setSingleLine(false);

		if (AppConstants.isOffline)
			Log.e("jordan", "is prompt null here? " + (prompt == null));

		// The displayed text starts as the prompt's display text; for calculated elements with a
		// calculation type other than 0 or 3 it is replaced by the formatted calculated value, and
		// SSN or phone formatting is applied after that.
		String s = formEntryPrompt.getAnswerDisplayText();
		answerData = formEntryPrompt.getAnswerValue();

		calculated = formEntryPrompt.mTreeElement.bCalculate;
		if (calculated
				&& (formEntryPrompt.mTreeElement.getCalcType() != 3)
				&& (formEntryPrompt.mTreeElement.getCalcType() != 0))
			s = AppUtils.instance.getFormattedCalculateValue(formEntryPrompt);
		if (prompt.mTreeElement.isSocialFormat())
			s = StringUtils.formatSocialSecurityNumber(s);
		else if (prompt.mTreeElement.isPhoneFormat())
			s = StringUtils.formatPhoneNumber(
					prompt.mTreeElement.getPhoneFormat(), s);

		if (prompt.mTreeElement.dataType == 19) {
			setVisibility(View.GONE);
		}

		addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});
		// The currency watcher is added before the initial setText, so the loaded value goes
		// through currency formatting too. The SSN and phone watchers are added later and do not
		// see it, but s is already formatted for those cases.
		if (prompt.mTreeElement.bUseCurrentcySymbol) {
			currencySymbol = prompt.mTreeElement.currentcySymbol;
			addTextChangedListener(new CurrencyTextWatcher());

		}

		if (s != null) {
			try {
				// Newlines become <br> because Html.fromHtml treats raw newlines as whitespace. On
				// a NullPointerException, layout params are set and the same text is set again.
				setText(Html.fromHtml(s.replace("\n", "<br>")));
			} catch (NullPointerException e) {
				e.printStackTrace();
				setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
				setText(Html.fromHtml(s.replace("\n", "<br>")));
			}
		}

		if (prompt.isIntInput()) {
			// The constructor arguments allow a sign but no decimal point, yet the overridden
			// accepted-character list is what the listener checks, and it also admits '.' and ','.
			setKeyListener(new DigitsKeyListener(true, false) {
				@Override
				protected char[] getAcceptedChars() {
					return new char[] { '+', '-', '.', ',', '0', '1', '2',
							'3', '4', '5', '6', '7', '8', '9' };
				}
			});
		}

		// Locking the numeric keyboard replaces any listener set above, including the integer one;
		// with symbols shown, arithmetic characters and '#' are accepted as well.
		if (prompt.mTreeElement.isLockNumericKeyboard()) {
			if (prompt.mTreeElement.isShowSymbols())
				setKeyListener(DigitsKeyListener.getInstance("-+,*/.()=#0123456789"));
			else
				setKeyListener(DigitsKeyListener.getInstance("0123456789"));
		}

		// For a disabled prompt, the background is cleared unless it is a calculated field with a
		// listener. An answer-border drawable is then set if the prompt has a border. The field
		// becomes unfocusable, calculated fields also swallow every touch, and non-calculated text
		// is drawn in the read-only colour.
		if (prompt.isDisabled()) {
			if (mQuestionViewChangeListener == null
					|| !formEntryPrompt.mTreeElement.bCalculate) {
				setBackgroundDrawable(null);
			}

			if (prompt.hasAnswerBorder(getContext())) {
				setBackgroundDrawable(getContext()
						.getResources()
						.getDrawable(
								R.drawable.formview_edit_text_enabled));
			}

			setFocusable(false);
			setClickable(false);
			setLongClickable(false);
			if (formEntryPrompt.mTreeElement.bCalculate) {
				setLongClickable(false);
				setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// calculated values are not edited by touch
						return true;
					}
				});
			}

			if (!formEntryPrompt.mTreeElement.bCalculate)
				setTextColor(getContext().getResources().getColor(
						R.color.readonly_text_color));
		}

		// Alignment of calculated fields shown as text comes from the left, right or center
		// string, compared without case; without shading, the background and vertical padding are
		// removed so the value reads like a label.
		if (formEntryPrompt.mTreeElement.bCalculate
				&& formEntryPrompt.mTreeElement.isShowAsTextMobile()) {
			if (formEntryPrompt.mTreeElement.getMobileTextAlign()
					.equalsIgnoreCase("left"))
				setGravity(Gravity.LEFT);
			else if (formEntryPrompt.mTreeElement.getMobileTextAlign()
					.equalsIgnoreCase("right"))
				setGravity(Gravity.RIGHT);
			else if (formEntryPrompt.mTreeElement.getMobileTextAlign()
					.equalsIgnoreCase("center"))
				setGravity(Gravity.CENTER);

			if (!formEntryPrompt.isShading(getContext())) {
				setBackgroundColor(Color.TRANSPARENT);
				setIncludeFontPadding(false);
				setPadding(getPaddingLeft(), 0, getPaddingRight(), 0);
			}
		}

		// don't show edit button
		setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

		// Explicit justification is applied after the mobile alignment, so it wins: 0 is left, 1
		// center and 2 right; other values keep the earlier gravity.
		if (prompt.mTreeElement.hasJustification()) {
			if (prompt.mTreeElement.getAnswerJustification() == 0)
				setGravity(Gravity.LEFT);
			else if (prompt.mTreeElement.getAnswerJustification() == 1)
				setGravity(Gravity.CENTER);
			else if (prompt.mTreeElement.getAnswerJustification() == 2)
				setGravity(Gravity.RIGHT);
		}
		// A fax field without phone formatting accepts only digits and ';'.
		if (formEntryPrompt.mTreeElement.isFaxWidget()) {
			if (!formEntryPrompt.mTreeElement.isPhoneFormat()) {
				setKeyListener(DigitsKeyListener
						.getInstance("1234567890;"));
				setRawInputType(96);
			}
		}

		// The number input type gives a numeric keyboard. SSN input is capped at 11 characters,
		// which is 9 digits plus two dashes. Phone formats 0 to 3 get caps of 14, 14, 12 and 15
		// characters including delimiters, and fax fields get no cap.
		if (formEntryPrompt.mTreeElement.isSocialFormat()
				|| formEntryPrompt.mTreeElement.isPhoneFormat()) {
			setInputType(InputType.TYPE_CLASS_NUMBER);
			if (formEntryPrompt.mTreeElement.isSocialFormat()) {
				setFilters(new InputFilter[] { new LengthFilter(11) });

				addTextChangedListener(new SSNTextWatcher());
			} else if (formEntryPrompt.mTreeElement.isPhoneFormat()) {
				if (!formEntryPrompt.mTreeElement.isFaxWidget()) {
					// lengths include the delimiters
					switch (formEntryPrompt.mTreeElement.getPhoneFormat()) {
					case 0:
						setFilters(new InputFilter[] { new LengthFilter(14) });
						break;
					case 1:
						setFilters(new InputFilter[] { new LengthFilter(14) });
						break;
					case 2:
						setFilters(new InputFilter[] { new LengthFilter(12) });
						break;
					case 3:
						setFilters(new InputFilter[] { new LengthFilter(15) });
						break;
					}
				}
				addTextChangedListener(new PhoneTextWatcher());
			}

		}

		// Runs after the text has been loaded, because it rewrites the current text for negative
		// values.
		applyNegativeNumberFormat(prompt);

		if (formEntryPrompt.mTreeElement.isGrayCaption()) {
			setHint(formEntryPrompt.getCaptionText());
			setHintTextColor(Color.GRAY);
		}

		// Adds the watcher that rolls back edits going over the element's maximum length.
		if ((formEntryPrompt.mTreeElement.getMaxLen() > 0)
				&& (formEntryPrompt.mTreeElement.cannotExceedMaximum())) {
			addTextChangedListener(new CustomTextWatcher());
		}

		if (formEntryPrompt.mTreeElement.isCustomFormat()) {
			if (formEntryPrompt.mTreeElement.isShowFormatString()) {
				setHint(formEntryPrompt.mTreeElement.getCustomFormat());
				setHintTextColor(Color.GRAY);
			}

			formEntryPrompt.getCustomFormat();

			// The current filters are copied into a list one element longer than the array, so
			// toArray(arr) returns a new array containing the old filters plus a LengthFilter
			// sized to the mask.
			InputFilter[] arr = getFilters();
			if (arr == null)
				setFilters(new InputFilter[] { new LengthFilter(
						formEntryPrompt.mTreeElement
								.getCustomFormat().length()) });
			else {
				List<InputFilter> oldlist = Arrays.asList(arr);
				ArrayList<InputFilter> list = new ArrayList<InputFilter>(
						oldlist);
				list.add(new LengthFilter(formEntryPrompt.mTreeElement
						.getCustomFormat().length()));
				InputFilter[] newarr = list.toArray(arr);
				setFilters(newarr);
			}
			addTextChangedListener(new CustomFormatTextWatcher());
		}

		// Upper-case locking is skipped when the numeric keyboard is locked; otherwise it sets a
		// capitalising input type and appends an AllCaps filter to the current filters.
		if (formEntryPrompt.mTreeElement.isUpperCaseLock()
				&& !formEntryPrompt.mTreeElement.isLockNumericKeyboard()) {
			setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_FLAG_MULTI_LINE
					| InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);

			InputFilter[] arr = getFilters();
			if (arr == null)
				setFilters(new InputFilter[] { new AllCaps() });
			else {
				List<InputFilter> oldlist = Arrays.asList(arr);
				ArrayList<InputFilter> list = new ArrayList<InputFilter>(
						oldlist);
				list.add(new AllCaps());
				InputFilter[] newarr = list.toArray(arr);
				setFilters(newarr);
			}
		}

		if (prompt.mTreeElement.isHideKeyboard()) {
			StringWidget.this.setShowSoftInputOnFocus(false);
		}

		if (prompt.mTreeElement.isEncrypt()) {
			if (FormEncryption.isFieldEncryption(getContext(),
					AppUtils.getAccountName(getContext()))) {
				// The encrypt icon is a square sized to the table row height minus the vertical
				// padding; a 48 px row with 8 px top and 8 px bottom padding gives a 32 px icon.
				int size = (int) getResources().getDimension(
						R.dimen.table_row_min_height);
				int padding = getPaddingTop() + getPaddingBottom();
				Drawable btnDrawable = getResources().getDrawable(
						R.drawable.encrypt_icon);
				btnDrawable.setBounds(0, 0, (size - padding), (size - padding));
				setCompoundDrawables(null, null, btnDrawable, null);
			}
		}

		// load encrypted text as decrypted to make sure to can encrypt other
		// text.
		if (prompt.mTreeElement.isEncrypt()) {
			if (prompt.getAnswerValue() != null) {
				FormEncryption.instance.encrypt(prompt
						.getAnswerValue().getDisplayText());
			}
		}
		// isEncrypted reads instancePath, so this result depends on the path set before setPrompt.
		encrypted = isEncrypted(prompt);

		// An encrypted answer is never shown: the field shows a six-asterisk mask when there is a
		// listener and stays empty otherwise.
		if (encrypted && prompt.getAnswerValue() != null) {
			if (mQuestionViewChangeListener != null) {
				Log.i("StringWidget", "buildView set encryption text:"
						+ "******");

				setText("******");
			} else {
				Log.i("StringWidget",
						"buildView set empty text due to QV");

				setText("");
			}
		}
		// A key icon marks secure fields that use forward input.
		if (formEntryPrompt.isForwardInput() && formEntryPrompt.mTreeElement.isSecure()) {
			setCompoundDrawablesWithIntrinsicBounds(null, null,getResources().getDrawable( R.drawable.key ),null );
		}
	}

	/**
	 * Nothing changes when the prompt is null or the element has no negative format. The answer is
	 * read as a BigDecimal from BigDecimalData, LongData or StringData. If the StringData text
	 * does not parse, dec stays null and the value is handled as non-negative.
	 */
	public final void applyNegativeNumberFormat(FormEntryPrompt prompt) {
		if (prompt == null)
			return;
		if (prompt.mTreeElement.getNegativeNumberFormat() <= 0)
			return;

		BigDecimal dec = null;
		if (prompt.getAnswerValue() instanceof BigDecimalData)
			dec = (BigDecimal) prompt.getAnswerValue().getValue();
		else if (prompt.getAnswerValue() instanceof LongData)
			dec = new BigDecimal(
					((Long) ((LongData) prompt.getAnswerValue()).getValue())
							.longValue());
		else if (prompt.getAnswerValue() instanceof StringData) {
			try {
				// The MathContext keeps up to 100 significant digits and rounds half-even beyond
				// that.
				dec = new BigDecimal(prompt.getAnswerDisplayText(),
						new MathContext(100, RoundingMode.HALF_EVEN));
			} catch (Exception e) {
				// not a number, no negative format
			}
		}

		String workingPrint = getText().toString();

		int negFormat = prompt.mTreeElement
				.getNegativeNumberFormat();

		// negFormat is a bit set. With value 3 and a negative answer, the text "$5" becomes "($5)"
		// and is drawn red. A non-negative value has any parentheses removed, and its colour is
		// reset with black, or the calculated colour, as the fallback.
		if (dec != null && dec.doubleValue() < 0) {
			// bit 1: parentheses, bit 2: red text
			if ((negFormat & 1) == 1)
				setText("(" + workingPrint.replace("(", "").replace(")", "")
						+ ")");
			if ((negFormat & 2) == 2)
				setTextColor(Color.RED);
		} else {
			workingPrint = workingPrint.replace("(", "").replace(")", "");
			setText(workingPrint);

			final int c = prompt.mTreeElement.bCalculate ? getResources().getColor(
					R.color.calculate_text_color) : Color.BLACK;

			ColorStateList calculatedColors = new ColorStateList(new int[][] {
					new int[] { -android.R.attr.state_enabled }, // disabled
					new int[] { android.R.attr.state_enabled } // enabled
					}, new int[] { c, c });
			setTextColor(prompt.getAnswerTextColorList(getContext(),
					calculatedColors));
		}
	}

	/**
	 * Removes the currency symbol, '%', parentheses and commas; with symbol "$", "$(1,234.50)"
	 * becomes "1234.50".
	 */
	public final String stripFormatting(String text) {
		String data = text;
		if (currencySymbol != null) {
			data = data.replace(currencySymbol, "");
		}
		data = data.replace("%", "");
		data = data.replace("(", "");
		data = data.replace(")", "");
		data = data.replace(",", "");
		return data;
	}

	@Override
	public IAnswerData getAnswer() {
		String s = getText().toString();
		if (s == null || s.trim().equals(""))
			return null;
		else {
			if (formEntryPrompt.mTreeElement.isPhoneFormat()) {
				s = StringUtils.getDigits(s);
				return new StringData(s.trim());
			} else if (formEntryPrompt.mTreeElement.isSocialFormat()) {
				s = StringUtils.getDigits(s);
				return new StringData(s.trim());
			} else {
				if (!StringUtils.isNullOrEmpty(currencySymbol)) {
					s = s.replace(currencySymbol, "");
				}
				return new StringData(s.trim());
			}
		}
	}

	/**
	 * The cursor keeps its distance from the end of the text. With 10 characters and the cursor at
	 * 7, the distance is 3; if formatting grows the text to 14, the cursor moves to 11. Math.max
	 * stops a negative position when the result is shorter. When formatPhoneNumber returns null,
	 * the text is left as typed.
	 */
	private class PhoneTextWatcher implements TextWatcher {

		public void afterTextChanged(Editable editable) {
			StringWidget.this.removeTextChangedListener(this);

			// distance of the cursor from the end of the text
			int cursorComplement = editable.length() - getSelectionStart();

			String formatString = StringUtils.formatPhoneNumber(
					formEntryPrompt.mTreeElement.getPhoneFormat(),
					StringUtils.getDigits(editable.toString()));
			if (formatString != null) {
				editable.replace(0, editable.length(), formatString);
				StringWidget.this.setSelection(Math.max(0,
						editable.length() - cursorComplement));
			}

			// restart the listener
			StringWidget.this.addTextChangedListener(this);
		}

		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {
		}

		public void onTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {
		}
	}

	/**
	 * selectionPoint is recorded in onTextChanged, before afterTextChanged runs. The text is
	 * remasked only when the cursor is at the end, as when typing at the end. Dashes go before the
	 * 4th and 6th digits, so "123456789" becomes "123-45-6789".
	 */
	private class SSNTextWatcher implements TextWatcher {

		private int selectionPoint;

		public void afterTextChanged(Editable text) {
			StringWidget.this.removeTextChangedListener(this);

			// if we are erasing we don't want to remask
			if (selectionPoint == text.length()) {
				String number = text.toString().replace("-", "");
				StringBuilder sb = new StringBuilder();

				for (int i = 0; i < number.length(); i++) {
					if (i == 3 || i == 5) {
						sb.append("-");
					}
					sb.append(number.charAt(i));
				}
				text.replace(0, text.length(), sb);

				// required to put cursor at the end
				setSelection(text.length());
			}

			StringWidget.this.addTextChangedListener(this);
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			selectionPoint = getSelectionStart();
		}
	}

	/**
	 * Keeps the last text that fit. With a maximum of 5 and "abcde" accepted, typing "f" puts back
	 * "abcde" and moves the cursor to the end. Because previousText starts empty, a first change
	 * that is already too long clears the field.
	 */
	private class CustomTextWatcher implements TextWatcher {
		public CustomTextWatcher() {
			super();
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		private String previousText = ""; // prevent loop

		public void afterTextChanged(Editable s) {
			if (formEntryPrompt.mTreeElement.cannotExceedMaximum()) {
				String data = s.toString();
				int elementMax = StringWidget.this.formEntryPrompt.mTreeElement
						.getMaxLen();

				// restore the last accepted text when the maximum is exceeded
				if (data.length() > elementMax) {
					// The watcher is detached while restoring so the replace does not call it
					// again.
					StringWidget.this.removeTextChangedListener(this);
					s.replace(0, s.length(), previousText);
					StringWidget.this.addTextChangedListener(this);
					StringWidget.this.setSelection(s.length());
					return;
				}

				previousText = data;
			}
		}
	}

	private class CustomFormatTextWatcher implements TextWatcher {
		public CustomFormatTextWatcher() {
			super();
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		/**
		 * Only letters and digits of the input are kept and poured into the mask. The mask
		 * "AA-9999" with input "ab12" gives "ab-12": the letters and digits of the mask each take
		 * the next input character, and '-' is copied. The loop stops when the input runs out, so
		 * literal mask characters after the last input character appear only once more is typed.
		 */
		public void afterTextChanged(Editable s) {
			StringWidget.this.removeTextChangedListener(this);

			// letters and digits of the format take input, other characters are copied
			String stringMask = formEntryPrompt.mTreeElement.getCustomFormat();
			String input = s.toString().replaceAll("[^0-9A-Za-z]", "");
			StringBuilder output = new StringBuilder();
			int k = 0;
			for (int i = 0; i < stringMask.length() && k < input.length(); i++) {
				char maskChar = stringMask.charAt(i);
				if (Character.isLetterOrDigit(maskChar))
					output.append(input.charAt(k++));
				else
					output.append(maskChar);
			}
			s.replace(0, s.length(), output);
			setSelection(s.length());

			StringWidget.this.addTextChangedListener(this);
		}

	}

	@Override
	public QuestionView getQuesionView() {
		return qView;
	}

	/**
	 * True only when the element is marked for encryption and AppUtils reports an encrypted
	 * dispatch record for the current instancePath.
	 */
	public final boolean isEncrypted(FormEntryPrompt prompt) {
		boolean retVal = prompt.mTreeElement.isEncrypt()
				&& AppUtils.instance
						.isDispatchEncryptedRecord(instancePath);

		return retVal;
	}

	@Override
	public void setAnswer(FormEntryPrompt prompt) {
		String answerStr = prompt.getAnswerDisplayText();

		if (answerStr != null) {
			TreeElement element = prompt.mTreeElement;

			if (element.isEncrypt())
				FormEncryption.instance.encrypt(answerStr);

			if (encrypted) {
				setText("******"); // on resume
				return;
			}

			if (calculated
					&& (element.getCalcType() != 3)
					&& (element.getCalcType() != 0)) {
				String newVal = AppUtils.instance
						.getFormattedCalculateValue(prompt);
				answerStr = newVal;
				setText(answerStr);
				this.applyNegativeNumberFormat(prompt);
			} else if (element.isSocialFormat()) {
				answerStr = StringUtils
						.formatSocialSecurityNumber(answerStr);
				setText(answerStr);
			} else if (element.isPhoneFormat()) {
				answerStr = StringUtils.formatPhoneNumber(
						element.getPhoneFormat(), answerStr);
				setText(answerStr);
			} else if (calculated) {
				setText(Html.fromHtml(answerStr.replace("\n", "<br>")));
			} else
				setText(answerStr);
		} else {
			setText("");
		}
	}

	@Override
	public void setFocus(Context context) {
		// request focus if not focused
		requestFocus();

		// Show the keyboard
		if (isFocusable()
				&& formEntryPrompt != null
				&& !formEntryPrompt.mTreeElement.isHideKeyboard()) {
			InputMethodManager inputMethodManager = (InputMethodManager) context
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.showSoftInput(this, 0);
		} else {
			InputMethodManager inputMethodManager = (InputMethodManager) context
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
		}
	}

	public void setInstancePath(String currentInstancePath) {
		// Only later isEncrypted calls see the new path; the encrypted flag set by setPrompt is
		// not recalculated.
		this.instancePath = currentInstancePath;
	}

	@Override
	public void setReadOnly(boolean allowed) {
		if (allowed) {
			setFocusable(false);
			setClickable(false);
			setLongClickable(false);

		} else {
			setFocusable(true);
			setClickable(true);
			setLongClickable(true);
			setFocusableInTouchMode(true);

		}

	}

	@Override
	public void setShadedTextColor(ColorStateList color) {
		setTextColor(color);
	}

	private class CurrencyTextWatcher implements TextWatcher {

		/**
		 * Keeps the amount as digits with two decimals behind the currency symbol. From an empty
		 * field with "$", typing 5 gives "5", padded to "005" and split to "$0.05". Typing 1 then
		 * gives "0.051", which becomes "0051", then "51" once the leading zeros go, then "051" and
		 * "$0.51". Typing 5 after "$12.34" gives "$123.45".
		 */
		public void afterTextChanged(Editable editable) {
			StringWidget.this.removeTextChangedListener(this);

			// an encrypted answer is shown masked and is left as it is
			if (!encrypted) {
				// Removing every character other than digits and '.' also drops any minus sign.
				String ns = stripFormatting(editable.toString()).replaceAll(
						"[^0-9.]", "");
				// A digit typed after the cents shifts the digits left too: "5.001" becomes
				// "5001", which becomes "50.01".
				if (ns.matches("\\d*\\.\\d{3}")) {
					ns = ns.replace(".", "");
				}
				// When nothing numeric is left, the field is emptied rather than showing "0.00".
				if (ns.length() == 0) {
					// clear the text
					editable.clear();
				} else {
					// if first char(s) are a 0 or . get rid of them
					while (ns.startsWith("0") || ns.startsWith(".")) {
						ns = ns.substring(1);
					}
					// if after taking out the leading 0s we have nothing leave
					// with 0.00
					while (ns.length() <= 2) {
						ns = "0" + ns;
					}
					// if we have not decimal then round the number to two
					// decimals
					if (!ns.contains(".")) {
						// The greedy first group leaves exactly two digits after the inserted
						// point: "12345" becomes "123.45".
						ns = ns.replaceAll("(\\d+)(\\d{2})", "$1.$2");
					}

					// if the last character is . then append 00 after the
					// decimal ex 1272. goes to 1272.00
					if (ns.endsWith(".")) {
						ns = ns + "00";
					}
					// if we only have 1 char after the . then append a 0
					// ex 1272.0 -> 1272.00
					else if (ns.substring(ns.indexOf(".")).length() < 3) {
						ns = ns + "0";
					}

					// The whole Editable is replaced with the currency symbol and the formatted
					// amount.
					editable.replace(0, editable.length(),
							(currencySymbol != null ? currencySymbol : "") + ns);
				}
			}

			StringWidget.this.addTextChangedListener(this);
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	}

}
