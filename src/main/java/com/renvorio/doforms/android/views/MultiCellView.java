package com.renvorio.doforms.android.views;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * A table cell made of several side-by-side cells (a header spanning columns); the table sums
 * its children's widths and treats it as a visible cell.
 */
public class MultiCellView extends LinearLayout {
    public MultiCellView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }
}
