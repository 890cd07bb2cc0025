/*
 * Checks or unchecks every row in the chooser's list, depending on the toggle button's current
 * label. It rebuilds selectedIds from scratch to match, then updates button visibility.
 */
package com.renvorio.doforms.android.activities;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.data.FormInstance2;

class ToggleSelectAllClickListener implements View.OnClickListener {
    final AdvancedInstanceChooserList chooser;
	final Button toggleButton;

    public ToggleSelectAllClickListener(AdvancedInstanceChooserList chooser, Button toggleButton) {
        this.chooser = chooser;
    	this.toggleButton = toggleButton;
    }

    @Override
    public void onClick(View v) {
    	// If the label equals the toggle_selected string, every row is checked; any other label
    	// unchecks all rows. The label itself is not changed here.
    	boolean allChecked = toggleButton.getText().toString().equals(chooser.getString(R.string.toggle_selected));
    	ListView lv = chooser.getListView();
    	chooser.selectedIds.clear();
    	for(int i=0; i<lv.getCount(); i++){
    		
    	    FormInstance2 item = (FormInstance2)lv.getItemAtPosition(i);
    	    
    	    lv.setItemChecked(i,allChecked);
    	    // item.value is set to the same flag as the list check, so data and view agree for
    	    // every row.
    	    item.value = new Boolean(allChecked);

    	    
    	    // Only rows present in the list are re-added. Ids selected outside the current filter
    	    // are lost by the clear above.
    	    if(allChecked){
    	        chooser.selectedIds.add(item.rowId);
    	    }
    	}
    	chooser.updateButtonVisibility();
    }
}
