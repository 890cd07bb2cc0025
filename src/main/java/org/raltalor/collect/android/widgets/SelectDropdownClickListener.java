/*
 * Internal click handler that SelectDropdown registers on itself. Each click clears cancelPopup
 * and runs the caller's stored click listener, which may set the flag. The popup is then shown
 * anchored under the clicked view, but only if the flag is still false, the popup exists, and it
 * is not already showing.
 */
package org.raltalor.collect.android.widgets;

import android.os.Build;
import android.util.Log;
import android.view.View;

class SelectDropdownClickListener implements View.OnClickListener {
    final SelectDropdown selectDropdown;

    public SelectDropdownClickListener(SelectDropdown selectDropdown) {
        this.selectDropdown = selectDropdown;
    }

    @Override
    public void onClick(View v) {
        // Cleared before the caller's listener so that only that listener can cancel this
        // particular click.
        selectDropdown.cancelPopup = false;
        if (selectDropdown.clickListener != null) {
            selectDropdown.clickListener.onClick(v);
        }

        Log.d("SelectDropdown", String.format("OnClick - cancelPopup:%1$s Popup:%2$s", selectDropdown.cancelPopup, selectDropdown.popupWindow));
        if (!selectDropdown.cancelPopup && selectDropdown.popupWindow != null) {
            if (!selectDropdown.popupWindow.isShowing()) {

                StringBuilder builder = new StringBuilder("OnClick - showing popup... verOS:");
                android.device.StringHelpers.logDebugAppendedValueFirst(Build.VERSION.SDK_INT, "SelectDropdown", builder);
                // Anchors the popup directly below the clicked view.
                selectDropdown.popupWindow.showAsDropDown(v);
            }
        }


    }
}
