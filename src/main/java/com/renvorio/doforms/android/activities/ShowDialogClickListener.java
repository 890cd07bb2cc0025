/*
 * Click handler that asks the chooser to show dialog 4, the same id DeleteConfirmListener removes
 * when one of its buttons is pressed.
 */
package com.renvorio.doforms.android.activities;

import android.view.View;

class ShowDialogClickListener implements View.OnClickListener {
    final AdvancedInstanceChooserList chooser;

    public ShowDialogClickListener(AdvancedInstanceChooserList advancedInstanceChooserList) {
        this.chooser = advancedInstanceChooserList;
    }

    @Override
    public void onClick(View v) {
        chooser.showDialog(4);
    }
}
