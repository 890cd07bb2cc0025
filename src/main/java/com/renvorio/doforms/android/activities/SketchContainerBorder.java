/*
 * Draws a black stroked rectangle around the sketch container, with stroke width and inset chosen
 * from the sketch type string given at construction; image sketches get no border.
 */
package com.renvorio.doforms.android.activities;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.shapes.Shape;

class SketchContainerBorder extends Shape
{
    final String             sketchType;
    final NewSketchActivity  outer;

    public SketchContainerBorder(final NewSketchActivity outer, final String sketchType) {
        super();
        this.outer = outer;
        this.sketchType = sketchType;
    }

    @Override
    public void draw(final Canvas canvas, final Paint paint) {
        // Image sketches return before the paint is touched, so nothing is drawn and the paint
        // keeps its settings.
        if ("sketch_type_image".equals(this.sketchType)) {
            return;
        }
        float width = this.getWidth();
        float height = this.getHeight();
        int lineWidth = 2;
        float offset;
        // Drawing type uses a 2 stroke inset by 2, so a 100x80 shape strokes from (2,2) to
        // (98,78); signature uses a 10 stroke and any other type a 2 stroke, both over the full
        // bounds.
        if ("sketch_type_drawing".equals(this.sketchType)) {
            offset = 2.0f;
            width -= offset;
            height -= offset;
        }
        else {
            if ("sketch_type_signature".equals(this.sketchType)) {
                lineWidth = 10;
            }
            offset = 0.0f;
        }
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(lineWidth);
        canvas.drawRect(offset, offset, width, height, paint);
    }
}
