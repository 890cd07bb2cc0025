/*
 * Orders FormInstance2 items by formKey with String.compareTo, which is case-sensitive and
 * lexicographic. So "A10" sorts before "A9", and "Z" before "a".
 */
package com.renvorio.doforms.android.activities;

import java.util.Comparator;

import com.renvorio.doforms.android.data.FormInstance2;

class InstanceNameComparator implements Comparator<FormInstance2> {
    final AdvancedInstanceChooserList chooser;

    public InstanceNameComparator(AdvancedInstanceChooserList advancedInstanceChooserList) {
        this.chooser = advancedInstanceChooserList;
    }

    @Override
    public int compare(FormInstance2 arg1, FormInstance2 arg2) {
        return arg1.formKey.compareTo(arg2.formKey);
    }
}
