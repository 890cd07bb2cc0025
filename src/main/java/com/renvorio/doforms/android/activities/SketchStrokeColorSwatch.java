/*
 * Fills the shape's bounds with the activity's current stroke color, so the swatch shows whatever
 * strokeColor holds when it is drawn.
 */
package com.renvorio.doforms.android.activities;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.shapes.Shape;

class SketchStrokeColorSwatch extends Shape {
    final NewSketchActivity activity;

    public SketchStrokeColorSwatch(final NewSketchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void draw(final Canvas canvas, final Paint paint) {
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(5.0f);
        // strokeColor is read on every draw, so the next redraw after SketchColorClickListener
        // changes it shows the new color.
        paint.setColor(this.activity.strokeColor);
        canvas.drawRect(0.0f, 0.0f, this.getWidth(), this.getHeight(), paint);
    }
}
