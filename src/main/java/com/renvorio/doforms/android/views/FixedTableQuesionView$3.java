package com.renvorio.doforms.android.views;

import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.renvorio.doforms.android.R;

import org.raltalor.collect.android.views.b_2;

/**
 * Evens out the action button heights within each table row by setting buttons shorter than the
 * tallest measured one to match_parent.
 */
class FixedTableQuesionView$3 implements Runnable {
    final FixedTableQuesionView this$0;

    public FixedTableQuesionView$3(FixedTableQuesionView fixedTableQuesionView) {
        this.this$0 = fixedTableQuesionView;
    }

    @Override
    public void run() {
        try {
            Log.i("FixedTableQuesionView", "makeButtonHeightEquallyInButtonGrid ref:" + this.this$0.formIndex.getReference());
            TableLayout tableLayout = (TableLayout) this.this$0.findViewById(R.id.table_body);
            for (int row = 0; row < tableLayout.getChildCount(); row++) {
                TableRow tableRow = (TableRow) tableLayout.getChildAt(row);
                // This depends on measured heights, so it must run after a layout pass; before
                // that every height is 0 and nothing changes.
                int maxHeight = 0;
                for (int col = 0; col < tableRow.getChildCount(); col++) {
                    // Every cell is cast to b_2 here without a check, so a cell of another type
                    // throws, the catch below ends processing, and later rows are left unchanged.
                    Button button = (Button) ((View) ((b_2) tableRow.getChildAt(col)).getWidgetClass()).findViewById(R.id.action_button);
                    if (button != null) {
                        maxHeight = Math.max(maxHeight, button.getMeasuredHeight());
                    }
                }
                if (maxHeight > 0) {
                    for (int col = 0; col < tableRow.getChildCount(); col++) {
                        View childAt = tableRow.getChildAt(col);
                        if (childAt instanceof b_2) {
                            Button button2 = (Button) ((View) ((b_2) childAt).getWidgetClass()).findViewById(R.id.action_button);
                            if (button2 != null) {
                                if (button2.getMeasuredHeight() < maxHeight) {
                                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) button2.getLayoutParams();
                                    // -1 is match_parent, so the button fills the row height set
                                    // by the tallest cell.
                                    layoutParams.height = -1;
                                    button2.setLayoutParams(layoutParams);
                                    button2.requestLayout();
                                } else {
                                    Log.i("FixedTableQuesionView", "makeButtonHeightEquallyInButtonGrid cell[" + row + "][" + col + "]:" + maxHeight + ", " + ((LinearLayout.LayoutParams) button2.getLayoutParams()).height);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e2) {
            // Throwables other than Exception propagate unchanged.
            throw e2;
        }
    }
}
