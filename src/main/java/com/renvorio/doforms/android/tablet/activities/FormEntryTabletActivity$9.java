package com.renvorio.doforms.android.tablet.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.AppUtils;

/**
 * Only the positive button (which == -1, DialogInterface.BUTTON_POSITIVE) acts; every other button
 * just returns.
 */
class FormEntryTabletActivity$9 implements DialogInterface.OnClickListener {
    final FormEntryTabletActivity activity;

    public FormEntryTabletActivity$9(FormEntryTabletActivity formEntryTabletActivity) {
        this.activity = formEntryTabletActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case -1:
                // This runs before the lock check, so the temp form is cleaned up whether the
                // activity finishes now or waits on the confirmation.
                this.activity.cleanUpTempForm();
                if (AppUtils.INSTANCE.isLockEncryptEnabled(this.activity.g)) {
                    // Show the lock/encrypt delete confirmation
                    this.activity.i3 = new AlertDialog.Builder(this.activity).create();
                    this.activity.i3.setTitle(this.activity.getString(R.string.lock_encrypt_delete_confirm_title));
                    this.activity.i3.setMessage(this.activity.getString(R.string.lock_encrypt_delete_confirm));
                    FormEntryTabletActivity$12 listener = new FormEntryTabletActivity$12(this.activity);
                    // The dialog is not cancelable, so only yes or no closes it; both buttons
                    // share one listener.
                    this.activity.i3.setCancelable(false);
                    this.activity.i3.setButton(this.activity.getString(R.string.yes), listener);
                    this.activity.i3.setButton2(this.activity.getString(R.string.no), listener);
                    this.activity.i3.show();
                    return;
                } else {
                    this.activity.finish();
                    return;
                }
            default:
                return;
        }
    }
}
