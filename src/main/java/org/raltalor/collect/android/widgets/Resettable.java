/*
 * Single-method contract for objects that can be reset without arguments.
 */
package org.raltalor.collect.android.widgets;

public interface Resettable {
	void reset();
}
