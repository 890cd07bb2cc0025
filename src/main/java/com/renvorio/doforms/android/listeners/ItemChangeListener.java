package com.renvorio.doforms.android.listeners;

/** A new item chosen in a FormInstanceSpinner. */
public interface ItemChangeListener {
    void OnChange(Object item);
}
