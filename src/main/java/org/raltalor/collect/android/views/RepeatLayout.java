/*
 * Relative layout for a repeat block with a settable background colour and an optional add-new
 * text child that can be wired to a click listener.
 */
package org.raltalor.collect.android.views;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.renvorio.doforms.android.R;

public final class RepeatLayout extends RelativeLayout {

    public void setColor(int color) {
        setBackgroundColor(color);
    }

    public void setNewRepeatOnClickListener(OnClickListener listener) {
        // Nothing happens when no add_new_text child exists. A null listener hides the text with
        // INVISIBLE, which keeps its space in the layout.
        View view = findViewById(R.id.add_new_text);
        if (view != null) {
            if (listener != null) {
                view.setVisibility(View.VISIBLE);
                view.setClickable(true);
                view.setFocusable(true);
                view.setOnClickListener(listener);
            } else {
                view.setVisibility(View.INVISIBLE);
            }
        }
    }

    public RepeatLayout(Context context) {
        super(context);
    }
}
