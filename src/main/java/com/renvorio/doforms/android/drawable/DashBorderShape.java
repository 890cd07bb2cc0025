/*
 * Strokes a dashed rectangle along the full bounds of the shape, 10 pixels on and 10 off, in
 * borderColor at borderWidth. The resource constructor supplies the default colour and width. The
 * other constructor and ShapeStateListDrawable overwrite them afterwards.
 */
package com.renvorio.doforms.android.drawable;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.drawable.shapes.Shape;

import com.renvorio.doforms.android.R;

public final class DashBorderShape extends Shape {

    public Point topLeft;
    public Point bottomRight;
    public float borderWidth;

    /**
     * Every constructor reaches the resource constructor, which replaces this initial value.
     */
    public int borderColor = Color.parseColor("#cccccc");

    private class Point {
        float x, y;
        Point(final float _x, final float _y) {
            this.x = _x;
            this.y = _y;
        }
    }

    public DashBorderShape(final Context _context) {
        Resources res = _context.getResources();
        borderColor = res.getColor(R.color.gray_light);
        borderWidth = res.getDimension(R.dimen.shading_border_width);
    }

    /** A dashed border in the given colour and width. */
    public DashBorderShape(final Context _context, final int _borderColor, final float _borderWidth) {
        this(_context);
        borderColor = _borderColor;
        borderWidth = _borderWidth;
    }

    @Override
    public final void draw(Canvas canvas, Paint paint) {
        float width = getWidth();
        float height = getHeight();
        // Nothing is drawn until the shape has a positive width.
        if (width <= 0) return;

        final float padding = 0.f;
        topLeft = new Point(0 + padding, 0 + padding);
        Point topRight = new Point(width - padding, 0 + padding);
        bottomRight = new Point(width - padding, height - padding);
        Point bottomLeft = new Point(0 + padding, height - padding);

        paint.setColor(borderColor);
        paint.setStyle(Paint.Style.STROKE);

        paint.setStrokeWidth(borderWidth);
        paint.setPathEffect(new DashPathEffect(new float[] {10, 10}, 0));
        canvas.drawRect(topLeft.x, topLeft.y, bottomRight.x, bottomRight.y, paint);

        canvas.restore();
    }

}
