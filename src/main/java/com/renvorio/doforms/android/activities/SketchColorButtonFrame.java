/*
 * Draws a rectangular outline in the pressed-button resource color around the whole shape, as a
 * frame for a color button.
 */
package com.renvorio.doforms.android.activities;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.shapes.Shape;

import com.renvorio.doforms.android.R;

class SketchColorButtonFrame extends Shape {
    final NewSketchActivity activity;

    public SketchColorButtonFrame(final NewSketchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void draw(final Canvas canvas, final Paint paint) {
        paint.setStyle(Paint.Style.STROKE);
        // The 5-pixel stroke is centered on the rectangle's edge, so about half of it falls
        // outside the shape's bounds.
        paint.setStrokeWidth(5.0f);
        paint.setColor(this.activity.getResources().getColor(R.color.new_style_button_pressed_color));
        canvas.drawRect(0.0f, 0.0f, this.getWidth(), this.getHeight(), paint);
    }
}
