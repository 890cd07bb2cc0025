/*
 * Lays out radio buttons or checkboxes in horizontal rows stacked vertically, opening a new row
 * when the next button would push the current one past maxWidth. Every added child goes through
 * addButton, which fixes the group's kind from the first button, takes or creates the last row via
 * createRow and appends the button with a filler. For radio groups each row is a RadioGroup
 * sharing one RowCheckedListener, which keeps a single checked button across rows and records its
 * id. rebuild re-flows the remembered buttons into new rows, and CheckRestorer later re-checks the
 * recorded radio button.
 */
package com.renvorio.doforms.android.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.renvorio.doforms.android.tablet.activities.FormEntryTabletActivity;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public final class CompoundGroup extends LinearLayout {

    /**
     * Row views in display order: RadioGroups for radio groups, plain LinearLayouts otherwise.
     */
    public ArrayList rows;
    /**
     * Every accepted button in insertion order; rebuild re-adds from this list, so it outlives the
     * rows.
     */
    public ArrayList widgets;
    /**
     * Per row, the summed widths StringUtils.getViewWidth reports for its buttons; createRow seeds
     * each row with 0.
     */
    public HashMap rowWidths;
    public int maxWidth;
    public int columns;
    public int checkedRadioId;
    /**
     * Set while RowCheckedListener clears other rows or CheckRestorer re-checks, so the check
     * callbacks those cause are ignored.
     */
    public boolean pending;
    public CompoundType compoundType;
    
    public final boolean widthWrap;

    public final RadioGroup.OnCheckedChangeListener radioListener;
    public OnCheckedChangeListener checkedChangeListener;

    /**
     * Every child, inflated ones included, is routed into a row; non-button children are dropped
     * with only a log entry.
     */
    public final void addView(View child) {
        if (!(child instanceof CompoundButton)) {
            Log.d("b", "It's not a compound button!");
            return;
        }
        addButton((CompoundButton) child, true);
    }

    /**
     * Position and params are ignored; addButton chooses the place.
     */
    public final void addView(View child, int position, android.view.ViewGroup.LayoutParams params) {
        addView(child);
    }

    public CompoundGroup(Context context) {
        super(context);
        columns = 3;
        maxWidth = 800;
        widthWrap = true;
        compoundType = CompoundType.UNDEFINED;
        radioListener = new RowCheckedListener(this);
        pending = false;
        setOrientation(LinearLayout.VERTICAL);
    }

    /**
     * Buttons of another kind than the first, or neither radio nor checkbox, are dropped silently.
     * addToList is false when rebuild re-adds a button already held in widgets, which keeps the
     * list free of duplicates.
     */
    public final void addButton(CompoundButton cb, boolean addToList) {
        if (cb instanceof RadioButton) {
            if (compoundType == CompoundType.UNDEFINED) {
                compoundType = CompoundType.RADIO;
            } else if (compoundType != CompoundType.RADIO) {
                return;
            }
        } else if (cb instanceof CheckBox) {
            if (compoundType == CompoundType.UNDEFINED) {
                compoundType = CompoundType.CHECKBOX;
            } else if (compoundType != CompoundType.CHECKBOX) {
                return;
            }
        } else {
            return;
        }
        cb.setEllipsize(TextUtils.TruncateAt.END);
        if (widgets == null) {
            widgets = new ArrayList();
        }
        if (rows == null) {
            rows = new ArrayList();
        }
        LinearLayout row;
        if (rows.isEmpty()) {
            row = createRow();
            rows.add(row);
        } else {
            row = (LinearLayout) rows.get(-1 + rows.size());
        }
        if (!widthWrap && row.getChildCount() == columns) {
            // Drop the trailing fillers of the full row
            int i;
            for (i = -1 + columns; i >= 0; i--) {
                if (row.getChildAt(i) instanceof CompoundButton) {
                    break;
                }
                row.removeViewAt(i);
            }

            if (i == -1 + columns) {
                row = createRow();
                rows.add(row);
            }
        } else if (widthWrap) {
            int rowWidth = ((Integer) rowWidths.get(row)).intValue();
            int widgetWidth = StringUtils.getViewWidth(cb);
            if (rowWidth > 0 && widgetWidth + rowWidth > maxWidth) {
                row = createRow();
                rows.add(row);
                rowWidth = 0;
            }
            rowWidths.put(row, Integer.valueOf(rowWidth + widgetWidth));
        }
        if (addToList) {
            widgets.add(cb);
        }
        row.addView(cb);

        // Each button is followed by a zero-width, weight-1 TextView, so the row's spare width is
        // split among the fillers; the cast works because RadioGroup's layout params extend
        // LinearLayout's.
        if (widthWrap) {
            TextView tv = new TextView(getContext());
            row.addView(tv);
            android.widget.LinearLayout.LayoutParams lp = (android.widget.LinearLayout.LayoutParams) tv
                .getLayoutParams();
            lp.weight = 1.0F;
            lp.width = 0;
        } else {
            while (row.getChildCount() < columns) {
                TextView tv = new TextView(getContext());
                row.addView(tv);
                android.widget.LinearLayout.LayoutParams lp = (android.widget.LinearLayout.LayoutParams) tv
                    .getLayoutParams();
                lp.weight = 1.0F;
                lp.width = 0;
            }
        }
    }

    public final void uncheckAll() {
        if (compoundType == CompoundType.RADIO && rows != null) {
            for (Iterator iterator = rows.iterator(); iterator.hasNext();) {
                ((RadioGroup) iterator.next()).clearCheck();
            }
        } else if (widgets != null) {
            for (Iterator iterator1 = widgets.iterator(); iterator1.hasNext();) {
                ((CompoundButton) iterator1.next()).setChecked(false);
            }
        }
        // Set after clearing: a row's clearCheck reports the unchecked button's id first.
        checkedRadioId = -1;
    }

    public final LinearLayout createRow() {
        LinearLayout row;
        // Radio rows share radioListener, so a check in any row reaches RowCheckedListener.
        if (compoundType == CompoundType.RADIO) {
            row = new RadioGroup(getContext());
            ((RadioGroup) row).setOnCheckedChangeListener(radioListener);
        } else {
            row = new LinearLayout(getContext());
        }
        row.setOrientation(LinearLayout.HORIZONTAL);
        // super.addView goes around this class's addView, which would drop the row as not a
        // compound button.
        super.addView(row, -1, new android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));
        if (widthWrap && rowWidths == null) {
            rowWidths = new HashMap();
        }
        rowWidths.put(row, Integer.valueOf(0));
        return row;
    }

    /**
     * Checkbox and undefined groups give -1; radio groups give the id last recorded, and -1 after
     * uncheckAll.
     */
    public int getCheckedRadioButtonId() {
        if (compoundType != CompoundType.RADIO) {
            return -1;
        }
        return checkedRadioId;
    }

    public final CompoundButton getWidget(int index) {
        if (widgets == null || widgets.isEmpty() || index < 0
            || index >= widgets.size()) {
            return null;
        } else {
            return (CompoundButton) widgets.get(index);
        }
    }

    public int getWidgetCount() {
        if (widgets == null) {
            return 0;
        } else {
            return widgets.size();
        }
    }

    public final void rebuild() {
        if (rows == null) {
            return;
        }
        for (Iterator iterator1 = rows.iterator(); iterator1.hasNext();) {
            LinearLayout row = (LinearLayout) iterator1.next();
            row.removeAllViews();
        }

        // Only the row views go; the overriding removeAllViews would also clear widgets, which the
        // loop below reads.
        super.removeAllViews();
        rows.clear();
        if (rowWidths != null) {
            rowWidths.clear();
        }
        CompoundButton compoundbutton;
        // Rows were emptied above, so each button has no parent; addToList false avoids
        // duplicates, and the kept compoundType makes the new rows RadioGroups again.
        for (Iterator iterator = widgets.iterator(); iterator.hasNext(); addButton(
            compoundbutton, false)) {
            compoundbutton = (CompoundButton) iterator.next();
        }

        // The radio check is reapplied 300 ms later on the UI thread.
        postDelayed(new CheckRestorer(this), 300L);

        // On large screens the context must be a FormEntryTabletActivity, whose deferredActions
        // list receives this group; any other context makes the cast throw.
        if (AppUtils.instance.isLargeScreen(this.getContext())) {
            ((FormEntryTabletActivity) this.getContext()).deferredActions.add(this);
        }
    }

    /**
     * Forgets all buttons and rows too, so later adds start a fresh layout.
     */
    public final void removeAllViews() {
        if (widgets != null) {
            widgets.clear();
        }
        if (rows != null) {
            rows.clear();
        }
        super.removeAllViews();
    }

    public void setColumns(int c) {
        if (!widthWrap) {
            if (columns == c) {
                invalidate();
            } else {
                columns = c;
                rebuild();
            }
        }
    }

    /**
     * Re-flows only for a positive, changed width: going from 800 to 600 rebuilds, while 0 or 800
     * again only invalidates.
     */
    public void setMaximumWidth(int width) {
        if (widthWrap) {
            if (width > 0 && maxWidth != width) {
                maxWidth = width;
                rebuild();
            } else {
                invalidate();
            }
        }
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        checkedChangeListener = listener;
    }

    /** The kind of buttons the group holds; fixed by the first button added. */
    public enum CompoundType {
        UNDEFINED, RADIO, CHECKBOX
    }

    /** Told when a radio button of the group becomes the checked one. */
    public interface OnCheckedChangeListener {
        void onCheckedChanged(CompoundGroup group, int checkedId);
    }

    /**
     * The group's radio buttons sit in several RadioGroup rows; a check in one row clears the
     * others, so the whole group keeps one checked button, and the listener is told.
     */
    static final class RowCheckedListener implements RadioGroup.OnCheckedChangeListener {
        final CompoundGroup group;

        RowCheckedListener(CompoundGroup group) {
            this.group = group;
        }

        @Override
        public void onCheckedChanged(RadioGroup row, int checkedId) {
            // Nested calls during pending, and the -1 that clearCheck sends, are skipped, so
            // clearing the other rows starts no new round. Example: with rows A and B, checking id
            // 7 in B clears A, records 7, then notifies once.
            if (group.pending || checkedId == -1) return;
            group.pending = true;
            try {
                for (Object o : group.rows) {
                    if (o != row && o instanceof RadioGroup) {
                        ((RadioGroup) o).clearCheck();
                    }
                }
                group.checkedRadioId = checkedId;
            } finally {
                group.pending = false;
            }
            if (group.checkedChangeListener != null) {
                group.checkedChangeListener.onCheckedChanged(group, checkedId);
            }
        }
    }

    /** After the buttons were laid out again, the checked radio button is checked again. */
    static final class CheckRestorer implements Runnable {
        final CompoundGroup group;

        CheckRestorer(CompoundGroup group) {
            this.group = group;
        }

        @Override
        public void run() {
            if (group.compoundType == CompoundType.RADIO && group.widgets != null) {
                // With pending set, RowCheckedListener ignores these checks, so checkedRadioId
                // stays and the listener is not told again.
                group.pending = true;
                try {
                    for (Object o : group.widgets) {
                        CompoundButton button = (CompoundButton) o;
                        if (button.getId() == group.checkedRadioId) {
                            button.setChecked(true);
                        }
                    }
                } finally {
                    group.pending = false;
                }
            }
            group.requestLayout();
        }
    }
}
