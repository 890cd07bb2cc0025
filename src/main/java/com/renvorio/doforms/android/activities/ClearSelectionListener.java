/*
 * Clears the chooser's whole selection and resets the accumulated success count, failure count and
 * result detail. It then redraws the list, re-applies checked states so no row stays checked, and
 * refreshes the parent tabs to show the reset values.
 */
package com.renvorio.doforms.android.activities;

import android.content.DialogInterface;

class ClearSelectionListener implements DialogInterface.OnClickListener {
    final AdvancedInstanceChooserList chooser;

    public ClearSelectionListener(AdvancedInstanceChooserList advancedInstanceChooserList) {
        this.chooser = advancedInstanceChooserList;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        chooser.dialogState = 0;
        chooser.selectedIds.clear();
        chooser.refreshView();
        chooser.refreshItemsChecked();
        
        chooser.totalCountFailed = 0;
        chooser.totalCountSuccess = 0;
        chooser.resultDetail = "\n";
        chooser.refreshParentTabs();
    }
}
