/*
 * Dialog button handler that clears the chooser's dialogState and, when an upload task reference
 * exists, cancels it with interruption allowed.
 */
package com.renvorio.doforms.android.activities;

import android.content.DialogInterface;

class CancelUploadListener implements DialogInterface.OnClickListener {
    final AdvancedInstanceChooserList chooser;
    public CancelUploadListener(AdvancedInstanceChooserList chooser) {
        this.chooser = chooser;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        chooser.dialogState = 0;
        if (chooser.uploaderTask != null) {
            chooser.uploaderTask.cancel(true);
        }
    }
}
