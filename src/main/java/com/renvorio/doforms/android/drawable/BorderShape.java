package com.renvorio.doforms.android.drawable;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.renvorio.doforms.android.R;

/**
 * Outlines its bounds with a solid line; the edit-text border of shaded forms.
 */
public final class BorderShape extends BorderBaseShape {

    public int borderColor;
    public float borderWidth;

    public BorderShape(Context context) {
        Resources res = context.getResources();
        borderColor = res.getColor(R.color.table_grid_line_color);
        borderWidth = res.getDimension(R.dimen.shading_border_width);
    }

    public BorderShape(Context context, int color) {
        this(context);
        borderColor = color;
    }

    @Override
    public void draw(Canvas canvas, Paint paint) {
        float width = getWidth();
        float height = getHeight();
        if (width <= 0) return;
        paint.setColor(borderColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(borderWidth);
        // The line is kept inside the bounds by half its width.
        float half = borderWidth / 2;
        canvas.drawRect(half, half, width - half, height - half, paint);
    }
}
