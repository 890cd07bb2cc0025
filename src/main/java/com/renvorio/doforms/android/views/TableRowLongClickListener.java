/*
 * Starts a row drag on long press. It records the row in the table's headerView, which
 * TableRowDragListener moves on drop, passes the row as the drag's local state, and consumes the
 * event.
 */
package com.renvorio.doforms.android.views;

import android.content.ClipData;
import android.view.View;

public final class TableRowLongClickListener implements View.OnLongClickListener {
    public final FixedTableQuesionView table;

    public TableRowLongClickListener(FixedTableQuesionView table) {
        this.table = table;
    }

    @Override
    public final boolean onLongClick(View view) {
        this.table.headerView = view;
        view.startDragAndDrop(ClipData.newPlainText("", ""), new FixedTableQuesionView.RowDragShadowBuilder(this.table, view, view), view, 0);
        return true;
    }
}
