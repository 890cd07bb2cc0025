/*
 * Flips the chooser's sortState on each click and re-sorts the adapter. True sorts with a null
 * comparator and false with Collections.reverseOrder. Checked states are reapplied afterwards
 * because sorting moves items under fixed list positions.
 */
package com.renvorio.doforms.android.activities;

import android.view.View;

import com.renvorio.doforms.android.data.FormInstance2;

import java.util.Collections;
import java.util.Comparator;

class SortToggleClickListener implements View.OnClickListener {
    final AdvancedInstanceChooserList chooser;

    public SortToggleClickListener(AdvancedInstanceChooserList advancedInstanceChooserList) {
        this.chooser = advancedInstanceChooserList;
    }

    @Override
    public void onClick(View v) {
        chooser.sortState = !chooser.sortState;
        if(chooser.sortState){ 
            chooser.instanceAdapter.sort(null);
        }else{
            Comparator<FormInstance2> res = Collections.reverseOrder(); 
            chooser.instanceAdapter.sort(res);                      
        }
        chooser.refreshItemsChecked();
    }
}
