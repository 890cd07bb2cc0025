/*
 * An empty abstract PopupWindow subclass that adds no members or behaviour.
 */
package com.renvorio.doforms.android.popup;

import android.widget.PopupWindow;

public abstract class CustomPopupWindow extends PopupWindow {

}
