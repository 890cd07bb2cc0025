/*
 * Paints an unselected thickness swatch with a transparent fill, a 6-pixel black frame and a
 * vertical sample line drawn at the given thickness.
 */
package com.renvorio.doforms.android.activities;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.shapes.Shape;

class SketchThicknessSwatch extends Shape {
    final NewSketchActivity activity;
    final float thickness;

    public SketchThicknessSwatch(final NewSketchActivity activity, final float thickness) {
        this.activity = activity;
        this.thickness = thickness;
    }

    @Override
    public void draw(final Canvas canvas, final Paint paint) {
        // Width and style are reset because this method leaves the Paint in STROKE style with the
        // sample thickness, and the same Paint may come back on the next call.
        paint.setStrokeWidth(0.0f);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.TRANSPARENT);
        canvas.drawRect(0.0f, 0.0f, this.getWidth(), this.getHeight(), paint);
        paint.setStyle(Paint.Style.STROKE);
        // The 6-pixel black frame matches SketchColorSwatch, while SketchSelectedThicknessSwatch
        // uses a 10-pixel frame in the pressed color to mark the chosen thickness.
        paint.setStrokeWidth(6.0f);
        paint.setColor(Color.BLACK);
        canvas.drawRect(0.0f, 0.0f, this.getWidth(), this.getHeight(), paint);
        paint.setColor(Color.parseColor("#F0000000"));
        paint.setStrokeWidth(this.thickness);
        // The sample line runs down the horizontal center, inset 8 pixels at top and bottom: a
        // 40-pixel-high shape gives a line from y 8 to 32.
        canvas.drawLine(this.getWidth() / 2.0f, 8.0f, this.getWidth() / 2.0f, this.getHeight() - 8, paint);
    }
}
