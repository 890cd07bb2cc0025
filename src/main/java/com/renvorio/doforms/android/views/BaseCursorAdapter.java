/*
 * Abstract SimpleCursorAdapter base whose constructor passes null arguments and a zero layout id.
 */
package com.renvorio.doforms.android.views;

import android.widget.SimpleCursorAdapter;

public abstract class  BaseCursorAdapter extends 
SimpleCursorAdapter{
	protected BaseCursorAdapter() {
		super(null,0,null,null,null);
	}
}
