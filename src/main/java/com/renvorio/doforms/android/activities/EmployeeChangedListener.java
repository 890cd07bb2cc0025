/*
 * When the employee choice changes, calls the chooser's getDateRangeCondition and then refreshes
 * the record list against the current filters.
 */
package com.renvorio.doforms.android.activities;

import com.renvorio.doforms.android.listeners.ItemChangeListener;

class EmployeeChangedListener implements ItemChangeListener {
    final AdvancedInstanceChooserList chooser;

    public EmployeeChangedListener(AdvancedInstanceChooserList advancedInstanceChooserList) {
        this.chooser = advancedInstanceChooserList;
    }

    @Override
    public void OnChange(Object item) {
        chooser.getDateRangeCondition();
        chooser.refreshView();
    }
}
