/*
 * Draws a web of lines from each new point to the earlier points near it, in one of two modes
 * fixed at construction. drawAt does all the work: it appends the point to points and draws onto
 * the given canvas at once, while setTarget and draw do nothing. Mode 0 links points within a
 * squared distance of 4000 at random and overshoots both ends of each line. Any other mode links
 * every point within a squared distance of 1000. Each call scans every point so far, so the cost
 * grows with the stroke.
 */
package com.renvorio.doforms.android.activities.sketch.style;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

import com.renvorio.doforms.android.activities.sketch.SketchStyle;

import java.util.ArrayList;

public final class WebStyle implements SketchStyle {
  public ArrayList points;
  public Paint paint;
  /* 0: jittered lines to nearby points, otherwise: plain lines to nearby points */
  public final int mode;

  public WebStyle(int mode) {
    this.mode = mode;
  }

  private final void drawSketchy(Canvas canvas) {}

  private final void drawWeb(Canvas canvas) {}

  private final void setTargetSketchy(float x, float y) {}

  private final void setTargetWeb(float x, float y) {}

  @Override
  public final void setTarget(float x, float y) {
    // nothing to track for either mode
  }

  @Override
  public final void setColor(int color) {
    // Mode 0 forces alpha 25 after the colour; other modes keep the colour's alpha, which drawAt
    // then overrides for each line.
    switch (mode) {
      case 0:
        this.paint.setColor(color);
        this.paint.setAlpha(25);
        return;
      default:
        this.paint.setColor(color);
        return;
    }
  }

  @Override
  public final void draw(Canvas canvas) {
    // lines are drawn in drawAt
  }

  @Override
  public final void setWidth(float width) {
    this.paint.setStrokeWidth(width);
  }

  /* Add the point and draw lines to the nearby earlier points */
  @Override
  public final void drawAt(Canvas canvas, float x, float y)
  {
    switch (mode) {
      case 0:
      {
        PointF current = new PointF(x, y);
        this.points.add(current);
        int size = this.points.size();
        for (int j = 0; j < size; j++)
        {
          PointF point = (PointF)this.points.get(j);
          float dx = point.x - current.x;
          float dy = point.y - current.y;
          // scale lies in (-1, 0], so the offsets push the start away from the earlier point and
          // the end past it by the same random share of the gap. The end also gets up to 2 px of
          // jitter.
          float scale = (float) -Math.random();
          float distSq = dy * dy + dx * dx;
          // A point is linked with probability 1 - distSq/4000, so at distSq 1000 that is 75% and
          // near 4000 almost never. The new point is in the list too and, at distance 0, nearly
          // always passes.
          if (distSq < 4000.0F && Math.random() > distSq / 4000.0F)
          {
            float offsetX = dx * scale;
            float offsetY = dy * scale;
            canvas.drawLine(current.x + offsetX, current.y + offsetY,
                (float) Math.random() * 2.0F + (point.x - offsetX),
                (float) Math.random() * 2.0F + (point.y - offsetY), this.paint);
          }
        }
        return;
      }
      default:
      {
        PointF current = new PointF(x, y);
        this.points.add(current);
        int size = this.points.size();
        for (int j = 0; j < size; j++)
        {
          PointF point = (PointF)this.points.get(j);
          float dx = point.x - current.x;
          float dy = point.y - current.y;
          // The squared distance is truncated to an int; below 1000 the integer division distSq /
          // 1000 is 0, so each line is drawn with alpha 30.
          int distSq = (int) (dy * dy + dx * dx);
          if (distSq < 1000)
          {
            this.paint.setAlpha((1 - distSq / 1000) * 30);
            canvas.drawLine(current.x, current.y, point.x, point.y, this.paint);
          }
        }
        return;
      }
    }
  }
}
