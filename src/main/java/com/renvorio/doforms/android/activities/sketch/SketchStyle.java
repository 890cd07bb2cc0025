package com.renvorio.doforms.android.activities.sketch;

import android.graphics.Canvas;

/**
 * A brush of the sketch screen: where a stroke starts, its colour and width, and how it paints
 * each new touch point.
 */
public interface SketchStyle {
    /** A stroke starts at x, y. */
    void setTarget(float x, float y);

    void setColor(int color);

    /** Paints what the brush draws on every frame (nothing for brushes that draw in drawAt). */
    void draw(Canvas canvas);

    void setWidth(float width);

    /** The touch moved to x, y. */
    void drawAt(Canvas canvas, float x, float y);
}
