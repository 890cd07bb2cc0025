package com.renvorio.doforms.android.activities.sketch.style;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

import com.renvorio.doforms.android.activities.sketch.SketchStyle;

import java.util.ArrayList;

/**
 * A scribble: each new point is joined to the last one, and to a few of the earlier points of the
 * stroke with faint lines (mode 0: the last 5, mode 1: every 2nd of the last 10, mode 2: the last
 * 20 that lie close by).
 */
public final class ScribbleStyle implements SketchStyle {
    public ArrayList points;
    public Paint paint;
    public final int mode;

    public ScribbleStyle(int mode) {
        this.mode = mode;
    }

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
    }

    @Override
    public void draw(Canvas canvas) {
        // Lines are drawn in drawAt.
    }

    @Override
    public void setWidth(float width) {
        paint.setStrokeWidth(width);
    }

    @Override
    public void drawAt(Canvas canvas, float x, float y) {
        PointF current = new PointF(x, y);
        int size = points.size();
        if (size > 0) {
            PointF last = (PointF) points.get(size - 1);
            canvas.drawLine(last.x, last.y, x, y, paint);
        }
        int reach = mode == 0 ? 5 : mode == 1 ? 10 : 20;
        int step = mode == 1 ? 2 : 1;
        for (int i = size - 2; i >= 0 && i >= size - reach; i -= step) {
            PointF p = (PointF) points.get(i);
            float dx = p.x - x;
            float dy = p.y - y;
            if (mode != 2 || dx * dx + dy * dy < 2500.0F) {
                canvas.drawLine(p.x, p.y, x, y, paint);
            }
        }
        points.add(current);
    }
}
