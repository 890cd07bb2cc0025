/*
 * Abstract LinearLayout base that is built with a null context; DEFAULT_VALUE is zero.
 */
package com.renvorio.doforms.android.views;

import android.widget.LinearLayout;

public abstract class BaseLinearLayout extends LinearLayout {
	public static final int DEFAULT_VALUE = 0;

	protected BaseLinearLayout() {
		super(null);
	}
}
