package com.renvorio.doforms.android.tablet.activities;

import android.content.DialogInterface;
import android.util.Log;

/**
 * Quits the worker thread's loop started by FormEntryTabletActivity$70 when the dialog closes, so
 * that thread can finish. Exceptions from quit are only printed.
 */
class FormEntryTabletActivity$74 implements DialogInterface.OnDismissListener
{
    final FormEntryTabletActivity owner;

    public FormEntryTabletActivity$74(FormEntryTabletActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (owner.looper!=null) {
            try {
                owner.looper.quit();
                Log.i("FormEntryTabletActivity", "onDismiss: mLooper.quit()");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
