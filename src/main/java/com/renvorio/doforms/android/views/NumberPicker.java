package com.renvorio.doforms.android.views;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * A whole number between a minimum and a maximum, typed in or stepped with a minus and a plus
 * button. The value wraps from the maximum to the minimum and back.
 */
public class NumberPicker extends LinearLayout {

    /** Told after the current value changed. */
    public interface OnChangedListener {
        void onChanged(NumberPicker picker, int oldVal, int newVal);
    }

    public final EditText valueInput;
    public final Button decrementButton;
    public final Button incrementButton;
    public int minValue = 0;
    public int maxValue = 99;
    public int current = 0;
    public int step = 1;
    public OnChangedListener listener;
    boolean updatingText;

    public NumberPicker(Context context) {
        this(context, null);
    }

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        incrementButton = new Button(context);
        incrementButton.setText("+");
        incrementButton.setOnClickListener(v -> changeCurrent(current + step));
        valueInput = new EditText(context);
        valueInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        valueInput.setGravity(Gravity.CENTER);
        valueInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (updatingText) return;
                try {
                    int typed = Integer.parseInt(s.toString().trim());
                    if (typed >= minValue && typed <= maxValue && typed != current) {
                        int old = current;
                        current = typed;
                        notifyChange(old);
                    }
                } catch (NumberFormatException e) {
                    // An empty or partial entry keeps the last valid value.
                }
            }
        });
        decrementButton = new Button(context);
        decrementButton.setText("-");
        decrementButton.setOnClickListener(v -> changeCurrent(current - step));
        addView(incrementButton);
        addView(valueInput);
        addView(decrementButton);
        updateText();
    }

    public void setRange(int min, int max) {
        minValue = min;
        maxValue = max;
        setCurrent(current);
    }

    public void setMinValue(int min) {
        setRange(min, Math.max(min, maxValue));
    }

    public int getMinValue() {
        return minValue;
    }

    public void setMaxValue(int max) {
        setRange(Math.min(minValue, max), max);
    }

    public int getMaxValue() {
        return maxValue;
    }

    public void setStep(int step) {
        this.step = step;
    }

    /** Sets the value without telling the listener; it is kept inside the range. */
    public void setCurrent(int value) {
        current = Math.max(minValue, Math.min(maxValue, value));
        updateText();
    }

    public int getCurrent() {
        return current;
    }

    public void setOnChangeListener(OnChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        valueInput.setEnabled(enabled);
        incrementButton.setEnabled(enabled);
        decrementButton.setEnabled(enabled);
    }

    /** Steps to value, wrapping around the range, and tells the listener. */
    void changeCurrent(int value) {
        if (value > maxValue) value = minValue;
        else if (value < minValue) value = maxValue;
        int old = current;
        current = value;
        updateText();
        notifyChange(old);
    }

    void notifyChange(int old) {
        if (listener != null && old != current) listener.onChanged(this, old, current);
    }

    void updateText() {
        updatingText = true;
        valueInput.setText(String.valueOf(current));
        updatingText = false;
    }
}
