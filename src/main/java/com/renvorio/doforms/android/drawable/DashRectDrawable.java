/*
 * Builds a state-dependent dashed outline: when the view is selected it draws a dashed border in
 * the given color at twice the shading border width, otherwise a dashed border with the shape's
 * own defaults.
 */
package com.renvorio.doforms.android.drawable;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;

import com.renvorio.doforms.android.R;

public class DashRectDrawable extends StateListDrawable {

    public DashRectDrawable(Context context, int borderColor) {
        Resources resource = context.getResources();
        float borderWidth = resource.getDimension(R.dimen.shading_border_width) * 2;

        addState(new int[] {android.R.attr.state_selected},
                new ShapeDrawable(new DashBorderShape(context, borderColor, borderWidth)));

        addState(new int[]{},
                new ShapeDrawable(new DashBorderShape(context)));
    }

}
