/*
 * Outlines the shape's bounds with four lines in lineColor and strokeWidth, recomputing the corner
 * points from the current size on each draw.
 */
package com.renvorio.doforms.android.drawable;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.shapes.Shape;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.drawable.ShadingShape.Point;

public final class TableBorderShape extends Shape {

    public int lineColor = Color.LTGRAY;
    public float strokeWidth = 1.0F;

    public Point topLeft;
    public Point topRight;
    public Point bottomRight;
    public Point bottomLeft;

    public TableBorderShape(Context context, int col, float borderWidth) {
        Resources res = context.getResources();
        res.getColor(R.color.table_grid_line_color);
        // The color passed in as col becomes the line color, and borderWidth becomes the stroke
        // width.
        lineColor = col;
        strokeWidth = borderWidth;
    }

    @Override
    public final void draw(Canvas canvas, Paint paint) {
        final int width = (int) getWidth();
        final int height = (int) getHeight();

        // The right and bottom lines sit strokeWidth inside the edge. For example, width 100,
        // height 50 and strokeWidth 1 draw lines along y=0, x=99, y=49 and x=0.
        if (width > 0) {

            topLeft = new Point(0, 0);
            topRight = new Point(width - strokeWidth, 0);
            bottomRight = new Point(width - strokeWidth, height - strokeWidth);
            bottomLeft = new Point(0, height - strokeWidth);

            paint.setColor(lineColor);
            // The stroke width sets each line's thickness, centred on its coordinates.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);

            canvas.drawLine(topLeft.x, topLeft.y, topRight.x, topRight.y, paint);
            canvas.drawLine(topRight.x, topRight.y, bottomRight.x, bottomRight.y, paint);
            canvas.drawLine(bottomRight.x, bottomRight.y, bottomLeft.x, bottomLeft.y, paint);
            canvas.drawLine(bottomLeft.x, bottomLeft.y, topLeft.x, topLeft.y, paint);

            canvas.restore();
        }
    }
}
