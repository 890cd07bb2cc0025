package com.renvorio.doforms.android.activities.sketch.style;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

import com.renvorio.doforms.android.activities.sketch.SketchStyle;

import java.util.ArrayList;

/**
 * A glowing line: a wide, faint halo in the brush colour under the line itself.
 */
public final class GlowStyle implements SketchStyle {
    public ArrayList points;
    public Paint paint;
    public Paint haloPaint;

    @Override
    public void setTarget(float x, float y) {
        points.clear();
        points.add(new PointF(x, y));
    }

    @Override
    public void setColor(int color) {
        int alpha = paint.getAlpha();
        paint.setColor(color);
        paint.setAlpha(alpha);
        haloPaint.setColor(color);
        haloPaint.setAlpha(alpha / 3);
    }

    @Override
    public void draw(Canvas canvas) {
        // Lines are drawn in drawAt.
    }

    @Override
    public void setWidth(float width) {
        paint.setStrokeWidth(width);
        // The halo spreads three times as wide as the line.
        haloPaint.setStrokeWidth(width * 3);
    }

    @Override
    public void drawAt(Canvas canvas, float x, float y) {
        int size = points.size();
        if (size > 0) {
            PointF last = (PointF) points.get(size - 1);
            haloPaint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            canvas.drawLine(last.x, last.y, x, y, haloPaint);
            canvas.drawLine(last.x, last.y, x, y, paint);
        }
        points.add(new PointF(x, y));
    }
}
