/*
 * When the project choice changes, rebuilds the caregiver list and then the date-range list from
 * the current form and employee conditions. It then refreshes the shown records so they match the
 * new project.
 */
package com.renvorio.doforms.android.activities;

import com.renvorio.doforms.android.listeners.ItemChangeListener;

class ProjectChangedListener implements ItemChangeListener {
    final AdvancedInstanceChooserList chooser;

    public ProjectChangedListener(AdvancedInstanceChooserList advancedInstanceChooserList) {
        this.chooser = advancedInstanceChooserList;
    }

    @Override
    public void OnChange(Object item) {
        chooser.refreshCaregiverList(chooser.getFormCondition());
        chooser.refreshDateRangeList(chooser.getFormCondition(), chooser.getEmployeeCondition());
        
        chooser.refreshView();
    }		
}
