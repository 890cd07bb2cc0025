/*
 * Empty marker interface; implementing it adds no methods.
 */
package org.raltalor.collect.android.widgets;

public interface WidgetMarker {

}
