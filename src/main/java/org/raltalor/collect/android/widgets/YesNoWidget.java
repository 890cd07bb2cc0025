/*
 * Shows an acknowledge toggle whose answer is the text "yes" or "no". setPrompt builds the toggle
 * and a text view that holds the answer but is not added to the layout. Each click writes yes or
 * no into that text view, and getAnswer reads it back, returning null while it is empty. The saved
 * answer checks the toggle only when it equals "yes".
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.renvorio.doforms.android.R;

import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.form.api.FormEntryPrompt;

public final class YesNoWidget extends LinearLayout implements FormWidget {

    /**
     * Values written on each click; a saved answer is compared only against yesValue.
     */
    public final String yesValue;
    public final String noValue;
    public TextView textView;
    public ToggleButton toggleButton;


    public YesNoWidget(Context context) {
        super(context);
        
        yesValue = "yes";
        noValue = "no";
    }

    @Override
    public final void clearAnswer() {
        // Emptying the text makes getAnswer return null; the toggle goes back to unchecked.
        textView.setText(null);
        toggleButton.setChecked(false);
    }

    @Override
    public final void setPrompt(FormEntryPrompt prompt) {
        super.setOrientation(LinearLayout.VERTICAL);

        toggleButton = new ToggleButton(super.getContext());
        toggleButton.setText(super.getContext().getString(R.string.ack));
        toggleButton.setTextOff(super.getContext().getString(R.string.ack));
        toggleButton.setTextOn(super.getContext().getString(R.string.acked));
        toggleButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
        toggleButton.setPadding(20, 20, 20, 20);
        toggleButton.setEnabled(!prompt.isReadOnly());
        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The answer changes only on clicks, so a prompt with no saved answer stays
                // unanswered until the toggle is clicked.
                textView.setText(toggleButton.isChecked() ? yesValue : noValue);
            }
        });

        textView = new TextView(super.getContext());
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
        textView.setGravity(Gravity.CENTER);

        TextView answerView = new TextView(super.getContext());

        answerView.setPadding(5, 0, 0, 0);

        String s = prompt.getAnswerText();
        // A saved value other than yes leaves the toggle unchecked, but the text keeps the saved
        // value, so getAnswer returns it unchanged.
        if (s != null) {
            if (s.equals(yesValue)) {
                toggleButton.setChecked(true);
            }
            else {
                toggleButton.setChecked(false);
            }
            textView.setText(s);
        }

        addView(toggleButton);
    }

    @Override
    public IAnswerData getAnswer() {
        // Reads the answer from the text view, not from the toggle's checked state.
        String s = textView.getText().toString();
        if (s == null || s.equals("")) {
            return null;
        }
        else {
            return new StringData(s.toString());
        }
    }

    @Override
    public void setFocus(Context context) {
        InputMethodManager inputManager =
                (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(
                getWindowToken(), 0);
    }

}
