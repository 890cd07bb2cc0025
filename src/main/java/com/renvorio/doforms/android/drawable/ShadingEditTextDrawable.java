/*
 * Gives an edit field a border that switches to the selected-cell color while the field has focus
 * and otherwise uses BorderShape's default look.
 */
package com.renvorio.doforms.android.drawable;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;

import com.renvorio.doforms.android.R;

public class ShadingEditTextDrawable extends StateListDrawable {

    public ShadingEditTextDrawable(Context context) {
        addState(new int[] {android.R.attr.state_focused},
                new ShapeDrawable(new BorderShape(context,
                        context.getResources().getColor(R.color.cell_border_selected_color))
                )
        );

        // The empty state set matches any state, so it must stay last or it would hide the focused
        // entry.
        addState(new int[]{},
                new ShapeDrawable(new BorderShape(context)));
    }
}
