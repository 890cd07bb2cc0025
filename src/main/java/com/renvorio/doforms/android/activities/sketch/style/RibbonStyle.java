/*
 * Draws a ribbon-like stroke from an array of painters that each chase a shared anchor point.
 * setTarget moves the anchor and snaps every painter onto it, while drawAt moves only the anchor.
 * Each draw call then advances every painter one eased step and draws the segment it travelled, so
 * lines appear only when draw runs.
 */
package com.renvorio.doforms.android.activities.sketch.style;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.renvorio.doforms.android.activities.sketch.SketchStyle;

public final class RibbonStyle implements SketchStyle {

  public RibbonStyle$Painter[] painters;
  public Paint paint;
  public float anchorX;
  public float anchorY;
  
  /* Set drawing target */
  @Override
  public final void setTarget(float x, float y) {
      this.anchorX = x;
      this.anchorY = y;
      for (RibbonStyle$Painter p : this.painters) {
          p.dx = x;
          p.dy = y;
      }
  }
  
  /* Set drawing color */
  @Override
  public final void setColor(int color) {
      // Paint.setColor replaces the alpha as well, so alpha 25 is applied after it.
      this.paint.setColor(color);
      this.paint.setAlpha(25);
  }
  
  /* Draw */
  @Override
  public final void draw(Canvas canvas) {
      RibbonStyle$Painter[] painterArray = this.painters;
      int i = 0;
      while (i < painterArray.length) {
          RibbonStyle$Painter p = painterArray[i];
          float dX = p.dx;
          float dY = p.dy;
          // The step grows with the painter's offset from the anchor, scaled by div and damped by
          // ease, and the position then moves against it. For example, with ax 0, an offset of 10,
          // div 0.1 and ease 0.5, ax becomes 0.5 and dx drops by 0.5.
          p.ax = (p.ax + (dX - anchorX) * p.div) * p.ease;
          p.dx = (dX - p.ax);
          p.ay = (p.ay + (dY - anchorY) * p.div) * p.ease;
          p.dy = (dY - p.ay);
          canvas.drawLine(dX, dY, p.dx, p.dy, this.paint);

          i++;
      }
  }
  
  
  /* Set the stroke width */
  @Override
  public final void setWidth(float width) {
      this.paint.setStrokeWidth(width);
  }

  /* Move the anchor; lines are drawn in draw() */
  @Override
  public final void drawAt(Canvas canvas, float x, float y)
  {
    this.anchorX = x;
    this.anchorY = y;
  }
}
