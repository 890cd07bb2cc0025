package com.renvorio.doforms.android.activities.sketch.style;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.renvorio.doforms.android.activities.sketch.SketchStyle;

/**
 * Fills the area a stroke encloses: the touch points form the outline, closed back to the start.
 */
public final class FillStyle implements SketchStyle {
    public Paint paint;
    public Path path = new Path();

    @Override
    public void setTarget(float x, float y) {
        path.reset();
        path.moveTo(x, y);
    }

    @Override
    public void setColor(int color) {
        int alpha = paint.getAlpha();
        paint.setColor(color);
        paint.setAlpha(alpha);
    }

    @Override
    public void draw(Canvas canvas) {
        // The area is painted as the outline grows, in drawAt.
    }

    @Override
    public void setWidth(float width) {
        paint.setStrokeWidth(width);
    }

    @Override
    public void drawAt(Canvas canvas, float x, float y) {
        path.lineTo(x, y);
        Path closed = new Path(path);
        closed.close();
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(closed, paint);
    }
}
