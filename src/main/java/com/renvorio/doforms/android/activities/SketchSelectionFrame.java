/*
 * Draws a 10-pixel rectangle outline over the full shape bounds in the activity's pressed-button
 * color, read from resources on each draw; the passed paint is changed in place.
 */
package com.renvorio.doforms.android.activities;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.shapes.Shape;

import com.renvorio.doforms.android.R;

class SketchSelectionFrame extends Shape
{
    final NewSketchActivity outer;
    public SketchSelectionFrame(final NewSketchActivity outer) {
        super();
        this.outer = outer;
    }

    @Override
    public void draw(final Canvas canvas, final Paint paint) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(10.0f);
        paint.setColor(this.outer.getResources().getColor(R.color.new_style_button_pressed_color));
        canvas.drawRect(0.0f, 0.0f, this.getWidth(), this.getHeight(), paint);
    }
}
