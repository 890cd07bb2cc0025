/*
 * Sets the chooser's review status filter from a spinner selection. It then refreshes the list,
 * the checked states and the button visibility so all three follow the new filter.
 */
package com.renvorio.doforms.android.activities;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

class ReviewStatusSelectedListener implements AdapterView.OnItemSelectedListener {
    final AdvancedInstanceChooserList chooser;

    public ReviewStatusSelectedListener(AdvancedInstanceChooserList advancedInstanceChooserList) {
        this.chooser = advancedInstanceChooserList;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        TextView selectedView = (TextView)view;
        // Position 0 means no filter and stores an empty string. Any other position stores the
        // label text of the selected view, which must be a TextView for the cast to hold.
        if (position == 0) {
            chooser.reviewStatus = "";
        } else {
            chooser.reviewStatus = selectedView.getText().toString();
        }
        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppended(new StringBuilder("onItemSelected mSelectedReviewStatus:"), chooser.reviewStatus, "AdvancedInstanceChooserList");
        // Checked states are reapplied after the refresh because the visible rows may have
        // changed.
        chooser.refreshView();
        chooser.refreshItemsChecked();
        chooser.updateButtonVisibility();
    }
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // nothing
    }
}
