package com.renvorio.doforms.android.views;

/**
 * Told when a tab button's caption changed (its record count was updated).
 */
public interface NavBarButton$NotifyTextChanged {
    void notify(NavBarButton button);
}
