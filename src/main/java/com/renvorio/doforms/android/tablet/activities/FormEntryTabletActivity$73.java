package com.renvorio.doforms.android.tablet.activities;

import android.content.DialogInterface;

/**
 * Stores the confirm dialog's answer in owner.currentTitle as "YES" or "NO". Any other button
 * value leaves it unchanged.
 */
class FormEntryTabletActivity$73 implements DialogInterface.OnClickListener
{
    final FormEntryTabletActivity owner;

    public FormEntryTabletActivity$73(FormEntryTabletActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        switch (whichButton) {
        case DialogInterface.BUTTON_NEGATIVE: 
            owner.currentTitle = "NO";
            break;

        case DialogInterface.BUTTON_POSITIVE: 
            owner.currentTitle = "YES";
            break;
        }
    }
}
