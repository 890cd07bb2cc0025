/*
 * Paints an unselected color swatch by filling the shape's bounds with the given color and then
 * outlining them in black with a 6-pixel stroke.
 */
package com.renvorio.doforms.android.activities;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.shapes.Shape;

class SketchColorSwatch extends Shape {
    final NewSketchActivity activity;
    final int color;

    public SketchColorSwatch(final NewSketchActivity activity, final int color) {
        this.activity = activity;
        this.color = color;
    }

    @Override
    public void draw(final Canvas canvas, final Paint paint) {
        // Stroke width and style are reset first because this method leaves the Paint in STROKE
        // style at width 6, and a later call may get the same Paint back.
        paint.setStrokeWidth(0.0f);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(this.color);
        canvas.drawRect(0.0f, 0.0f, this.getWidth(), this.getHeight(), paint);
        // The outline is drawn second so it lies on top of the fill's edge.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6.0f);
        paint.setColor(Color.BLACK);
        canvas.drawRect(0.0f, 0.0f, this.getWidth(), this.getHeight(), paint);
    }
}
