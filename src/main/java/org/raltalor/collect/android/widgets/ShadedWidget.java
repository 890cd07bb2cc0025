/*
 * Contract letting callers apply a ColorStateList as a widget's text color.
 */
package org.raltalor.collect.android.widgets;

import android.content.res.ColorStateList;

public interface ShadedWidget {
	public void setShadedTextColor(ColorStateList color);
}
