/*
 * Extends ShadingShape2 by letting it draw first and then stroking a four-sided outline over it in
 * borderColor2 at borderWidth. The outline sits padding + borderWidth - 1 pixels inside each edge.
 * For each side that fillStyles does not name, when BORDER_ALL is also absent, that side moves
 * padding pixels outward. All four lines are drawn in every case, so the flags change where the
 * lines sit, not which lines appear.
 */
package com.renvorio.doforms.android.drawable;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.EnumSet;

public final class ShadingShape extends ShadingShape2 {

    public ShadingShape(final int _width,
            final int _height,
            final int _borderColor,
            final float _padding,
            final EnumSet<FillStyle> _style,
            final float _borderWidth) {
        super(_width, _height, _padding, _style);
        this.padding = _padding;
        this.borderWidth = _borderWidth;
        this.borderColor2 = _borderColor;
    }

    public final int borderColor2;
    public final float padding;
    public final float borderWidth;

    public Point topLeft2;
    public Point topRight2;
    public Point bottomRight2;
    public Point bottomLeft2;

    @Override
    public final void draw(final Canvas canvas, final Paint paint) {
        int width = (int) getWidth();
        int height = (int) getHeight();
        if (width <= 0) return;

        // The parent paints first so this outline ends up on top.
        super.draw(canvas, paint);
        // Example: padding 4 and borderWidth 2 give delta 5, so on a 100 by 50 shape the outline
        // runs from (5, 5) to (95, 45). Without BORDER_TOP or BORDER_ALL, the top edge moves up to
        // y 1.
        float delta = this.padding + this.borderWidth - 1;
        float lineWidth = this.borderWidth;
        topLeft2 = new Point(0 + lineWidth - 1 + padding,
                             0 + lineWidth - 1 + padding);
        topRight2 = new Point(width - delta,
                              0 + lineWidth - 1 + padding);
        bottomRight2 = new Point(width - delta,
                                 height - delta);
        bottomLeft2 = new Point(0 + lineWidth - 1 + padding,
                                height - delta);

        paint.setStrokeWidth(lineWidth);
        paint.setColor(borderColor2);
        if (!(fillStyles.contains(FillStyle.BORDER_ALL) || fillStyles.contains(FillStyle.BORDER_TOP))) {
            topLeft2.y -= this.padding;
            topRight2.y -= this.padding;
        }
        if (!(fillStyles.contains(FillStyle.BORDER_ALL) || fillStyles.contains(FillStyle.BORDER_RIGHT))) {
            topRight2.x += this.padding;
            bottomRight2.x += this.padding;
        }
        if (!(fillStyles.contains(FillStyle.BORDER_ALL) || fillStyles.contains(FillStyle.BORDER_BOTTOM))) {
            bottomRight2.y += this.padding;
            bottomLeft2.y += this.padding;
        }
        if (!(fillStyles.contains(FillStyle.BORDER_ALL) || fillStyles.contains(FillStyle.BORDER_LEFT))) {
            bottomLeft2.x -= this.padding;
            topLeft2.x -= this.padding;
        }
        canvas.drawLine(topLeft2.x, topLeft2.y, topRight2.x, topRight2.y, paint);
        canvas.drawLine(topRight2.x, topRight2.y, bottomRight2.x, bottomRight2.y, paint);
        canvas.drawLine(bottomRight2.x, bottomRight2.y, bottomLeft2.x, bottomLeft2.y, paint);
        canvas.drawLine(bottomLeft2.x, bottomLeft2.y, topLeft2.x, topLeft2.y, paint);

    }

    /** Which parts of the shape are painted: the fill and each border edge. */
    public enum FillStyle {
        NONE,
        FILL,
        BORDER_ALL,
        BORDER_TOP,
        BORDER_RIGHT,
        BORDER_BOTTOM,
        BORDER_LEFT
    }

    /** A corner of the shape, in pixels. */
    public static final class Point {
        public float x;
        public float y;

        public Point(float x, float y) {
            this.x = x;
            this.y = y;
        }

        /**
         * The shape argument is not stored; this constructor delegates to the two-coordinate one.
         */
        public Point(ShadingShape2 shape, float x, float y) {
            this(x, y);
        }

        @Override
        public String toString() {
            return "(" + x + ", " + y + ")";
        }
    }
}
