/*
 * Callback taking a changed value as Object plus a String bindRef.
 */
package org.raltalor.collect.android.widgets;

public interface ValueListener {

	public void onValueChanged(Object value, String bindRef);

}
