/*
 * Runnable that clamps a dropdown's popup height to the list's measured height, capped at the
 * dropdown's maxPopupHeight, then clears pendingHeightUpdate.
 */
package org.raltalor.collect.android.widgets;

import android.util.Log;

class SelectDropdownRunnable implements Runnable
{
     final SelectDropdownClickListener clickListener;

    public SelectDropdownRunnable(SelectDropdownClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void run()
    {
        Log.d("SelectDropdown", "List has changed! Updating list height...");
        try {
            int height = clickListener.selectDropdown.listView.getHeight();
            // Takes the smaller value. A list 900 pixels high with a 600 cap gives 600, and a
            // 400-pixel list stays 400.
            int targetHeight = clickListener.selectDropdown.maxPopupHeight>=height?height:clickListener.selectDropdown.maxPopupHeight;
            clickListener.selectDropdown.popupWindow.update(clickListener.selectDropdown.popupWindow.getWidth(),targetHeight);
            clickListener.selectDropdown.pendingHeightUpdate = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
