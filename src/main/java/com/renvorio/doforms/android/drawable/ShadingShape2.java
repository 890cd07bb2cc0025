/*
 * Draws a filled rectangle with optional solid border strips sized to the shape's current bounds.
 * draw calls computePoints on every pass to rebuild the outer corner points and the inner ones
 * inset by strokeWidth. It then paints the fill with color and each border strip with borderColor,
 * following the FillStyle flags in fillStyles. On devices whose model is SM-X110 a separate path
 * logs the sizes, clip bounds and matrix, and draws only the bottom strip.
 */
package com.renvorio.doforms.android.drawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.shapes.Shape;
import android.os.Build;
import android.util.Log;

import com.renvorio.doforms.android.drawable.ShadingShape.FillStyle;
import com.renvorio.doforms.android.drawable.ShadingShape.Point;

import java.util.EnumSet;
import java.util.Set;

public class ShadingShape2 extends Shape {

    public final float strokeWidth;
    public final int borderColor;
    /**
     * FillStyle flags read by draw: FILL paints the background, and BORDER_ALL or a single BORDER_
     * side adds the matching strip.
     */
    public final Set fillStyles;
    /**
     * Outer corners of the bounds; they stay null until computePoints runs, which draw does before
     * reading them.
     */
    public Point topLeft;
    public Point topRight;
    public Point bottomRight;
    public Point bottomLeft;
    public int color = Color.parseColor("#e9e9e9");

    /**
     * Inner corners, each inset by strokeWidth from its outer corner, so an outer and an inner
     * point bound a strip strokeWidth thick.
     */
    public Point innerTopRight;
    public Point innerBottomRight;
    public Point innerBottomLeft;


    public ShadingShape2(int color, int borderColor, float strokeWidth,
                        EnumSet<FillStyle> fillStyle) {
        EnumSet.of(FillStyle.NONE);
        this.color = color;
        this.borderColor = borderColor;
        this.strokeWidth = strokeWidth;
        this.fillStyles = fillStyle;
    }

    /**
     * Example: width 100, height 40 and strokeWidth 2 give outer corners from (0,0) to (100,40)
     * and inner corners from (2,2) to (98,38).
     */
    public final void computePoints(int width, int height) {
        float left = 0;
        float top = 0;
        float right = width;
        float bottom = height;
        topLeft = new Point(this, left, top);
        topRight = new Point(this, right, top);
        bottomRight = new Point(this, right, bottom);
        bottomLeft = new Point(this, left, bottom);

        float innerLeft = left + strokeWidth;
        float innerTop = top + strokeWidth;
        float innerRight = right - strokeWidth;
        float innerBottom = bottom - strokeWidth;

        new Point(this, innerLeft, innerTop);
        innerTopRight = new Point(this, innerRight, innerTop);
        innerBottomRight = new Point(this, innerRight, innerBottom);
        innerBottomLeft = new Point(this, innerLeft, innerBottom);
    }

    @Override
    public void draw(Canvas canvas, Paint paint) {
        final int width = (int) getWidth();
        final int height = (int) getHeight();
        // This branch computes the points even when width is 0. After the optional fill it draws
        // only the bottom border strip and ignores the BORDER_ flags.
        if (Build.MODEL.equals("SM-X110")) {
            computePoints(width, height);
            android.graphics.Rect rect2 = canvas.getClipBounds();
            Log.i("g", "draw" + "\twidth " + width + ", height " + height + ", C " + bottomRight + ", D " + bottomLeft + ", C1 " + innerBottomRight + ", D1 " + innerBottomLeft + ", mColor " + color + ", mFillStyle " + fillStyles + ", mStrokeWidth " + strokeWidth +
                    ", clip.width " + rect2.width() + ", clip.height " + rect2.height());

            Matrix m = canvas.getMatrix();
            Log.i("g", "draw matrix: " + m.toShortString());
            int borderColor = this.borderColor;
            int color = this.color;

            paint.setColor(color);
            if (fillStyles.contains(FillStyle.FILL)) {
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRect(0, 0, width, height, paint);
            }

            paint.setColor(borderColor);
            canvas.drawRect(bottomLeft.x, bottomLeft.y, bottomRight.x, bottomRight.y,
                    paint);
            // The bottom strip runs from the inner bottom edge down to the outer bottom edge
            // across the full width.
            canvas.drawRect(bottomLeft.x, innerBottomLeft.y, bottomRight.x, bottomRight.y,
                    paint);
        }else {
            // Nothing is drawn until the shape has a positive width.
            if (width > 0) {
                computePoints(width, height);

                paint.setColor(color);
                // Here the paint keeps its existing style, whereas the device branch sets FILL
                // before filling.
                if (fillStyles.contains(FillStyle.FILL)) {
                    canvas.drawRect(0, 0, width, height, paint);
                }

                paint.setColor(borderColor);
                // Each side is a strokeWidth-thick rectangle. With the example above, top is
                // (0,0)-(100,2), right (98,0)-(100,40), bottom (0,38)-(100,40) and left
                // (0,0)-(2,40), so the corner squares are painted twice.
                if (fillStyles.contains(FillStyle.BORDER_ALL) || fillStyles.contains(FillStyle.BORDER_TOP)) {
                    canvas.drawRect(topLeft.x, topLeft.y, topRight.x, innerTopRight.y, paint);
                }

                if (fillStyles.contains(FillStyle.BORDER_ALL) || fillStyles.contains(FillStyle.BORDER_RIGHT)) {
                    canvas.drawRect(innerTopRight.x, topRight.y, bottomRight.x, bottomRight.y,
                            paint);
                }

                if (fillStyles.contains(FillStyle.BORDER_ALL) || fillStyles.contains(FillStyle.BORDER_BOTTOM)) {
                    canvas.drawRect(bottomLeft.x, innerBottomLeft.y, bottomRight.x, bottomRight.y,
                            paint);
                }

                if (fillStyles.contains(FillStyle.BORDER_ALL) || fillStyles.contains(FillStyle.BORDER_LEFT)) {
                    canvas.drawRect(topLeft.x, topLeft.y, innerBottomLeft.x, bottomLeft.y,
                            paint);
                }
            }
        }
    }
}
