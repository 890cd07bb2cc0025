/*
 * Handles both buttons of a confirmation dialog owned by AdvancedInstanceChooserList. Positive
 * closes the chooser. Negative starts an UpdateStatusTask over the selected rows that have a
 * non-empty smsKey. Both paths first reset the chooser's dialogState and dismiss the dialog.
 */
package com.renvorio.doforms.android.activities;

import android.content.DialogInterface;
import android.widget.ListView;

import com.renvorio.doforms.android.data.FormInstance2;
import com.renvorio.doforms.android.tasks.UpdateStatusTask;

import java.util.ArrayList;

class BulkSignatureConfirmListener implements DialogInterface.OnClickListener {
    final AdvancedInstanceChooserList chooser;

    public BulkSignatureConfirmListener(AdvancedInstanceChooserList advancedInstanceChooserList) {
        this.chooser = advancedInstanceChooserList;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        chooser.dialogState = 0;
        dialog.dismiss();

        switch (which) {
        case DialogInterface.BUTTON_POSITIVE:
            chooser.finish();
            break;

        case DialogInterface.BUTTON_NEGATIVE:
            // Dialog 3 is shown before the task starts, so it is already up while the task runs.
            chooser.showDialog(3);

            chooser.selectedInstances = new ArrayList<String>();
            ListView lv = chooser.getListView();
            // Rows are read from the list view, so only items currently in the adapter count. For
            // example, three selected rows of which one has an empty smsKey give totalCount 2.
            for (int j = 0; j < lv.getCount(); j ++) {
                FormInstance2 item = (FormInstance2) lv.getItemAtPosition(j);
                if (chooser.selectedIds.contains(item.rowId) && !item.smsKey.equals("")) {
                    chooser.selectedInstances.add(item.smsKey);
                }
            }

            chooser.totalCount = chooser.selectedInstances.size();
            chooser.uploaderTask = new UpdateStatusTask();
            // The task reports back to the chooser itself, which acts as its listener.
            chooser.uploaderTask.setListener(chooser);
            chooser.uploaderTask
                .execute(chooser.selectedInstances.toArray(new String[chooser.selectedInstances.size()]));

            break;
        }
    }
}
