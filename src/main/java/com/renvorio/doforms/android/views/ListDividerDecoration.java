/*
 * Draws a horizontal divider line beneath rows of a RecyclerView. getItemOffsets reserves
 * dividerHeight pixels under every item. onDrawOver then paints the shared ShapeDrawable into that
 * gap, but only for rows of a ProjectFormChooserAdapter that the adapter reports as needing one.
 * The drawable's shape reads its fill colour back from this decoration each time it draws.
 */
package com.renvorio.doforms.android.views;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.renvorio.doforms.android.adapters.ProjectFormChooserAdapter;

public final class ListDividerDecoration extends RecyclerView.ItemDecoration {
    public final ShapeDrawable dividerDrawable;
    public final int dividerHeight;
    public int dividerPadding;

    public ListDividerDecoration(final int dividerHeight, int dividerPadding) {
        // The shape keeps a reference to this object and reads dividerPadding only at draw time,
        // so the field can still be assigned after the drawable is built.
        this.dividerDrawable = new ShapeDrawable(new ItemDecorationShape(this));
        this.dividerPadding = 0;
        // The intrinsic height makes each drawn divider exactly dividerHeight tall, matching the
        // gap reserved in getItemOffsets.
        this.dividerDrawable.setIntrinsicHeight(dividerHeight);
        this.dividerHeight = dividerHeight;
        this.dividerPadding = dividerPadding;
    }

    @Override
    public final void getItemOffsets(final Rect rect, final View view, final RecyclerView recyclerView, final RecyclerView.State state) {
        // The gap is reserved below every item, including rows where onDrawOver draws nothing, so
        // those rows keep an empty strip of the same height.
        rect.bottom = this.dividerHeight;
    }

    // Draws the divider below every child that the adapter reports as a selectable cell.
    @Override
    public final void onDrawOver(final Canvas canvas, final RecyclerView recyclerView, final RecyclerView.State state) {
        final int paddingLeft = recyclerView.getPaddingLeft();
        final int width = recyclerView.getWidth();
        final int right = width - recyclerView.getPaddingRight();
        for (int childCount = recyclerView.getChildCount(), i = 0; i < childCount; ++i) {
            final View child = recyclerView.getChildAt(i);
            if (recyclerView.getAdapter() instanceof ProjectFormChooserAdapter) {
                ProjectFormChooserAdapter adapter = (ProjectFormChooserAdapter) recyclerView.getAdapter();
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(child);
                adapter.getClass();
                if (ProjectFormChooserAdapter.needsDivider(holder)) {
                    // The divider starts just below the child's bottom margin. For example, a
                    // child ending at 100 with a bottom margin of 4 and a divider height of 2 gets
                    // bounds from 104 to 106, inset by the list's left and right padding.
                    final int top = child.getBottom() + ((RecyclerView.LayoutParams) child.getLayoutParams()).bottomMargin;
                    this.dividerDrawable.setBounds(paddingLeft, top, right, this.dividerDrawable.getIntrinsicHeight() + top);
                    this.dividerDrawable.draw(canvas);
                }
            }
        }
    }

    /** The divider line: its bounds filled with the colour given as the second constructor value. */
    static final class ItemDecorationShape extends android.graphics.drawable.shapes.Shape {
        final ListDividerDecoration decoration;

        ItemDecorationShape(ListDividerDecoration decoration) {
            this.decoration = decoration;
        }

        @Override
        public void draw(Canvas canvas, android.graphics.Paint paint) {
            paint.setColor(decoration.dividerPadding);
            paint.setStyle(android.graphics.Paint.Style.FILL);
            canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        }
    }
}
