package com.renvorio.doforms.android.listeners;

/** A new index chosen in a spinner or combo box. */
public interface SelectedChangeListener {
    void OnChange(int newIndex);
}
