package org.raltalor.collect.android.widgets;

/**
 * Marker of widgets that take their input without the soft keyboard.
 */
public interface CustomInputWidget {

}
