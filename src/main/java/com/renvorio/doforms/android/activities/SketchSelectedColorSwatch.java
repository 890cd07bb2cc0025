/*
 * Paints the swatch of the chosen color as a fill in that color framed by a 10-pixel outline in
 * the pressed-button resource color. This frame is thicker than the 6-pixel black outline that
 * SketchColorSwatch draws for unselected swatches.
 */
package com.renvorio.doforms.android.activities;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.shapes.Shape;

import com.renvorio.doforms.android.R;

class SketchSelectedColorSwatch extends Shape {
    final NewSketchActivity activity;
    final int color;

    public SketchSelectedColorSwatch(final NewSketchActivity activity, final int color) {
        this.activity = activity;
        this.color = color;
    }

    @Override
    public void draw(final Canvas canvas, final Paint paint) {
        // Style and width are reset because this method ends with the Paint in STROKE style at
        // width 10, and the same Paint may come back on the next call.
        paint.setStrokeWidth(0.0f);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(this.color);
        canvas.drawRect(0.0f, 0.0f, this.getWidth(), this.getHeight(), paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(10.0f);
        // The frame color is read from resources on every draw instead of being cached in a field.
        paint.setColor(this.activity.getResources().getColor(R.color.new_style_button_pressed_color));
        canvas.drawRect(0.0f, 0.0f, this.getWidth(), this.getHeight(), paint);
    }
}
