package com.renvorio.doforms.android.tablet.activities;

import android.content.DialogInterface;

/**
 * Cancel clears lastLocation before returnLocation. OK returns whatever lastLocation holds at that
 * moment.
 */
class FormEntryTabletActivity$76 implements DialogInterface.OnClickListener
{
    final FormEntryTabletActivity owner;

    public FormEntryTabletActivity$76(FormEntryTabletActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        switch (whichButton) {
        case DialogInterface.BUTTON_NEGATIVE: 
            owner.lastLocation=null;
            owner.returnLocation();
            break;

        case DialogInterface.BUTTON_POSITIVE: 
            owner.returnLocation();
            break;
        }
        
    }
}
