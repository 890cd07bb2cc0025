package com.renvorio.doforms.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.shapes.Shape;

/**
 * Fills one row's background as side-by-side vertical strips, one per column, each colored by
 * getCellBackgroundColor for this row.
 */
class FixedTableQuesionView$ShadingScoreCardShape extends Shape {
    final FixedTableQuesionView this$0;
    int[] mColumnWidths;
    int mRow;

    public FixedTableQuesionView$ShadingScoreCardShape(FixedTableQuesionView fixedTableQuesionView, Context c, int row, int[] columnWidths) {
        this.this$0 = fixedTableQuesionView;
        this.mRow = row;
        this.mColumnWidths = columnWidths;
    }

    @Override
    public void draw(Canvas canvas, Paint paint) {
        int width = (int) getWidth();
        int height = (int) getHeight();
        // An unsized shape or null widths draw nothing.
        if (width > 0 && this.mColumnWidths != null) {
            int offsetX = 0;
            // Strips are placed by cumulative width; widths {40,60} fill x from 0 to 40 and from
            // 40 to 100.
            for (int col = 0; col < this.mColumnWidths.length; col++) {
                int rectWidth = this.mColumnWidths[col];
                paint.setColor(this.this$0.getCellBackgroundColor(this.mRow, col));
                canvas.drawRect((float) offsetX, (float) 0, (float) (offsetX + rectWidth), (float) height, paint);
                offsetX += rectWidth;
            }
            canvas.restore();
        }
    }
}
