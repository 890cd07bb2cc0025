/*
 * Paints a rounded rectangle in borderColor over the whole bounds, then a second rounded rectangle
 * in fillColor, inset by inset on every side. The visible border is therefore a band inset pixels
 * wide. The corner points are recomputed from the shape size on each draw and kept in the Point
 * fields.
 */
package com.renvorio.doforms.android.drawable;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.shapes.Shape;

import com.renvorio.doforms.android.R;

public final class RoundCornerBorderShape extends Shape {
    public Point topLeft;
    public Point topRight;
    public Point bottomRight;
    public Point bottomLeft;

    public Point innerTopLeft;
    public Point innerTopRight;
    public Point innerBottomRight;
    public Point innerBottomLeft;

    public final int fillColor;
    public int borderColor = 0xff000000;
    public float cornerRadius = 0.f;

    public final float inset;

    private class Point {
        float x, y;
        Point(final float _x, final float _y) {
            this.x = _x;
            this.y = _y;
        }
    }

    /**
     * A negative _cornerRadius is ignored, which leaves square corners with radius 0.
     */
    public RoundCornerBorderShape(final Context _context,
            final int _fillColor,
            final int _borderColor,
            final float _padding,
            final float _cornerRadius) {
        Resources res = _context.getResources();
        float borderWidth = res.getDimension(R.dimen.shading_border_width);
        this.fillColor = _fillColor;
        this.borderColor = _borderColor;
        this.inset = _padding;
        if (_cornerRadius >= 0)
            this.cornerRadius = _cornerRadius;
    }
    @Override
    public final void draw(final Canvas canvas, final Paint paint) {
        float width = getWidth();
        float height = getHeight();
        if (width <= 0) return;

        topLeft = new Point(0, 0);
        topRight = new Point(width, 0);
        bottomRight = new Point(width, height);
        bottomLeft = new Point(0, height);

        innerTopLeft = new Point(0 + inset, 0 + inset);
        innerTopRight = new Point(width - inset, 0 + inset);
        innerBottomRight = new Point(width - inset, height - inset);
        innerBottomLeft = new Point(0 + inset, height - inset);

        paint.setColor(borderColor);
        // Each arcTo uses a square box of side d = 2 * radius in one corner and sweeps 90 degrees,
        // starting at 180, -90, 0 and -270 in turn; -270 is the same start angle as 90. The first
        // arc moves the pen, and each later arc adds a straight edge from the end of the previous
        // one.
        float d = cornerRadius * 2.0f;
        Path p = new Path();
        p.arcTo(new RectF(topLeft.x, topLeft.y, topLeft.x + d, topLeft.y + d), 180, 90, true);
        p.arcTo(new RectF(topRight.x - d, topRight.y, topRight.x, topRight.y + d), -90, 90);
        p.arcTo(new RectF(bottomRight.x - d, bottomRight.y - d, bottomRight.x,bottomRight.y), 0, 90);
        p.arcTo(new RectF(bottomLeft.x, bottomLeft.y - d, bottomLeft.x + d, bottomLeft.y), -270, 90);
        // Uses whatever style the caller's paint has; with a filling style the open path is closed
        // implicitly.
        canvas.drawPath(p, paint);

        // Shrinks the inner diameter by twice the inset, so the inner corners stay concentric with
        // the outer ones, with zero as the floor. Example: radius 8 and inset 2 give outer d 16
        // and inner d 12 (radius 6), while inset 10 gives 0 and square inner corners.
        d = d - 2 * inset >= 0 ? d - 2 * inset : 0;
        paint.setColor(fillColor);
        Path p2 = new Path();
        p2.arcTo(new RectF(innerTopLeft.x, innerTopLeft.y, innerTopLeft.x + d, innerTopLeft.y + d), 180, 90, true);
        p2.arcTo(new RectF(innerTopRight.x - d, innerTopRight.y, innerTopRight.x, innerTopRight.y + d), -90, 90);
        p2.arcTo(new RectF(innerBottomRight.x - d, innerBottomRight.y - d, innerBottomRight.x,innerBottomRight.y), 0, 90);
        p2.arcTo(new RectF(innerBottomLeft.x, innerBottomLeft.y - d, innerBottomLeft.x + d, innerBottomLeft.y), -270, 90);
        canvas.drawPath(p2, paint);

        canvas.restore();
    }

}
