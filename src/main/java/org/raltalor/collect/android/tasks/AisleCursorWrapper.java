package org.raltalor.collect.android.tasks;

import android.database.Cursor;
import android.database.CursorWrapper;

import java.util.ArrayList;

/**
 * The rows of a check-list lookup that belong to one aisle: only rows whose aisleColumn holds
 * aisleValue are visible, and with hideRow the rows whose display column holds hideRowValue are
 * left out too. The wrapped cursor's columns are kept.
 */
public final class AisleCursorWrapper extends CursorWrapper {
    private final ArrayList<Integer> rows = new ArrayList<Integer>();
    private int position = -1;

    public AisleCursorWrapper(Cursor cursor, String tableName, String displayColumn, String aisleColumn,
                              String aisleValue, boolean hideRow, String hideRowValue, String displayName) {
        super(cursor);
        if (cursor == null) {
            return;
        }
        int aisleIndex = aisleColumn == null ? -1 : cursor.getColumnIndex(aisleColumn);
        int displayIndex = displayColumn == null ? -1 : cursor.getColumnIndex(displayColumn);
        if (cursor.moveToFirst()) {
            do {
                boolean inAisle = aisleIndex < 0 || aisleValue == null || aisleValue.equals(cursor.getString(aisleIndex));
                boolean hidden = hideRow && displayIndex >= 0 && hideRowValue != null
                        && hideRowValue.equals(cursor.getString(displayIndex));
                if (inAisle && !hidden) {
                    rows.add(cursor.getPosition());
                }
            } while (cursor.moveToNext());
        }
        moveToPosition(-1);
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public int getPosition() {
        return position;
    }

    @Override
    public boolean moveToPosition(int newPosition) {
        if (newPosition < 0) {
            position = -1;
            super.moveToPosition(-1);
            return false;
        }
        if (newPosition >= rows.size()) {
            position = rows.size();
            super.moveToPosition(super.getCount());
            return false;
        }
        position = newPosition;
        return super.moveToPosition(rows.get(newPosition));
    }

    @Override
    public boolean move(int offset) {
        return moveToPosition(position + offset);
    }

    @Override
    public boolean moveToFirst() {
        return moveToPosition(0);
    }

    @Override
    public boolean moveToLast() {
        return moveToPosition(rows.size() - 1);
    }

    @Override
    public boolean moveToNext() {
        return moveToPosition(position + 1);
    }

    @Override
    public boolean moveToPrevious() {
        return moveToPosition(position - 1);
    }

    @Override
    public boolean isFirst() {
        return rows.size() > 0 && position == 0;
    }

    @Override
    public boolean isLast() {
        return rows.size() > 0 && position == rows.size() - 1;
    }

    @Override
    public boolean isBeforeFirst() {
        return rows.size() == 0 || position == -1;
    }

    @Override
    public boolean isAfterLast() {
        return rows.size() == 0 || position == rows.size();
    }
}
