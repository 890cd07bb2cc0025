/*
 * Paints the swatch of the chosen line thickness. It draws a transparent fill and a 10-pixel frame
 * in the pressed-button resource color, then a vertical sample line drawn at the given thickness.
 */
package com.renvorio.doforms.android.activities;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.shapes.Shape;

import com.renvorio.doforms.android.R;

class SketchSelectedThicknessSwatch extends Shape {
    final NewSketchActivity activity;
    final float thickness;

    public SketchSelectedThicknessSwatch(final NewSketchActivity activity, final float thickness) {
        this.activity = activity;
        this.thickness = thickness;
    }

    @Override
    public void draw(final Canvas canvas, final Paint paint) {
        paint.setStrokeWidth(0.0f);
        paint.setStyle(Paint.Style.FILL);
        // A fully transparent fill leaves whatever is behind the swatch visible inside the frame.
        paint.setColor(Color.TRANSPARENT);
        canvas.drawRect(0.0f, 0.0f, this.getWidth(), this.getHeight(), paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(10.0f);
        paint.setColor(this.activity.getResources().getColor(R.color.new_style_button_pressed_color));
        canvas.drawRect(0.0f, 0.0f, this.getWidth(), this.getHeight(), paint);
        // The sample line gets its own fixed color, separate from the frame color set just above.
        paint.setColor(Color.parseColor("#F0000000"));
        paint.setStrokeWidth(this.thickness);
        // The line runs down the horizontal center, 8 pixels in from the top and bottom: on a
        // shape 60 pixels high it spans y 8 to 52. A larger thickness makes it wider, not longer.
        canvas.drawLine(this.getWidth() / 2.0f, 8.0f, this.getWidth() / 2.0f, this.getHeight() - 8, paint);
    }
}
