/*
 * Draws table grid borders in the grid line color at the given width, optionally adding a selected
 * state whose border uses the selected-cell color at double the width.
 */
package com.renvorio.doforms.android.drawable;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;

import com.renvorio.doforms.android.R;

public class TableBordertDrawable extends StateListDrawable {


    public TableBordertDrawable(Context context) {
        // Plain grid border: no selected state and a line width of 1.
        this(context, false, 1);
    }

    public TableBordertDrawable(Context context, boolean useSelected, float lineW) {
        Resources resource = context.getResources();

        // Without useSelected only the catch-all entry exists, so selection changes nothing; with
        // it, for example, lineW 1.5 gives a selected border width of 3.
        if (useSelected) {
            addState(new int[] {android.R.attr.state_selected},
                    new ShapeDrawable(
                            new TableBorderShape(context,
                                    resource.getColor(R.color.cell_border_selected_color),
                                    2 * lineW)
                    )
            );
        }

        addState(new int[]{}, new ShapeDrawable(
                new TableBorderShape(context,
                        resource.getColor(R.color.table_grid_line_color),
                        lineW)));

    }
}
