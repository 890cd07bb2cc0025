package com.renvorio.doforms.android.views;

import android.graphics.Point;
import android.view.View;

/**
 * The drag shadow covers the whole dragged view.
 */
class FixedTableQuesionView$2 extends View.DragShadowBuilder {
    final FixedTableQuesionView this$0;
    final View val$v;

    public FixedTableQuesionView$2(FixedTableQuesionView fixedTableQuesionView, View dragView, View view) {
        super(dragView);
        this.this$0 = fixedTableQuesionView;
        this.val$v = view;
    }

    @Override
    public void onProvideShadowMetrics(Point p1, Point p2) {
        p1.set(this.val$v.getWidth(), this.val$v.getHeight());
        // The touch point sits at half the sequence column width and half the row height.
        p2.set(FixedTableQuesionView.getSequenceColWidthOf(this.this$0) / 2, this.val$v.getHeight() / 2);
    }
}
