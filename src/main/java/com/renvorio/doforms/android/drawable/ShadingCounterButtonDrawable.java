/*
 * Supplies a filled counter-button background whose fill and border change with selection and
 * press state, each state backed by its own CounterButtonShape; the StateListDrawable uses the
 * first entry whose states match, so the order of entries decides the result.
 */
package com.renvorio.doforms.android.drawable;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.drawable.CounterButtonShape.Style;

public class ShadingCounterButtonDrawable extends StateListDrawable {

    public ShadingCounterButtonDrawable(Context context, int borderColor, Style borderStyle, int bkgColor, int pressColor) {
        // Excluding pressed lets a selected button that is being pressed fall through to the
        // pressed entry, so pressColor shows as the fill only while a selected button is at rest.
        addState(new int[]{android.R.attr.state_selected, -android.R.attr.state_pressed},
                new ShapeDrawable(new CounterButtonShape(context, borderColor, borderStyle,
                        Style.FILL, pressColor)));

        addState(new int[] {android.R.attr.state_pressed},
                new ShapeDrawable(new CounterButtonShape(context,
                        context.getResources().getColor(R.color.new_style_button_pressed_color),
                        borderStyle,
                        Style.FILL,
                        bkgColor))
        );

        addState(new int[]{},
                new ShapeDrawable(new CounterButtonShape(context, borderColor, borderStyle,
                        Style.FILL, bkgColor)));
    }

}
