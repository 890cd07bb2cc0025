/*
 * Shows a whole-number form answer in one of three styles: up/down arrow buttons beside a text
 * field, a row of star buttons, or a slider. The counter type on the prompt's tree element is read
 * once in the four-argument constructor to pick the style; every style keeps the current value as
 * text in valueText. getAnswer parses that text back into LongData. Arrow clicks go through
 * processCounter, which steps by the element's counter step, checks the min and max bounds with
 * checkOverLimit, and may show a centred constraint message. Star, slider and focus events report
 * edits to changeListener until cleanUp clears it.
 */
package org.raltalor.collect.android.widgets;

import com.renvorio.doforms.android.utilities.AppConstants;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.Shape;
import android.text.InputFilter;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.drawable.CounterButtonShape.Style;
import com.renvorio.doforms.android.drawable.ShapeStateListDrawable;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.LongData;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.views.QuestionView.OnQuestionViewChangeListener;

public class CounterWidget extends LinearLayout implements FormWidget, HintSettable, AnswerWidget, MinimumWidthProvider, ShadedWidget
{
	/**
	 * Shared by all three styles; setAnswer and processCounter cast it to EditText.
	 */
	public TextView valueText;
	public Button upButton;
	public Button downButton;

	/**
	 * Star buttons in display order, so index i carries the tag i + 1. Only created by the
	 * four-argument constructor.
	 */
	public ArrayList starButtons;
	public SeekBar slider;

	public FormEntryPrompt formPrompt;
	public QuestionView questionView;
	/**
	 * Amount each arrow click adds or subtracts; setPrompt replaces the default of 1 with the
	 * element's counter step.
	 */
	public long step = 1;

	/**
	 * Together with initialized, chooses the sizing branch in setPrompt; it also makes
	 * processCounter focus the field and report through changeListener.
	 */
	public boolean focusRequested = false;
	public boolean tempFlag;
	public boolean initialized;
	public OnQuestionViewChangeListener changeListener;

	/**
	 * Leaves every field at its default, so starButtons and the views stay null.
	 */
	public CounterWidget(Context context)
	{
		super(context);
	}

