/*
 * Switches the enclosing tab host to its home page. This happens only when the chooser is hosted
 * by a NavBarStyleMainActivity: it looks up the home page for "Form" and switches to that tab.
 * Otherwise the click does nothing.
 */
package com.renvorio.doforms.android.activities;

import android.view.View;

import com.renvorio.doforms.android.utilities.CustomLayoutUtils;

class ShowHomePageClickListener implements View.OnClickListener {
    final AdvancedInstanceChooserList chooser;

    public ShowHomePageClickListener(AdvancedInstanceChooserList advancedInstanceChooserList) {
        this.chooser = advancedInstanceChooserList;
    }

    @Override
    public void onClick(View v) {
    	if(chooser.getParent() instanceof NavBarStyleMainActivity){
    		NavBarStyleMainActivity parent = ((NavBarStyleMainActivity)chooser.getParent());
    		String firstPage = CustomLayoutUtils.getHomePage(parent.getApplicationContext(),"Form");
    		parent.switchTab(firstPage);
    	}
    }
}
