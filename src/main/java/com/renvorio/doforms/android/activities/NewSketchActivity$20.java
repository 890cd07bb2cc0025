package com.renvorio.doforms.android.activities;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.shapes.Shape;

/**
 * Swatch for the current stroke colour. strokeColor is read on each draw, so later colour changes
 * appear on redraw. The stroke width has no effect with FILL style.
 */
class NewSketchActivity$20 extends Shape {
    final /* synthetic */ NewSketchActivity this$0;

    public NewSketchActivity$20(final NewSketchActivity this$0) {
        this.this$0 = this$0;
    }

    @Override
    public void draw(final Canvas canvas, final Paint paint) {
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(5.0f);
        paint.setColor(this.this$0.strokeColor);
        canvas.drawRect(0.0f, 0.0f, this.getWidth(), this.getHeight(), paint);
    }
}
