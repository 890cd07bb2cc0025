package com.renvorio.doforms.android.tablet.activities;

import android.content.DialogInterface;
import android.util.Log;

class FormEntryTabletActivity$8 implements DialogInterface.OnClickListener
{ 
    final FormEntryTabletActivity owner;

    public FormEntryTabletActivity$8(FormEntryTabletActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int i) {
        switch (i) {
            // The temporary form is cleaned up before the activity finishes. BUTTON2 leaves the
            // form open.
            case DialogInterface.BUTTON1: // yes, exit
                Log.i("FormEntryTabletActivity", "onClick hubtruck exit");
                owner.cleanUpTempForm();
                owner.finish();
                break;
            case DialogInterface.BUTTON2: // no, stay
                break;
        }
    }
}
