/*
 * Abstract SimpleCursorAdapter base that passes DEFAULT_VALUE, which is zero, as the layout id and
 * null for every other argument.
 */
package com.renvorio.doforms.android.views;

import android.widget.SimpleCursorAdapter;

public abstract class DefaultCursorAdapter extends SimpleCursorAdapter {
	public static final int	DEFAULT_VALUE = 0;

	protected DefaultCursorAdapter() {
		super(null, DEFAULT_VALUE, null, null, null);
	}
}
