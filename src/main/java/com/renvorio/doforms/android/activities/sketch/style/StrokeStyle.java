package com.renvorio.doforms.android.activities.sketch.style;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.renvorio.doforms.android.activities.sketch.SketchStyle;

/**
 * A pen: joins each touch point to the one before with a straight line. Types 0, 2 and 4 draw
 * with round ends (soft marker, eraser white, plain pen); the others with square ends.
 */
public final class StrokeStyle implements SketchStyle {
    public Paint paint;
    public final int type;
    public float lastX;
    public float lastY;

    public StrokeStyle(int type) {
        this.type = type;
    }

    @Override
    public void setTarget(float x, float y) {
        lastX = x;
        lastY = y;
    }

    @Override
    public void setColor(int color) {
        // Keeps the brush's own transparency.
        int alpha = paint.getAlpha();
        paint.setColor(color);
        paint.setAlpha(alpha);
    }

    @Override
    public void draw(Canvas canvas) {
        // Strokes are painted as the touch moves, in drawAt.
    }

    @Override
    public void setWidth(float width) {
        paint.setStrokeWidth(width);
    }

    @Override
    public void drawAt(Canvas canvas, float x, float y) {
        paint.setStrokeCap(type % 2 == 0 ? Paint.Cap.ROUND : Paint.Cap.SQUARE);
        canvas.drawLine(lastX, lastY, x, y, paint);
        lastX = x;
        lastY = y;
    }
}
