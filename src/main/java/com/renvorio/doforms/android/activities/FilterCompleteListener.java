/*
 * Runs after the chooser's adapter filter finishes. It reattaches the adapter and switches the
 * list to multiple choice. It wires the adapter's open and select callbacks to the chooser's
 * listeners and re-sorts when sortState is false. It then sets the empty view and search progress
 * bar from the result count. Checked states are reapplied at the end because resetting the adapter
 * and sorting can move rows.
 */
package com.renvorio.doforms.android.activities;

import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Filter;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.data.FormInstance2;

import java.util.Collections;
import java.util.Comparator;

class FilterCompleteListener implements Filter.FilterListener {
    final AdvancedInstanceChooserList chooser;

    public FilterCompleteListener(AdvancedInstanceChooserList advancedInstanceChooserList) {
        this.chooser = advancedInstanceChooserList;
    }

    @Override
    public void onFilterComplete(int count) {
        // Reattaching the adapter makes the list rebuild from the filtered data before choice mode
        // and callbacks are set.
        chooser.setListAdapter(chooser.instanceAdapter);
        
        chooser.getListView().setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        chooser.getListView().setItemsCanFocus(false);

        chooser.instanceAdapter.listener = chooser.openRecordListener;
        
        chooser.instanceAdapter.callback = chooser.selectRecordListener;
        
        // With sortState false, items are sorted by Collections.reverseOrder, the reverse of
        // FormInstance2's natural order. With sortState true, no sort is done here.
        if(!chooser.sortState){
            if(chooser.sortState){ 
                chooser.instanceAdapter.sort(null);
            }else{
                Comparator<FormInstance2> res = Collections.reverseOrder(); 
                chooser.instanceAdapter.sort(res);                      
            }
            chooser.refreshItemsChecked();
        }
        
        View pb_search = chooser.findViewById(R.id.search_progress_bar);
        // The empty view and progress bar are touched only when the layout has a search progress
        // bar. Count 0 shows the empty view and any other count hides it.
        if(pb_search != null){
            if(count==0){
                chooser.findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
            } else{
                chooser.findViewById(android.R.id.empty).setVisibility(View.GONE);
            }
            pb_search.setVisibility(View.GONE);
        }

        chooser.refreshItemsChecked();
        
        Log.i("AdvancedInstanceChooserList", "onFilterComplete count:" + count);
    }
}
