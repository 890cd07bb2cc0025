/*
 * Single-method contract for views that accept a hint string.
 */
package org.raltalor.collect.android.widgets;

public interface HintSettable {
	public void setHint(String hint);
}
