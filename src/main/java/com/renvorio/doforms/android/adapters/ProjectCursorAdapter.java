/*
 * Lists project names straight from a cursor, one simple_list_item_1 row per cursor row, without
 * copying them into ArrayAdapter's own storage.
 */
package com.renvorio.doforms.android.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public final class ProjectCursorAdapter extends ArrayAdapter {
    // Fields
    public final Cursor cursor;

    // Constructor
    public ProjectCursorAdapter(Context context, Cursor c) {
        super(context, android.R.layout.simple_list_item_1);
        // This class never closes the cursor.
        cursor = c;
    }

    // Methods
    @Override
    public final int getCount() {
        // A null cursor gives an empty list.
        return cursor != null ? cursor.getCount() : 0;
    }

    @Override
    public final Object getItem(int position) {
        return "";
    }

    @Override
    public final int getPosition(Object item) {
        // The cast means a non-String item throws ClassCastException before ArrayAdapter's search
        // runs.
        return super.getPosition((String) item);
    }

    @Override
    public final View getView(int position, View inflateView, ViewGroup parent) {
        View listItemView = inflateView;
        if (listItemView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) getContext()
                    .getSystemService("layout_inflater");

            listItemView = layoutInflater.inflate(
                    android.R.layout.simple_list_item_1, parent, false);
        }

        Cursor cursor = this.cursor;
        if (cursor != null) {
            // getView moves the shared cursor, so afterwards it sits on the last row drawn.
            cursor.moveToPosition(position);
            ((TextView) listItemView.findViewById(android.R.id.text1))
                    .setText(cursor.getString(cursor.getColumnIndex("project_name")));
        }

        return listItemView;
    }
}
