/*
 * Confirms deletion of the selected records. On the positive button it checks that external
 * storage is mounted and has space, then collects the selected rows with an empty smsKey. It shows
 * dialog 5 and runs the chooser's DeleteRecordsTask on those rows. Any other button only closes
 * the dialog.
 */
package com.renvorio.doforms.android.activities;

import android.content.DialogInterface;
import android.widget.AdapterView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.data.FormInstance2;
import com.renvorio.doforms.android.utilities.AppUtils;

import java.util.ArrayList;

class DeleteConfirmListener implements DialogInterface.OnClickListener {
    final AdvancedInstanceChooserList chooser;

    public DeleteConfirmListener(AdvancedInstanceChooserList advancedInstanceChooserList) {
        this.chooser = advancedInstanceChooserList;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // removeDialog, not dismiss, so dialog 4 is built afresh the next time it is shown.
        chooser.removeDialog(4);
        chooser.dialogState = 0;
        if (which == DialogInterface.BUTTON_POSITIVE){

            // Each storage check returns before anything is collected, leaving selectedIds
            // untouched and showing only a toast.
            if(!org.raltalor.collect.android.utilities.FileUtils.isExternalStorageMounted()){
                AppUtils.showToastWithView(chooser, chooser.toast, chooser.getString(R.string.sd_card_is_not_available));
                return;
            }
            if(!org.raltalor.collect.android.utilities.FileUtils.isSdCardSpaceAvailable()){
                AppUtils.showToastWithView(chooser, chooser.toast, chooser.getString(R.string.sdcard_full, Integer.valueOf(10)));
                return;
            }

            AdapterView<?> temp = chooser.getListView();
            // totalCount is reset to 0 here instead of being set to the number of rows to remove.
            chooser.totalCount = 0;
            ArrayList<FormInstance2> removes = new ArrayList<FormInstance2>();
            // Selected rows with a non-empty smsKey are skipped. Selecting four rows where one has
            // a key sends three to the task.
            for(int i = 0; i < temp.getCount() ; i++){
                FormInstance2 item = (FormInstance2)temp.getItemAtPosition(i);
                if(chooser.selectedIds.contains(item.rowId)){
                    if(item.smsKey.equals("")){
                        removes.add(item);
                    }
                }
            }

            AppUtils.setBusy(chooser,false);
            chooser.showDialog(5);
            // DeleteRecordsTask is an inner class, so it must be created through the chooser
            // instance.
            AdvancedInstanceChooserList.DeleteRecordsTask deleteRecordsTask = chooser.new DeleteRecordsTask();
            deleteRecordsTask.setActivity(chooser);
            deleteRecordsTask.execute(removes.toArray(new FormInstance2[removes.size()]));
        }
    }
}
