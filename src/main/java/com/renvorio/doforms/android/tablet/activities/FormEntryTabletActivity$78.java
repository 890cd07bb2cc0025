package com.renvorio.doforms.android.tablet.activities;

import android.app.AlertDialog;

/**
 * Dismisses the given constraint dialog. Any exception thrown by dismiss is printed and ignored.
 */
class FormEntryTabletActivity$78 implements Runnable
{
    final FormEntryTabletActivity owner;
    final AlertDialog constraintDialog;

    public FormEntryTabletActivity$78(FormEntryTabletActivity owner, AlertDialog constraintDialog) {
        this.owner = owner;
        this.constraintDialog = constraintDialog;
    }

    @Override
    public void run() {
        try {
            constraintDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
    }
}
