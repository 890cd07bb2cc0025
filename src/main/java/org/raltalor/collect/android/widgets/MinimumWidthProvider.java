/*
 * Single-method contract for reporting a minimum width as an int.
 */
package org.raltalor.collect.android.widgets;

public interface MinimumWidthProvider 
{
	public int getMinimumWidth();

}
