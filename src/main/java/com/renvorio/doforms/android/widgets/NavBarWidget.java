/*
 * A tab host whose tab switching can be turned off: while selectedWhenAddTab is false, every
 * setCurrentTab call is ignored. An exception thrown by the base switch is printed instead of
 * propagated.
 */
package com.renvorio.doforms.android.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TabHost;

public class NavBarWidget extends TabHost {
    public boolean selectedWhenAddTab = true;

    public NavBarWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setCurrentTab(int index) {
        try {
            if (selectedWhenAddTab) {
                super.setCurrentTab(index);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setSelectedWhenAddTab(boolean state) {
        selectedWhenAddTab = state;
    }
}
