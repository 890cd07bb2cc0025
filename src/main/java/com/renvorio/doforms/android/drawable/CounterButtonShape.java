/*
 * Draws a button face in color with a triangular arrow cut out of its middle, pointing up for
 * Style.UP and down for any other style. draw recomputes the corner and arrow points from the
 * current shape size on each call and stores them in the Point fields. It then paints the
 * rectangle and the triangle as one even-odd path, so the triangle stays unpainted. When filled is
 * set, the triangle is painted afterwards in fillColor.
 */
package com.renvorio.doforms.android.drawable;

import android.content.Context;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.shapes.Shape;

public final class CounterButtonShape extends Shape {
   public CounterButtonShape.Point topLeft;
   public CounterButtonShape.Point topRight;
   public CounterButtonShape.Point bottomRight;
   public CounterButtonShape.Point bottomLeft;
   public CounterButtonShape.Point innerLeft;
   public CounterButtonShape.Point innerRight;
   public CounterButtonShape.Point tip;
   public int color = Color.parseColor("#e9e9e9");
   public final CounterButtonShape.Style style;
   public int fillColor;
   public boolean filled;
   /**
    * Arrow width as a fraction of the shape width: 0.5 by default, and 0.9 in the constructor that
    * takes no colour.
    */
   public float ratio;

   /**
    * fillStyle only sets filled, which is true just for Style.FILL.
    */
   public CounterButtonShape(int color, CounterButtonShape.Style style, CounterButtonShape.Style fillStyle, int fillColor) {
      CounterButtonShape.Style none = CounterButtonShape.Style.UP;
      this.fillColor = -1;
      this.filled = false;
      this.ratio = 0.5F;
      this.color = color;
      this.style = style;
      this.filled = fillStyle == CounterButtonShape.Style.FILL;
      this.fillColor = fillColor;
   }

   public CounterButtonShape(Context context, int color, CounterButtonShape.Style style, CounterButtonShape.Style fillStyle, int fillColor) {
      this(color, style, fillStyle, fillColor);
   }

   /**
    * Colour 0 has zero alpha, so the face is transparent while the larger ratio widens the arrow.
    */
   public CounterButtonShape(CounterButtonShape.Style style, CounterButtonShape.Style fillStyle, int fillColor) {
      this(0, style, fillStyle, fillColor);
      this.ratio = 0.9F;
   }

   @Override
   public final void draw(Canvas canvas, Paint paint) {
      int width = (int)this.getWidth();
      int height = (int)this.getHeight();
      if(width > 0) {
         this.topLeft = new CounterButtonShape.Point(0.0F, 0.0F);
         this.topRight = new CounterButtonShape.Point((float)width, 0.0F);
         this.bottomRight = new CounterButtonShape.Point((float)width, (float)height);
         this.bottomLeft = new CounterButtonShape.Point(0.0F, (float)height);
         // The arrow is an equilateral triangle whose height is sqrt(3)/2 of its width, centred in
         // the shape. Example: a 100 by 60 shape with ratio 0.5 gives arrowWidth 50, arrowHeight
         // about 43.3, initX 25 and initY about 8.35.
         float arrowWidth = this.ratio * (float)width;
         float arrowHeight = (float)(Math.pow(3.0D, 0.5D) / 2.0D * arrowWidth);
         float initX = ((float)width - arrowWidth) / 2.0F;
         float initY = ((float)height - arrowHeight) / 2.0F;
         if(this.style == CounterButtonShape.Style.UP) {
            // width / 2 is integer division, so for odd widths the tip's x rounds down.
            this.tip = new CounterButtonShape.Point((float)(width / 2), initY);
            this.innerLeft = new CounterButtonShape.Point(initX, initY + arrowHeight);
            this.innerRight = new CounterButtonShape.Point(initX + arrowWidth, initY + arrowHeight);
         } else {
            this.innerLeft = new CounterButtonShape.Point(initX, initY);
            this.innerRight = new CounterButtonShape.Point(initX + arrowWidth, initY);
            this.tip = new CounterButtonShape.Point((float)(width / 2), initY + arrowHeight);
         }

         paint.setColor(this.color);
         Path rect = new Path();
         rect.moveTo(this.topLeft.x, this.topLeft.y);
         rect.lineTo(this.topRight.x, this.topRight.y);
         rect.lineTo(this.bottomRight.x, this.bottomRight.y);
         rect.lineTo(this.bottomLeft.x, this.bottomLeft.y);
         rect.close();
         rect.moveTo(this.tip.x, this.tip.y);
         rect.lineTo(this.innerLeft.x, this.innerLeft.y);
         rect.lineTo(this.innerRight.x, this.innerRight.y);
         rect.close();
         paint.setAntiAlias(true);
         paint.setStyle(Paint.Style.FILL_AND_STROKE);
         // EVEN_ODD turns the triangle, which lies inside the rectangle, into a hole in the
         // painted area.
         rect.setFillType(Path.FillType.EVEN_ODD);
         canvas.drawPath(rect, paint);
         // Painted after the hole is cut, so the arrow shows fillColor instead of whatever lies
         // behind the drawable.
         if(this.filled) {
            Path arrow = new Path();
            arrow.moveTo(this.tip.x, this.tip.y);
            arrow.lineTo(this.innerLeft.x, this.innerLeft.y);
            arrow.lineTo(this.innerRight.x, this.innerRight.y);
            arrow.close();
            paint.setColor(this.fillColor);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawPath(arrow, paint);
         }

         canvas.restore();
      }

   }

   /**
    * Plain x, y pair holding one computed point.
    */
   private class Point {
      float x;
      float y;

      Point(float x, float y) {
         this.x = x;
         this.y = y;
      }
   }

   /**
    * UP and DOWN set the arrow direction, and FILL is passed as fillStyle to request a painted
    * arrow.
    */
   public enum Style {
      UP,
      DOWN,
      FILL;

      private Style() {
      }
   }
}
