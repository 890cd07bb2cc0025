/*
 * Handles drag-and-drop reordering of rows in a FixedTableQuesionView. TableRowLongClickListener
 * stores the pressed row in the view's headerView field before the drag starts. This listener
 * highlights rows as the drag passes over them and, on drop, moves that stored row to the target's
 * position. After a move it renumbers the rows and, when the sequence column is shown, writes each
 * row's position back to the form instance.
 */
package com.renvorio.doforms.android.views;

import android.util.Log;
import android.view.DragEvent;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.renvorio.doforms.android.R;

import org.raltalor.collect.android.views.QuestionView;

public final class TableRowDragListener implements View.OnDragListener {
    public final TableLayout tableLayout;
    public final FixedTableQuesionView tableView;

    public TableRowDragListener(FixedTableQuesionView tableView, TableLayout tableLayout) {
        this.tableView = tableView;
        this.tableLayout = tableLayout;
    }

    @Override
    public final boolean onDrag(View view, DragEvent dragEvent) {
        int childCount = 0;
        switch (dragEvent.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                // Returning true here is what lets this row receive the later drag events.
                return true;

            case DragEvent.ACTION_DRAG_ENTERED:
                this.tableView.setRowHoverColor((TableRow) view);
                return true;

            case DragEvent.ACTION_DRAG_EXITED:
                Log.i("FixedTableQuesionView", "setOnDragListener ACTION_DRAG_EXITED");
                this.tableView.clearRowHoverColor((TableRow) view);
                return true;

            case DragEvent.ACTION_DROP:
                Log.i("FixedTableQuesionView", "setOnDragListener ACTION_DROP");
                // Dropping a row on itself only clears the highlight left by ACTION_DRAG_ENTERED.
                if (view != this.tableView.headerView) {
                    TableLayout tableLayout = this.tableLayout;
                    tableLayout.indexOfChild(this.tableView.headerView);
                    // The index is taken before the dragged row is removed, so the result depends
                    // on direction. With the dragged row at 1 and the target at 3, removal shifts
                    // the target to 2 and insertion at 3 puts the row after it. With the dragged
                    // row at 4 and the target at 2, the row lands before the target.
                    int indexOfChild = tableLayout.indexOfChild(view);
                    tableLayout.removeView(this.tableView.headerView);
                    tableLayout.addView(this.tableView.headerView, indexOfChild);
                    this.tableView.refreshRowNumber();
                    TableLayout bodyTableLayout = (TableLayout) this.tableView.findViewById(R.id.table_body);
                    StringBuilder sb = new StringBuilder("refreshSequence bSequenceColumnDisplay:");
                    com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logDebugAppended(sb, this.tableView.sequenceColumnDisplay, "FixedTableQuesionView");
                    if (this.tableView.sequenceColumnDisplay) {
                        try {
                            // Store each row's new position as the "sequence" attribute of its instance node
                            for (int i = 1; i < bodyTableLayout.getChildCount(); i++) {
                                TableRow tableRow = (TableRow) bodyTableLayout.getChildAt(i);
                                View childAt = tableRow.getChildAt(this.tableView.leadingColumnCount);
                                if (childAt instanceof QuestionView) {
                                    this.tableView.formController.formDef.getInstance().resolveReference(((QuestionView) childAt).getFormIndex().getReference().getParentRef()).setAttribute("", "sequence", String.valueOf(i));
                                    childCount++;
                                }
                            }
                        } catch (Exception exception) {
                            // An exception ends the loop, and attributes already written stay in
                            // place.
                            exception.printStackTrace();
                        }
                    }
                    com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoValueFirst(childCount, "refreshSequence count:", "FixedTableQuesionView");
                    this.tableView.setTableBackgroundDrawable(FixedTableQuesionView.BorderStyle.ALL);
                } else {
                    this.tableView.clearRowHoverColor((TableRow) view);
                }
                return true;

            case DragEvent.ACTION_DRAG_ENDED:
                return true;
        }
        return false;
    }
}
