/*
 * Handles confirmation before opening a record that was already sent. It removes the current
 * dialog and saves the "do not show again" checkbox as a preference, then launches the pending
 * record.
 */
package com.renvorio.doforms.android.activities;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.CheckBox;

import com.renvorio.doforms.android.R;

class OpenSentRecordConfirmListener implements DialogInterface.OnClickListener {
    final AdvancedInstanceChooserList chooser;
    public OpenSentRecordConfirmListener(AdvancedInstanceChooserList chooser) {
        this.chooser = chooser;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // removeDialog reads dialogState before it is reset, so dialogState must still hold this
        // dialog's id at this point.
        chooser.removeDialog(chooser.dialogState);
        chooser.dialogState  = 0;
        CheckBox chkDonotShowAgain = (CheckBox) chooser.openSentRecordDialog.findViewById(R.id.chkDonotShowAgain);
        if (chkDonotShowAgain != null) {
            boolean isChecked = chkDonotShowAgain.isChecked();
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(chooser).edit();
            // The stored flag is the inverse of the checkbox: checking it writes
            // open_sent_record_msg = false.
            editor.putBoolean("open_sent_record_msg", !isChecked);
            editor.commit();
            Log.i("AdvancedInstanceChooserList", "createOpenSentRecordDialog." + isChecked);
        }
        // The pending record opens whichever button was pressed, since which is never checked.
        chooser.launchForm(chooser.pendingOpenRecord);
    }
}
