package com.renvorio.doforms.android.activities;

import android.content.DialogInterface;
import android.widget.ListView;

import com.renvorio.doforms.android.data.FormInstance2;
import com.renvorio.doforms.android.tasks.UpdateStatusTask;

import java.util.ArrayList;

class PendingInstanceChooserList$3
    implements android.content.DialogInterface.OnClickListener {

    final PendingInstanceChooserList  activity;
    public PendingInstanceChooserList$3(PendingInstanceChooserList activity) {
        this.activity =activity;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.dialogState = 0;
        dialog.dismiss();
        // -2 is DialogInterface.BUTTON_NEGATIVE and starts the status update. -1 is
        // BUTTON_POSITIVE and closes the activity.
        switch (which) {
            case -2: // send the selected records' keys for a status update
                activity.showDialog(PendingInstanceChooserList.PROGRESS_LOAD_RECORDS);
                activity.selectedInstancePaths = new ArrayList();
                ListView lv = activity.getListView();
                for (int i = 0; i < lv.getCount(); i++) {
                    FormInstance2 record = (FormInstance2) lv.getItemAtPosition(i);
                    String id = record.rowId;
                    if (activity.selectedIds.contains(id)) {
                        String path = record.smsKey;
                        if (!path.equals("")) {
                            activity.selectedInstancePaths.add(path);
                         }
                    }
                }
                // The total counts non-empty keys, not selected rows. For example, 4 selected rows
                // with one empty smsKey give 3, and the progress and result messages use that
                // number as the total.
                activity.totalCount = activity.selectedInstancePaths.size();
                activity.updateStatusTask = new UpdateStatusTask();
                // The task calls progressUpdate() and updateStatusComplete() on the activity.
                // onResume() attaches it again after a restart.
                activity.updateStatusTask.setListener(activity);
                activity.updateStatusTask.execute((String[]) activity.selectedInstancePaths.toArray(new String[activity.selectedInstancePaths.size()]));
                break;
            case -1:
                activity.finish();
                break;
        }
    }
}
