/*
 * Builds a single-choice drop-down from a database Cursor: a text view shows the current choice,
 * and an arrow button opens an AlertDialog list. setupDialog must run first. It wraps the cursor
 * in a SimpleCursorAdapter, builds the dialog and shows row 0; until then the arrow does nothing
 * and the getters that read the adapter fail. Every path that changes the choice stores a position
 * in selectedPosition and shows that row's label, or its id when the label is null or empty. Only
 * picks made in the dialog notify the SelectedChangeListener.
 */
package org.raltalor.collect.android.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.renvorio.doforms.android.R;

import com.renvorio.doforms.android.listeners.SelectedChangeListener;

public class ComboBoxWidget extends LinearLayout {
    public final ImageButton arrowButton;
    /**
     * Null until setupDialog. It wraps the caller's cursor, which close3 closes.
     */
    public SimpleCursorAdapter adapter = null;
    /**
     * Column read from each row for the choice's value; labelColumn gives the shown text.
     */
    public String idColumn;
    public String labelColumn;
    public SelectedChangeListener changeListener;
    public final TextView textView;
    public AlertDialog dialog;
    /**
     * Adapter position of the current choice. setupDialog resets it to 0, and setSelectedIndex
     * stores it without a range check.
     */
    public int selectedPosition;

    public ComboBoxWidget(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.back));
        this.setOrientation(LinearLayout.HORIZONTAL);
        this.setGravity(Gravity.CENTER_VERTICAL);

        ViewGroup.LayoutParams pp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setLayoutParams(pp);

        //TextView
        textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
        textView.setPadding(10, 0, 0, 0);
        // Weight 1 lets the text take all the width the arrow button leaves.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        this.addView(textView, lp);

        //ArrowButton
        arrowButton = new ImageButton(context);
        arrowButton.setImageResource(android.R.drawable.arrow_down_float);
        arrowButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                // Opens only after setupDialog has built the dialog and only with at least two
                // rows, since a single row leaves nothing else to pick.
                if (dialog != null && adapter.getCount() > 1) {
                    dialog.show();

                    ListView lv = dialog.getListView();
                    // Scrolls the list so the current choice is visible when it opens.
                    lv.setSelection(selectedPosition);
                }
            }
        });
        lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.addView(arrowButton, lp);
    }

    /**
     * Each step checks its own state, so this may run before setupDialog. Afterwards the cursor is
     * closed and the adapter's rows can no longer be read.
     */
    public final void close3() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if ((adapter != null) && (!adapter.getCursor().isClosed())) {
            adapter.getCursor().close();
        }
    }

    /**
     * Precondition: data has at least one row, because row 0 is read to fill the text. Being a
     * CursorAdapter source, it also needs an _id column. Calling again replaces the adapter and
     * dialog and resets the choice to row 0.
     */
    public final void setupDialog(String dialogTitle, Cursor data, String idColumn, String labelColumn) {
        this.idColumn = idColumn;
        this.labelColumn = labelColumn;

        //adapter
        adapter = new SimpleCursorAdapter(this.getContext(),
                android.R.layout.simple_list_item_1, data, new String[]{labelColumn, idColumn},
                new int[]{android.R.id.text1, android.R.id.text2});

        //dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
        builder.setTitle(dialogTitle);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                // which is the clicked adapter position, e.g. 2 for the third row.
                selectedPosition = which;

                // getItem moves the shared cursor to that row and returns it, so the reads below
                // come from the clicked row.
                Cursor c = (Cursor) adapter.getItem(which);

                int cellValueIndex = c.getColumnIndex(ComboBoxWidget.this.idColumn);
                String value = c.getString(cellValueIndex);

                int labelValueIndex = c.getColumnIndex(ComboBoxWidget.this.labelColumn);
                String labelValue = c.getString(labelValueIndex);

                if (labelValue != null && !labelValue.equals("")) {
                    textView.setText(labelValue);
                } else {
                    textView.setText(value);
                }
                
                if (changeListener != null) {
                    // The listener gets the position, not the id; it can read the row through
                    // getSelectedItem.
                    changeListener.OnChange(which);
                }

            }
        });
        this.dialog = builder.create();

        // Row 0 becomes the initial choice without notifying the listener.
        this.selectedPosition = 0;
        Cursor c = (Cursor) adapter.getItem(0);
		int cellValueIndex = c.getColumnIndex(ComboBoxWidget.this.idColumn);
		String value = c.getString(cellValueIndex);

		int labelValueIndex = c.getColumnIndex(ComboBoxWidget.this.labelColumn);
		String labelValue = c.getString(labelValueIndex);
        if (labelValue != null && !labelValue.equals("")) {
            textView.setText(labelValue);
        } else {
            textView.setText(value);
        }
    }

    public int getSelectedIndex() {
        return selectedPosition;
    }

    /**
     * Returns the adapter's shared cursor moved to the selected row. Moving it elsewhere changes
     * what later reads see.
     */
    public Cursor getSelectedItem() {
        return (Cursor) adapter.getItem(selectedPosition);
    }

    public String getText() {
        return textView.getText().toString();
    }

    public void setOnSelectedChangeListener(SelectedChangeListener l) {
        changeListener = l;

    }

    /**
     * Scans rows from the first for an idColumn value equal to id and selects the first match.
     * With no match, including a null id, the selection and text stay unchanged. The listener is
     * not notified either way, and the cursor is left on the match or after the last row.
     */
    public void setSelectedId(String id) {
        Cursor cursor = adapter.getCursor();
        cursor.moveToFirst();
        while (cursor.isAfterLast() == false) {
            int cellValueIndex = cursor.getColumnIndex(idColumn);
            String value = cursor.getString(cellValueIndex);

            if (value.equals(id)) {
                this.selectedPosition = cursor.getPosition();

                value = cursor.getString(cursor.getColumnIndex(idColumn));
                String labelValue = cursor.getString(cursor.getColumnIndex(labelColumn));
                if (labelValue != null && !labelValue.equals("")) {
                    textView.setText(labelValue);
                } else {
                    textView.setText(value);
                }
                
                break;
            }
            cursor.moveToNext();

        }

    }

    /**
     * Takes index without a range check and without notifying the listener. An index past the last
     * row fails when the row is read.
     */
    public void setSelectedIndex(int index) {
        selectedPosition = index;
        Cursor c = (Cursor) adapter.getItem(index);
        String value = c.getString(c.getColumnIndex(idColumn));
        String labelValue = c.getString(c.getColumnIndex(labelColumn));
        if (labelValue != null && !labelValue.equals("")) {
            textView.setText(labelValue);
        } else {
            textView.setText(value);
        }

    }

    /**
     * Changes only the shown text; selectedPosition and getSelectedItem keep the previous choice.
     */
    public void setText(String text) {
        textView.setText(text);
    }
}
