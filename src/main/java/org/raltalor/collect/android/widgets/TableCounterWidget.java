/*
 * Builds a counter question as a table cell, and can later reduce it to a read-only value for a
 * summary table. The constructor first resets the inherited counter state and binds the question
 * view and prompt. It then builds one of three forms: stars, slider, or the up/down counter
 * inflated from a layout. Only the up/down form gets button shading, scaled value text, table
 * margins, and the focus and editor-action listeners. Every form ends with setAnswer loading the
 * prompt's current answer, and applySummaryTableStyle later hides the buttons and makes the value
 * inert.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.drawable.CounterButtonShape.Style;
import com.renvorio.doforms.android.drawable.ShapeStateListDrawable;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;

import java.util.ArrayList;

import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.views.QuestionView.OnQuestionViewChangeListener;

/**
 * Counter widget shown as a cell of a table.
 */
public final class TableCounterWidget extends CounterWidget implements IRepeatableSummaryTable {

    public TableCounterWidget(Context context, FormEntryPrompt prompt, QuestionView questionView, OnQuestionViewChangeListener changeListener) {
        super(context);
        // Counter state kept by the parent is set here, before any branch below reads it, so each
        // form starts with a step of one and no stars or slider.
        step = 1L;
        focusRequested = false;
        initialized = false;
        starButtons = new ArrayList<>();
        slider = null;
        tempFlag = false;
        focusListener = new CounterWidget.FocusListener(this);
        focusRequested = true;
        // The prompt is given to the question view before any form is built, so the listeners
        // attached later work against the current prompt.
        this.questionView = questionView;
        this.changeListener = changeListener;
        questionView.setFormEntryPrompt(prompt);
        this.formPrompt = prompt;
        if (isStarsType()) {
            initStars(context);
        } else if (isSliderType()) {
            initSlider(context);
        } else {
            ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.counter_widget, this, true);
            upButton = (Button) findViewById(R.id.counter_up_button);
            this.downButton = (Button) findViewById(R.id.counter_down_button);
            // Shading is optional, and without it the buttons keep the backgrounds from the
            // inflated layout.
            if (prompt.isShadedButton(getContext())) {
                // These resource colours are the defaults, used when neither the prompt nor the
                // custom layout supplies its own.
                int fillColor = context.getResources().getColor(R.color.shading_button_fill_color);
                int textColor = context.getResources().getColor(R.color.shading_enabled_text_color);
                int selectedTextColor = getContext().getResources().getColor(R.color.shading_selected_text_color);
                // If a lookup throws part way, the colours read before the failure stay and the
                // rest keep their defaults, and the buttons are still shaded.
                try {
                    // colors come from the prompt itself or from its custom layout
                    if (prompt.isCustomButtonShading()) {
                        fillColor = prompt.getCustomButtonColor();
                        textColor = prompt.getCustomButtonTextColor();
                        selectedTextColor = prompt.getCustomButtonActiveTextColor(selectedTextColor);
                    } else {
                        // The custom layout colours apply only when that layout shades buttons and
                        // the prompt asks for default shading; otherwise the resource colours
                        // stay.
                        if (CustomLayoutUtils.isButtonShaded(context, prompt.getFormKey()) && prompt.isDefaultShading()) {
                            fillColor = CustomLayoutUtils.getButtonShadedColor(context, prompt.getFormKey());
                            textColor = CustomLayoutUtils.getButtonTextColor(context, prompt.getFormKey());
                            selectedTextColor = CustomLayoutUtils.getButtonActiveTextColor(getContext(), prompt.getFormKey());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                ShapeStateListDrawable upDrawable = new ShapeStateListDrawable(getContext(), fillColor,
                        Style.UP, textColor, selectedTextColor);
                upButton.setBackgroundDrawable(upDrawable);
                ShapeStateListDrawable downDrawable = new ShapeStateListDrawable(getContext(),
                        fillColor, Style.DOWN, textColor, selectedTextColor);
                this.downButton.setBackgroundDrawable(downDrawable);
            }
            valueText = (TextView) findViewById(R.id.counter_value);
            valueText.setTextAppearance(getContext(), R.style.table_edit_text_appearance);
            float textSize = valueText.getTextSize();
            // The table size scales the base size on top of itself: a 20 px base with a table size
            // of 0.5 gives 20 + 0.5 × 20 = 30 px.
            float offsetSize = prompt.getTableTextSize() * valueText.getTextSize() + textSize;
            // getTextSize returns pixels, so the new size is set in pixels to avoid a second
            // density scaling.
            valueText.setTextSize(TypedValue.COMPLEX_UNIT_PX, offsetSize);
            valueText.setTextColor(prompt.getAnswerTextColor(getContext(), valueText.getTextColors()));
            ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The margin is twice the table button margin dimension, applied above, to the right
            // and below, with none on the left.
            int margin = (int) (getResources().getDimension(R.dimen.table_image_button_margin) * 2.0F);
            params.setMargins(0, margin, margin, margin);
            setLayoutParams(params);
            LinearLayout.LayoutParams holderParams = (LinearLayout.LayoutParams) ((LinearLayout) findViewById(R.id.button_holder))
                    .getLayoutParams();
            // Only the holder's side margins are cleared; its top and bottom margins are kept.
            holderParams.setMargins(0, holderParams.topMargin, 0, holderParams.bottomMargin);
            setPrompt(prompt);
            valueText.setOnFocusChangeListener(focusListener);
            // The editor action listener is attached only when a change listener was passed in.
            if (this.changeListener != null) {
                this.changeListener.setOnEditorActionListener(this.questionView, valueText);
            }
        }
        // setAnswer runs for stars, slider and counter alike, after the chosen form exists.
        setAnswer(prompt);
    }

    @Override
    public final void applySummaryTableStyle() {
        Log.d("TableCounterWidget", "apply IRepeatableSummaryTable");
        // In a summary table the cell shows no background and takes no touches, so the value reads
        // as plain text.
        setBackgroundDrawable(null);
        setFocusable(false);
        setClickable(false);
        valueText.setFocusable(false);
        valueText.setClickable(false);
        valueText.setLongClickable(false);
        valueText.setOnClickListener(null);
        // Both counter buttons are hidden with GONE, so they take no space in the row.
        View upView = (Button) findViewById(R.id.counter_up_button);
        ((Button) findViewById(R.id.counter_down_button)).setVisibility(View.GONE);
        upView.setVisibility(View.GONE);
    }
}
