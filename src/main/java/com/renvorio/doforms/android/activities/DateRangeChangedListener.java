/*
 * When the date range choice changes, reloads the chooser's date-range list from the current form
 * and employee conditions. It then refreshes the record list so the shown records match the new
 * range.
 */
package com.renvorio.doforms.android.activities;

import com.renvorio.doforms.android.listeners.ItemChangeListener;

class DateRangeChangedListener implements ItemChangeListener {
    final AdvancedInstanceChooserList chooser;

    public DateRangeChangedListener(AdvancedInstanceChooserList advancedInstanceChooserList) {
        this.chooser = advancedInstanceChooserList;
    }

    @Override
    public void OnChange(Object item) {
        chooser.refreshDateRangeList(chooser.getFormCondition(), chooser.getEmployeeCondition());
        chooser.refreshView();
    }
}
