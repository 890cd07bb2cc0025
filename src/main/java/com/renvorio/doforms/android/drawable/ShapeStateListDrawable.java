/*
 * Builds state-list backgrounds from the custom shapes. They are dashed borders that thicken and
 * take the given colour when selected, counter buttons with separate selected, pressed and default
 * faces, or a single table grid border. States are added most specific first because
 * StateListDrawable uses the first entry whose states match, and the empty state set added last is
 * the fallback.
 */
package com.renvorio.doforms.android.drawable;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.drawable.CounterButtonShape.Style;

public final class ShapeStateListDrawable extends StateListDrawable {
    public ShapeStateListDrawable(final Context _context, final int _borderColor) {
        super();
        Resources res = _context.getResources();
        // The selected border is twice the resource border width.
        float borderWidth = res.getDimension(R.dimen.shading_border_width) * 2.f;
        DashBorderShape selectedShape = new DashBorderShape(_context);
        selectedShape.borderColor = _borderColor;
        selectedShape.borderWidth = borderWidth;
        this.addState(new int[] { android.R.attr.state_selected }, new ShapeDrawable(selectedShape));
        this.addState(new int[] { }, new ShapeDrawable(new DashBorderShape(_context)));
    }

    public ShapeStateListDrawable(final Context _context,
            final int _color,
            final Style _style,
            final int _fillNormalColor,
            final int _fillColor) {
        super();
        // Selected but not pressed shows _fillColor in the arrow. A pressed view, selected or not,
        // falls through to the next entry, which has the pressed face colour and the normal arrow
        // fill.
        this.addState(new int[] { android.R.attr.state_selected, -android.R.attr.state_pressed },
                new ShapeDrawable(new CounterButtonShape(_color, _style, Style.FILL, _fillColor)));
        this.addState(new int[] { android.R.attr.state_pressed },
                new ShapeDrawable(new CounterButtonShape(_context.getResources().getColor(R.color.new_style_button_pressed_color), _style, Style.FILL, _fillNormalColor)));
        this.addState(new int[] { },
                new ShapeDrawable(new CounterButtonShape(_color, _style, Style.FILL, _fillNormalColor)));
    }

    public ShapeStateListDrawable(final Context _context) {
        super();
        Resources res = _context.getResources();
        this.addState(new int[] { }, new ShapeDrawable(new TableBorderShape(_context, res.getColor(R.color.table_grid_line_color), 1.f)));
    }
}
