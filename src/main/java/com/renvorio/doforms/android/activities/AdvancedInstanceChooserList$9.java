package com.renvorio.doforms.android.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.data.FormInstance2;
import com.renvorio.doforms.android.utilities.AppUtils;

import java.util.ArrayList;

import org.raltalor.collect.android.activities.InstanceUploaderActivity;
import org.raltalor.collect.android.database.FileDbAdapter;

/**
 * Submit-all click handler. It collects the paths of the selected rows that may be sent and opens
 * the uploader with them.
 */
class AdvancedInstanceChooserList$9 implements View.OnClickListener {
    final AdvancedInstanceChooserList chooser;

    public AdvancedInstanceChooserList$9(AdvancedInstanceChooserList advancedinstancechooserlist) {
        this.chooser = advancedinstancechooserlist;
    }

    @Override
    public void onClick(View view) {
        Log.i("AdvancedInstanceChooserList", "onClick ");
        Log.i("AdvancedInstanceChooserList", "submitAll");
        AppUtils.instance.tracer.start("submitAll");
        ArrayList lstInstances = new ArrayList();
        FileDbAdapter mFileDbAdapter = new FileDbAdapter(chooser);
        // The adapter is released in the outer finally, even when a row lookup throws.
        mFileDbAdapter.openReadOnly();
        try {
            AdapterView listView = chooser.getListView();
            for (int i = 0; i < listView.getCount(); i++) {
                FormInstance2 instance = (FormInstance2) listView.getItemAtPosition(i);
                if (!chooser.selectedIds.contains(instance.rowId))
                    continue;
                // In the "complete" list every selected row is sent as is, with no database
                // lookup.
                if (chooser.getIntent().getStringExtra("status").equals("complete")) {
                    Log.i("AdvancedInstanceChooserList", (new StringBuilder()).append("submitAll path:").append(instance.path).toString());
                    lstInstances.add(instance.path);
                    continue;
                }
                // rowId must be numeric; otherwise Long.parseLong throws NumberFormatException.
                Cursor instanceCursor = mFileDbAdapter.getFileById(Long.parseLong(instance.rowId));
                try {
                    String instancePath = instanceCursor.getString(instanceCursor.getColumnIndex("path"));
                    String reqCompleted = instanceCursor.getString(instanceCursor.getColumnIndex("req_completed"));
                    Log.i("AdvancedInstanceChooserList", (new StringBuilder()).append("submitAll path:").append(instancePath).append(", reqComplete:").append(reqCompleted).toString());
                    // req_completed acts as a cache. "true" sends the row. Null means it was never
                    // checked, so the result is computed and stored. Any other value, such as
                    // "false", skips the row.
                    if ("true".equals(reqCompleted)) {
                        lstInstances.add(instancePath);
                    } else if (reqCompleted == null) {
                        boolean bCompleted = AppUtils.isRequiredCompleted(instancePath);
                        if (bCompleted)
                            lstInstances.add(instancePath);
                        mFileDbAdapter.updateRequiredCompleted(instancePath, String.valueOf(bCompleted));
                        Log.i("AdvancedInstanceChooserList", (new StringBuilder()).append("submitAll updateRequiredCompleted path:").append(instancePath).append(", bCompleted:").append(bCompleted).toString());
                    }
                }
                finally {
                    // Each row's cursor is closed even when reading a column fails.
                    instanceCursor.close();
                }
            }

            Log.i("AdvancedInstanceChooserList", (new StringBuilder()).append("submitAll size:").append(lstInstances.size()).toString());
            if (lstInstances.size() > 0) {
                Activity host;
                // The NavBarStyleMainActivity grandparent hosts the uploader when present, so the
                // result goes there.
                if (chooser.getParent().getParent() instanceof NavBarStyleMainActivity) {
                    ((NavBarStyleMainActivity) (host = chooser.getParent().getParent())).autoSelectEnabled = false;
                } else {
                    host = chooser;
                }
                Intent i = new Intent(host, InstanceUploaderActivity.class);
                i.putExtra("instances", lstInstances);
                i.putExtra("KEY_IS_SUBMIT_ALL_RECORDS", true);
                host.startActivityForResult(i, 4);
                // The receiver for "<package>.submit.all" is registered only after the uploader is
                // started, once per submit.
                BroadcastReceiver broadcastreceiver = chooser.submitAllReceiver;
                IntentFilter si = new IntentFilter((new StringBuilder()).append(chooser.getPackageName()).append(".submit.all").toString());
                chooser.registerReceiver(broadcastreceiver, si, 2);
            } else {
                // With no eligible rows, only a toast is shown and the uploader is not started.
                Toast toaster = new Toast(chooser);
                String text = chooser.getString(R.string.submit_all_no_record_message);
                AppUtils.showToast(chooser, toaster, text);
            }
        } finally {
            mFileDbAdapter.release();
        }
        AppUtils.instance.tracer.end();
    }
}