	/**
	 * Sets both focusRequested and initialized to true, so setPrompt takes its middle sizing
	 * branch. formPrompt must be assigned before the type checks below, because they read it.
	 */
	public CounterWidget(Context context, FormEntryPrompt prompt, QuestionView questionView, OnQuestionViewChangeListener changeListener)
	{
		super(context);
		this.starButtons = new ArrayList();
		this.slider = null;
		this.focusRequested = true;
		this.initialized = true;
		this.questionView = questionView;
		this.changeListener = changeListener;
		questionView.setFormEntryPrompt(prompt);
		this.formPrompt = prompt;

		if (isStarsType())
		{
			initStars(context);
		} else if (isSliderType())
		{
			initSlider(context);
		} else
		{
			((LayoutInflater) getContext().getSystemService("layout_inflater")).inflate(R.layout.counter_shading_widget, this, true);

			LinearLayout.LayoutParams layoutParams;
			// The arrow buttons are inflated without a parent and added to the question view, not
			// to this widget. Their height matches the parent.
			View buttonHolder = ((LayoutInflater) getContext().getSystemService("layout_inflater")).inflate(R.layout.counter_widget_button_holder, null, true);
			int buttonHolderWidth = (int) getContext().getResources().getDimension(R.dimen.shading_counter_button_holder_width);
			layoutParams = new LinearLayout.LayoutParams(buttonHolderWidth, LinearLayout.LayoutParams.MATCH_PARENT);
			questionView.addView(buttonHolder, layoutParams);

			this.upButton = ((Button) buttonHolder.findViewById(R.id.counter_up_button));
			// Resource colours are the defaults. Question-level button shading wins; otherwise
			// form-level custom shading applies only when the prompt uses default shading. If a
			// call throws, the colours already assigned are kept.
			int fillColor = getContext().getResources().getColor(R.color.shading_button_fill_color);
			int textColor = getContext().getResources().getColor(R.color.shading_enabled_text_color);
			int activeTextColor = getContext().getResources().getColor(R.color.shading_selected_text_color);

			try
			{
				FormEntryPrompt formEntryPrompt = questionView.getFormEntryPrompt();
				if (formEntryPrompt.isButtonShadingEnabled())
				{
					fillColor = formEntryPrompt.getButtonHeadingColor();
					textColor = formEntryPrompt.getButtonTextColor();
					activeTextColor = formEntryPrompt.getActiveButtonTextColor(activeTextColor);
				} else if (CustomLayoutUtils.INSTANCE.isButtonShaded(getContext(), formEntryPrompt.getFormKey()) && formEntryPrompt.isDefaultShading())
				{
					fillColor = CustomLayoutUtils.getButtonShadedColor(getContext(), formEntryPrompt.getFormKey());
					textColor = CustomLayoutUtils.getButtonTextColor(getContext(), formEntryPrompt.getFormKey());
					activeTextColor = CustomLayoutUtils.getButtonActiveTextColor(getContext(), formEntryPrompt.getFormKey());
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}

			ShapeStateListDrawable upStateListDrawable = new ShapeStateListDrawable(getContext(), fillColor, Style.UP, textColor, activeTextColor);
			this.upButton.setBackgroundDrawable(upStateListDrawable);
			this.downButton = ((Button) buttonHolder.findViewById(R.id.counter_down_button));
			ShapeStateListDrawable downStateListDrawable = new ShapeStateListDrawable(getContext(), fillColor, Style.DOWN, textColor, activeTextColor);
			this.downButton.setBackgroundDrawable(downStateListDrawable);
			// Each flag zeroes only its own edge of the holder padding, so both can apply
			// together.
			if (questionView.getFormEntryPrompt().mTreeElement.isRemovingSpaveAbove()) {
				buttonHolder.setPadding(buttonHolder.getPaddingLeft(), 0, buttonHolder.getPaddingRight(), buttonHolder.getPaddingBottom());
			}
			if (questionView.getFormEntryPrompt().mTreeElement.isRemovingSpaveBelow()) {
				buttonHolder.setPadding(buttonHolder.getPaddingLeft(), buttonHolder.getPaddingTop(), buttonHolder.getPaddingRight(), 0);
			}
			this.valueText = ((TextView) findViewById(R.id.counter_value));

			this.valueText.setTextAppearance(getContext(), R.style.TabletStringWidgetText);
			this.valueText.setTextColor(prompt.getAnswerTextColorList(getContext(), this.valueText.getTextColors()));

			// setPrompt dereferences the arrow buttons, so it is only called in this branch, after
			// they are found.
			setPrompt(prompt);
			this.valueText.setOnFocusChangeListener(this.focusListener);
			if (this.changeListener != null)
			{
				this.changeListener.setOnEditorActionListener(this.questionView, this.valueText);
			}
		}
		// Runs for every style, so stars get selected and the slider is positioned from any stored
		// answer.
		setAnswer(prompt);
	}

	/**
	 * Both shapes draw the same five-point star path inside a square of side min(width, height),
	 * centred horizontally. For a 100 by 60 view, cY = 30 and startX = 20, so the path starts at
	 * (35, 25.2). The five points are joined in pentagram order and filled.
	 */
	private Drawable getStarDrawable() {
		Shape starSelectedShape = new Shape() {
			@Override
			public void draw(Canvas canvas, Paint paint) {
				float cX = getWidth() / 2.0F;
				float cY = Math.min(getWidth(), getHeight()) / 2.0F;
				float startX = cX - cY;
				Path path = new Path();
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(getResources().getColor(R.color.new_style_button_pressed_color));
				path.moveTo(startX + cY * 0.5F, cY * 0.84F);
				path.lineTo(startX + cY * 1.5F, cY * 0.84F);
				path.lineTo(startX + cY * 0.68F, cY * 1.45F);
				path.lineTo(startX + cY * 1.0F, cY * 0.5F);
				path.lineTo(startX + cY * 1.32F, cY * 1.45F);
				path.lineTo(startX + cY * 0.5F, cY * 0.84F);
				path.close();
				canvas.drawPath(path, paint);
			}
		};

		Shape starNotSelectedShape = new Shape() {
			@Override
			public void draw(Canvas canvas, Paint paint) {
				float cX = getWidth() / 2.0F;
				float cY = Math.min(getWidth(), getHeight()) / 2.0F;
				float startX = cX - cY;
				Path path = new Path();
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(getResources().getColor(R.color.gray_light));
				path.moveTo(startX + cY * 0.5F, cY * 0.84F);
				path.lineTo(startX + cY * 1.5F, cY * 0.84F);
				path.lineTo(startX + cY * 0.68F, cY * 1.45F);
				path.lineTo(startX + cY * 1.0F, cY * 0.5F);
				path.lineTo(startX + cY * 1.32F, cY * 1.45F);
				path.lineTo(startX + cY * 0.5F, cY * 0.84F);
				path.close();
				canvas.drawPath(path, paint);
			}
		};
		Drawable[] layerNotSelected = new Drawable[1];
		layerNotSelected[0] = new ShapeDrawable(starNotSelectedShape);
		LayerDrawable layerNotSelectedStar = new LayerDrawable(layerNotSelected);

		Drawable[] layerSelected = new Drawable[1];
		layerSelected[0] = new ShapeDrawable(starSelectedShape);
		LayerDrawable layerSelectedStar = new LayerDrawable(layerSelected);

		// The selected entry is added first because a StateListDrawable uses the first state set
		// that matches, and the empty set matches every state.
		StateListDrawable drawable = new StateListDrawable();
		drawable.addState(new int[] { android.R.attr.state_selected }, layerSelectedStar);
		drawable.addState(new int[] {}, layerNotSelectedStar);
		return drawable;
	}

	@Override
	public int getMinimumWidth()
	{
		// Arrow style needs room for four digits in the value's font, a border on each side, the
		// button holder, the value's padding and this view's right margin.
		if (isArrowsType())
		{
			Paint p = new Paint();
			p.setTextSize(this.valueText.getTextSize());
			p.setTypeface(this.valueText.getTypeface());
			float textWidth = p.measureText("9999");
			LinearLayout buttonHolder = (LinearLayout) findViewById(R.id.button_holder);
			int buttonWidth;
			if (buttonHolder != null)
			{
				// measure(0, 0) passes UNSPECIFIED specs, so the holder reports its natural width.
				buttonHolder.measure(0, 0);
				buttonWidth = buttonHolder.getMeasuredWidth();
			} else
			{
				buttonWidth = (int) getContext().getResources().getDimension(R.dimen.shading_counter_button_holder_width);
			}

			int rightMargin = 0;
			if ((getLayoutParams() instanceof FrameLayout.LayoutParams)) {
				rightMargin = ((FrameLayout.LayoutParams) getLayoutParams()).rightMargin;
			} else if ((getLayoutParams() instanceof LinearLayout.LayoutParams)) {
				rightMargin = ((LinearLayout.LayoutParams) getLayoutParams()).rightMargin;
			}
			int textAndBorderWidth = Math.round(getResources().getDimension(R.dimen.shading_border_width) * 2.0F + textWidth);
			return textAndBorderWidth + buttonWidth + this.valueText.getPaddingLeft() + this.valueText.getPaddingRight() + rightMargin;
		}
		// Stars, sliders and any type that is not null or Arrows use a fixed dimension.
		return (int) getResources().getDimension(R.dimen.counter_widget_min_width);
	}

	/**
	 * Long.MIN_VALUE as the minimum and Long.MAX_VALUE as the maximum mean the bound is unset. For
	 * min 0 and max 10 this returns the min-max string with "0" and "10". With only a maximum it
	 * uses the max string, and with neither it returns null.
	 */
	private String getContrainstMessage()
	{
		String min;
		if (Long.MIN_VALUE != this.formPrompt.mTreeElement.getMinNum().longValue())
			min = String.valueOf(this.formPrompt.mTreeElement.getMinNum().longValue());
		else {
			min = "";
		}
		String max;
		if (Long.MAX_VALUE != this.formPrompt.mTreeElement.getMaxNum().longValue())
			max = String.valueOf(this.formPrompt.mTreeElement.getMaxNum().longValue());
		else {
			max = "";
		}
		String msg;
		if ((!min.equals("")) && (!max.equals("")))
			msg = getContext().getString(R.string.min_max_constraint_msg, new Object[] { min, max });
		else if (!min.equals(""))
			msg = getContext().getString(R.string.min_constraint_msg, new Object[] { min });
		else if (!max.equals("")) {
			msg = getContext().getString(R.string.max_constraint_msg, new Object[] { max });
		}
		else
			msg = null;
		return msg;
	}

	/**
	 * Attached to valueText in the constructor, and again each time processCounter requests focus.
	 */
	public OnFocusChangeListener focusListener = new FocusListener(this);

	/**
	 * Focus listener of the value field.
	 */
	public static final class FocusListener implements OnFocusChangeListener
	{
		final CounterWidget widget;

		public FocusListener(CounterWidget widget) {
			this.widget = widget;
		}

		/**
		 * Losing focus hides the cursor and reports the edit, while gaining focus shows it and
		 * reports the focus change. Nothing at all happens once cleanUp has cleared
		 * changeListener.
		 */
		public void onFocusChange(View v, boolean focus) {
			Log.i("CounterWidget", "onFocusChange v:" + v + ": focus:" + focus);
			if (widget.changeListener != null)
				if (!focus) {
					widget.valueText.setCursorVisible(false);
					widget.changeListener.onEditTextChanged(widget.questionView);
				}
				else {
					widget.valueText.setCursorVisible(true);
					widget.changeListener.onFocusChanged(widget.questionView, focus);
				}
		}
	}

	@Override
	public final void cleanUp()
	{
		// After this, the focus, star and slider listeners stop reporting changes.
		this.changeListener = null;
	}

	@Override
	public void setFocus(Context context)
	{
		// A focusable widget opens the soft keyboard and the menu popup; otherwise both are
		// hidden.
		if (isFocusable())
		{
			InputMethodManager inputManager = (InputMethodManager) context.getSystemService("input_method");
			inputManager.showSoftInput(this, 0);
			if (this.changeListener != null)
				this.changeListener.showMenuPopup();
		}
		else {
			if (this.changeListener != null)
				this.changeListener.hideMenuPopup();
			((InputMethodManager) context.getSystemService("input_method")).hideSoftInputFromWindow(getWindowToken(), 0);
		}
	}

	@Override
	public final void clearAnswer()
	{
		this.valueText.setText(null);
		// Also removes any compound drawables from the value field.
		this.valueText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
	}

	@Override
	public IAnswerData getAnswer()
	{
		// An empty field gives null. Text that Long cannot parse, such as a lone minus sign or
		// digits beyond the long range, also gives null.
		String s = this.valueText.getText().toString();
		if ((s == null) || (s.equals("")))
			return null;
		try {
			return new LongData(Long.parseLong(s));
		}
		catch (Exception NFE) {
		}
		return null;
	}

	@Override
	public final void setHint(String hint)
	{
		// The question container is widened by the holder width to use the
		// freed space. Each call adds the width again.
		if (this.questionView.findViewById(R.id.button_holder) != null) {
			this.questionView.findViewById(R.id.button_holder).setVisibility(View.GONE);
		}
		if (this.questionView.findViewById(R.id.counter_button_holder) != null) {
			this.questionView.findViewById(R.id.counter_button_holder).setVisibility(View.GONE);
		}
		LinearLayout questionContainer = (LinearLayout) this.questionView.findViewById(R.id.question_container);
		if (questionContainer != null) {
			int holderWidth = (int) getContext().getResources().getDimension(R.dimen.shading_counter_button_holder_width);
			questionContainer.getLayoutParams().width += holderWidth;
		}
	}

	@Override
	public final void setPrompt(final FormEntryPrompt prompt)
	{
		this.formPrompt = prompt;

		// Sets up the arrow style: input rules, enabled state, the current value, button listeners
		// and sizing.
		this.step = prompt.mTreeElement.getCounterStep();
		this.valueText.setHorizontallyScrolling(false);
		this.valueText.setSingleLine(false);
		// Justification 0 is left, 1 is centre and 2 is right.
		// Other values keep the centre.
		this.valueText.setGravity(Gravity.CENTER);
		// A disabled prompt only loses focus and click handling; it is not explicitly disabled,
		// but it is greyed with the read-only colour.
		if (!prompt.isDisabled()) {
			this.valueText.setEnabled(true);
		} else {
			this.valueText.setFocusable(false);
			this.valueText.setClickable(false);
			this.valueText.setLongClickable(false);
			this.valueText.setTextColor(getContext().getResources().getColor(R.color.readonly_text_color));
		}
		// Allows a sign but no decimal point. Twenty characters fit Long.MIN_VALUE, which has a
		// minus sign and 19 digits.
		this.valueText.setKeyListener(new android.text.method.DigitsKeyListener(true, false));
		InputFilter[] FilterArray = new InputFilter[1];
		FilterArray[0] = new InputFilter.LengthFilter(20);
		this.valueText.setFilters(FilterArray);
		// Disabled prompts drop this view's background and swap the shaded arrow backgrounds for
		// plain arrow drawables.
		if (prompt.isDisabled()) {
			setBackgroundDrawable(null);
			setFocusable(false);
			setClickable(false);
			this.downButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.arrow_down));
			this.upButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.arrow_up));
		}
		Long current = prompt.getAnswerValue() != null ? (Long)prompt.getAnswerValue().getValue() : (Long)null;
		if (current != null) {
			this.valueText.setText(current.toString());
		}
		else {
			this.valueText.setText("");
		}
		this.downButton.setEnabled(!prompt.isDisabled());
		this.downButton.setOnClickListener(new ArrowClickListener(this, false));
		this.upButton.setEnabled(!prompt.isDisabled());

		this.upButton.setOnClickListener(new ArrowClickListener(this, true));
		// IME_FLAG_NO_EXTRACT_UI keeps the keyboard from opening a full-screen
		// edit view.
		this.valueText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		this.valueText.setOnClickListener(new ValueClickListener(this));

		// Neither flag set: bordered field with the standard minimum height, and buttons squared
		// to it.
		if ((!this.initialized) && (!this.focusRequested)) {
			StringWidget.setBorderBackground(getContext(), this.valueText);
			StringWidget.setMinHeight(getContext(), this.valueText);
			matchButtonSizes();
		}
		else if ((this.initialized) && (this.focusRequested)) {
			this.valueText.setBackgroundDrawable(null);
			int padding = (int) getContext().getResources().getDimension(R.dimen.shading_padding);
			int height = (int) getContext().getResources().getDimension(R.dimen.formview_edit_text_min_height) - padding;
			StringWidget.centerVertically(height, this.valueText);
		} else {
			// Only one flag set: the text is centred in a table-row minimum height less four
			// button margins, with horizontal shading padding.
			Resources r = getContext().getResources();
			float margin = r.getDimension(R.dimen.table_image_button_margin);
			int height = (int) (r.getDimension(R.dimen.table_row_min_height) - 4.0F * margin);
			this.valueText.setBackgroundDrawable(null);
			int padding = (int) getContext().getResources().getDimension(R.dimen.shading_padding);
			this.valueText.setPadding(padding, 0, padding, 0);
			StringWidget.centerVertically(height, this.valueText);
			matchButtonSizes();
		}

		TreeElement element = prompt.mTreeElement;

		// Runs last, so it overrides the centred gravity set earlier.
		if (element.hasJustification()) {
			if (element.getAnswerJustification() == 0)
				this.valueText.setGravity(Gravity.LEFT);
			else if (element.getAnswerJustification() == 1)
				this.valueText.setGravity(Gravity.CENTER);
			else if (element.getAnswerJustification() == 2)
				this.valueText.setGravity(Gravity.RIGHT);
		}
	}

	public final boolean isStarsType()
	{
		return "Stars".equals(this.formPrompt.mTreeElement.getCounterType());
	}

	public final boolean isArrowsType() {
		// A missing counter type counts as arrows.
		return (this.formPrompt.mTreeElement.getCounterType() == null) || (this.formPrompt.mTreeElement.getCounterType().equals("Arrows"));
	}

	public final boolean isSliderType() {
		return "Slider".equals(this.formPrompt.mTreeElement.getCounterType());
	}

	/**
	 * Makes each arrow button a square whose side is the value field's natural height.
	 */
	public final void matchButtonSizes()
	{
		this.valueText.measure(0, 0);
		int height = this.valueText.getMeasuredHeight();
		this.upButton.getLayoutParams().height = height;
		this.upButton.getLayoutParams().width = height;
		this.downButton.getLayoutParams().height = height;
		this.downButton.getLayoutParams().width = height;
	}

	public final void initStars(Context context) {
		((LayoutInflater) context.getSystemService("layout_inflater")).inflate(R.layout.counter_widget_stars, this, true);

		int numberOfStars = this.formPrompt.mTreeElement.getCounterStars();
		int starWidth = (int) getResources().getDimension(R.dimen.counter_star_width);
		int starHeight = (int) getResources().getDimension(R.dimen.counter_star_height);

		this.valueText = ((TextView) findViewById(R.id.counter_value));
		LinearLayout starsHolder = (LinearLayout) findViewById(R.id.stars_holder);

		// Weights make the stars share the holder width equally. This happens when the element
		// asks to fit the screen, or when focus is requested and the natural width is too wide.
		// For example, five stars at 40 px would need 200 px, and a 150 px minimum width would
		// trigger sharing.
		boolean needResize = this.formPrompt.mTreeElement.isCounterFitImageToScreen();
		if (needResize) {
			starsHolder.setWeightSum(numberOfStars);
		} else if ((this.focusRequested) && (starWidth * numberOfStars > getMinimumWidth())) {
			starsHolder.setWeightSum(numberOfStars);
		}
		int i = 0;
		while (i < numberOfStars)
		{

			LinearLayout.LayoutParams layoutParams;
			layoutParams = new LinearLayout.LayoutParams(starWidth, starHeight);

			// Star widths act as weights only when the holder has a weight sum set above;
			// otherwise the fixed widths are used.
			if (this.formPrompt.mTreeElement.isCounterFitImageToScreen()) {
				layoutParams.weight = 1.0F;
			} else if ((this.focusRequested) && (starWidth * numberOfStars > getMinimumWidth())) {
				layoutParams.weight = 1.0F;
			}

			Button b = new Button(getContext());
			Drawable selector = getStarDrawable();
			b.setBackgroundDrawable(selector);
			b.setTag(Integer.valueOf(i + 1));
			this.starButtons.add(b);
			b.setOnClickListener(new StarClickListener(this));

			starsHolder.addView(b, layoutParams);
			i++;
		}
	}

	public final void initSlider(Context context) {
		((LayoutInflater) context.getSystemService("layout_inflater")).inflate(R.layout.counter_widget_slider, this, true);

		// The SeekBar runs from 0 to end minus start, and the start value is added back when the
		// text is shown. With a start of 10 and an end of 50, the maximum is 40 and a progress of
		// 15 shows 25. minValue is final so the listener below can capture it.
		final int minValue = this.formPrompt.mTreeElement.getSliderStart();
		int maxValue = this.formPrompt.mTreeElement.getSliderEnd();

		this.valueText = ((TextView) findViewById(R.id.counter_value));
		this.valueText.setGravity(Gravity.CENTER);
		this.valueText.setBackgroundDrawable(null);

		this.slider = ((SeekBar) findViewById(R.id.slider));
		this.slider.setMax(maxValue - minValue);
		this.slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			public void onStopTrackingTouch(SeekBar seekBar) {
				CounterWidget.this.valueText.setText(String.valueOf(seekBar.getProgress() + minValue));
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			// This also fires for setProgress calls made in code, so setAnswer positioning the
			// slider updates the text too.
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				CounterWidget.this.valueText.setText(String.valueOf(progress + minValue));
			}
		});
		// Reports the value to changeListener when the finger lifts.
		this.slider.setOnTouchListener(new SliderTouchListener(this));
	}

	@Override
	public QuestionView getQuesionView()
	{
		return this.questionView;
	}

	@Override
	public void setAnswer(FormEntryPrompt prompt)
	{
		// The stored answer is expected to hold a Long; the cursor is put after the last digit.
		Long current = prompt.getAnswerValue() != null ? (Long)prompt.getAnswerValue().getValue() : (Long)null;
		if (current != null) {
			this.valueText.setText(current.toString());
			if ((this.valueText.getText() != null) && (this.valueText.getText().length() > 0)) {
				int length = this.valueText.getText().length();
				((EditText) this.valueText).setSelection(length, length);
			}
		} else {
			this.valueText.setText("");
		}

		if (isStarsType()) {
			// Selects the first current stars. With 5 stars and a value of 3, indexes 0 to 2 are
			// selected and 3 and 4 are not. A null value leaves the stars as they were.
			if (current != null)
				for (int i = 0; i < this.starButtons.size(); i++)
				{
					if (i < current.intValue())
						((Button) this.starButtons.get(i)).setSelected(true);
					else
						((Button) this.starButtons.get(i)).setSelected(false);
				}
		}
		else if ((isSliderType()) && 
				(current != null)) {
			// Converts the value back to SeekBar progress by subtracting the slider start.
			this.slider.setProgress(current.intValue() - prompt.mTreeElement.getSliderStart());
		}
	}

	// Steps the value up or down and shows the min/max constraint message when a limit is hit.
	public static void processCounter(CounterWidget source, boolean isUpArrow)
	{
		try {
			Log.i("CounterWidget", "processCouter Start ");

			// The focus listener is removed while focus is requested, so that request is not
			// reported as a focus change, then put back.
			if (source.focusRequested) {
				Log.i("CounterWidget", "processCouter request focus");
				source.valueText.setOnFocusChangeListener(null);
				source.valueText.requestFocus();
				source.valueText.setOnFocusChangeListener(source.focusListener);
			}

			String rawValue = source.valueText.getText().toString();
			// An empty field steps from 0. Text Long cannot parse throws, and the catch ends the
			// call with the value unchanged.
			if ("".equals(rawValue)) {
				rawValue = "0";
			}
			Long current = Long.valueOf(Long.parseLong(rawValue));
			Long newValue = current;
			boolean isReachMaxMin = false;
			if (isUpArrow)
			{
				// With min 5, max 10 and step 1, an up click at 10 would pass the maximum. If the
				// maximum may be exceeded, the value becomes 11 and the limit flag is set.
				// Otherwise it stays 10, and the flag is set because 10 >= 10.
				if (source.checkOverLimit(current.longValue(), source.step, true))
				{
					if (!source.formPrompt.mTreeElement.cannotExceedMaximum()) {
						newValue = Long.valueOf(current.longValue() + source.step);
						isReachMaxMin = true;
					} else {
						newValue = current;
						if (current.longValue() >= source.formPrompt.mTreeElement.getMaxNum().longValue())
							isReachMaxMin = true;
					}
				}
				else {
					newValue = Long.valueOf(current.longValue() + source.step);
					// When the limit is enforced, the flag is also raised if the value before the
					// step was below the minimum.
					if ((source.formPrompt.mTreeElement.cannotExceedMaximum()) && (source.checkOverLimit(newValue.longValue(), source.step, false)))
						isReachMaxMin = true;
				}
			}
			else
			{
				// This mirrors the up case: a down click at 5 with min 5 either goes to 4 with the
				// flag set, or stays at 5 with the flag set.
				if (source.checkOverLimit(current.longValue(), source.step, false)) {
					if (!source.formPrompt.mTreeElement.cannotExceedMaximum()) {
						newValue = Long.valueOf(current.longValue() - source.step);
						isReachMaxMin = true;
					} else {
						newValue = current;
						if (current.longValue() <= source.formPrompt.mTreeElement.getMinNum().longValue())
							isReachMaxMin = true;
					}
				}
				else {
					newValue = Long.valueOf(current.longValue() - source.step);
					// When the limit is enforced, the flag is also raised if the value before the
					// step was above the maximum.
					if ((source.formPrompt.mTreeElement.cannotExceedMaximum()) && (source.checkOverLimit(newValue.longValue(), source.step, true))) {
						isReachMaxMin = true;
					}
				}
			}

			// Counts only the digits, so a minus sign does not count toward the length check.
			String strValue = newValue.toString();
			if (strValue.contains("-")) {
				strValue = strValue.replace("-", "");
			}

			if (strValue.length() < 20) {
				source.valueText.setText(newValue.toString());

				if ((source.valueText.getText() != null) && (source.valueText.getText().length() > 0)) {
					int length = source.valueText.getText().length();
					((EditText) source.valueText).setSelection(length, length);
				}
			}
			if (source.focusRequested) {
				Log.i("CounterWidget", "processCouter onEditTextChanged");
				// With focus requested, the message is shown only if changeListener returns true
				// for the edit. The prompt's own error message is preferred over the min-max text.
				if (source.changeListener.onEditTextChanged(source.questionView)) {
					String constraintMsg = source.formPrompt.getErrorMessage();
					if (constraintMsg == null) {
						constraintMsg = source.getContrainstMessage();
					}
					if ((isReachMaxMin) && (constraintMsg != null)) {
						AppUtils.instance.showCenteredMessage(source.getContext(), source.formPrompt.getQuestionText() + ":" + constraintMsg);
					}
				}
			} else {
				String constraintMsg = source.formPrompt.getErrorMessage();
				if (constraintMsg == null) {
					constraintMsg = source.getContrainstMessage();
				}
				if ((isReachMaxMin) && (constraintMsg != null)) {
					AppUtils.instance.showCenteredMessage(source.getContext(), source.formPrompt.getQuestionText() + ":" + constraintMsg);
				}
			}
			source.setFocus(source.getContext());

			Log.i("CounterWidget", "processCouter End ");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Whether stepping the value up (isUp) or down would pass the maximum or minimum.
	public final boolean checkOverLimit(long value, long step, boolean isUp)
	{
		boolean result = false;
		try {
			BigDecimal maxOfLong = this.formPrompt.mTreeElement.getMaxNum();
			BigDecimal minOfLong = this.formPrompt.mTreeElement.getMinNum();
			int maxResult = -1;
			int minResult = -1;

			BigDecimal currentBigDecimal = new BigDecimal(value);
			BigDecimal stepBigDecimal = new BigDecimal(step);
			if (isUp) {
				BigDecimal currentAddStepBigdecimal = currentBigDecimal.add(stepBigDecimal);
				maxResult = currentAddStepBigdecimal.compareTo(maxOfLong);
				if (maxResult == 1)
					result = true;
			} else {
				BigDecimal currentSubStepBigdecimal = currentBigDecimal.subtract(stepBigDecimal);
				minResult = currentSubStepBigdecimal.compareTo(minOfLong);
				if (minResult == -1)
					result = true;
			}
		} catch (Exception e) {
			Log.i("CounterWidget", "checkOverMaxLong Error: " + e.toString());
		}
		return result;
	}

	@Override
	public final View findFocus() {
		if (AppConstants.isOffline) {
			Log.i("CounterWidget", "findFocus return this");
		}

		// Always returns the value field; the offline flag only adds a log line.
		return this.valueText;
	}

	@Override
	public void setSelected(boolean selected)
	{
		ArrayList tmp = this.starButtons;

		// ViewGroup passes the selected state down to every child, including the stars. The code
		// below then restores the selection from the value text. Text that is not a number leaves
		// the stars in the state the call gave them.
		super.setSelected(selected);

		if (isStarsType()) {
			String currText = this.valueText.getText().toString();
			if (currText != null)
				try {
					int value = Integer.parseInt(currText);
					for (int i = 0; i < tmp.size(); i++)
					{
						if (i < value)
							((Button) tmp.get(i)).setSelected(true);
						else
							((Button) tmp.get(i)).setSelected(false);
					}
				}
				catch (Exception e) {
				}
		}
	}

	@Override
	public void setReadOnly(boolean isReadOnly)
	{
	}

	@Override
	public final void refresh()
	{
	}

	@Override
	public void setShadedTextColor(ColorStateList color)
	{
		if (this.valueText != null)
			this.valueText.setTextColor(color);
	}

	/** Up or down arrow: steps the value through processCounter. */
	public static final class ArrowClickListener implements View.OnClickListener {
		final CounterWidget widget;
		final boolean up;

		public ArrowClickListener(CounterWidget widget, boolean up) {
			this.widget = widget;
			this.up = up;
		}

		@Override
		public void onClick(View v) {
			processCounter(widget, up);
		}
	}

	/** A tap on the value puts the cursor there and opens the number keyboard. */
	public static final class ValueClickListener implements View.OnClickListener {
		final CounterWidget widget;

		public ValueClickListener(CounterWidget widget) {
			this.widget = widget;
		}

		@Override
		public void onClick(View v) {
			if (widget.valueText.isFocusable()) {
				widget.valueText.requestFocus();
				android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager)
						widget.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(widget.valueText, 0);
			}
		}
	}

	/** A star sets the rating to its tag (1-based) and selects the stars up to it. */
	public static final class StarClickListener implements View.OnClickListener {
		final CounterWidget widget;

		public StarClickListener(CounterWidget widget) {
			this.widget = widget;
		}

		@Override
		public void onClick(View v) {
			// The tag is the 1-based position, so a tap on the third star stores 3 and selects
			// indexes 0 to 2.
			int rating = ((Integer) v.getTag()).intValue();
			widget.valueText.setText(String.valueOf(rating));
			for (int i = 0; i < widget.starButtons.size(); i++) {
				((Button) widget.starButtons.get(i)).setSelected(i < rating);
			}
			if (widget.changeListener != null) {
				widget.changeListener.onEditTextChanged(widget.questionView);
			}
		}
	}

	/** Releasing the slider reports the value it was left at. */
	public static final class SliderTouchListener implements View.OnTouchListener {
		final CounterWidget widget;

		public SliderTouchListener(CounterWidget widget) {
			this.widget = widget;
		}

		@Override
		public boolean onTouch(View v, android.view.MotionEvent event) {
			if (event.getAction() == android.view.MotionEvent.ACTION_UP && widget.changeListener != null) {
				widget.changeListener.onEditTextChanged(widget.questionView);
			}
			// Returning false lets the SeekBar handle the touch as usual.
			return false;
		}
	}
}
