package com.renvorio.doforms.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.renvorio.doforms.android.data.FormInstance2;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import paths.StoragePaths;

/**
 * Click handler for the bulk-signature button. It opens the signature sketch screen and, when no
 * bulk item is in progress, fills the chooser's bulk queue from the selected rows.
 */
class AdvancedInstanceChooserList$8 implements View.OnClickListener {
    final AdvancedInstanceChooserList chooser;

    public AdvancedInstanceChooserList$8(AdvancedInstanceChooserList advancedinstancechooserlist) {
        this.chooser = advancedinstancechooserlist;
    }

    @Override
    public void onClick(View view) {
        String path = android.device.a.k(new StringBuilder(), StoragePaths.appPath, "UNKNOWN_FORM_ID$$bulk_signature.jpg");
        // The path is the same for every bulk run, so an older file there is removed before the
        // sketch screen writes a new one to it.
        if (android.device.a.z(path))
            new File(path).delete();
        Intent intent = new Intent(chooser, SketchActivity.class);
        intent.putExtra("sketch_type", "sketch_type_signature");
        intent.putExtra("instancepath", path);
        // Landscape when auto-rotate is set, otherwise keep the current orientation
        int orientation = -1;
        if (PreferenceManager.getDefaultSharedPreferences(chooser).getBoolean("signature_auto_rotate_landscape", false))
            orientation = 0;
        else
            switch (chooser.getResources().getConfiguration().orientation) {
                // Configuration value 2 gets the same request as auto-rotate, and 1 is passed on
                // as 1. Any other value leaves -1.
                case 2:
                    orientation = 0;
                    break;

                case 1:
                    orientation = 1;
                    break;
            }
        // -1 means no orientation was chosen, so the extra is left out and the sketch screen
        // decides.
        if (orientation != -1)
            intent.putExtra("request_orientation", orientation);
        Activity host = chooser;
        // When the chooser sits two levels inside NavBarStyleMainActivity, that activity launches
        // the sketch and gets its result. Its auto-select is turned off first.
        if (chooser.getParent().getParent() instanceof NavBarStyleMainActivity) {
            Log.i("AdvancedInstanceChooserList", (new StringBuilder()).append("onClick bulk:").append(chooser.getParent().getParent().getClass().getSimpleName()).toString());
            host = chooser.getParent().getParent();
            ((NavBarStyleMainActivity) host).autoSelectEnabled = false;
        }
        host.startActivityForResult(intent, 3);
        FormInstance2 formobj = chooser.currentBulkItem;
        ArrayList lst = chooser.bulkItems;
        // Without a current bulk item, the queue is built from the visible rows: selected rows
        // with a non-empty bulkSignature. lst is the chooser's own bulkItems, so rows are appended
        // to whatever it already holds.
        if (formobj == null) {
            AdapterView listView = chooser.getListView();
            Log.d("AdvancedInstanceChooserList", (new StringBuilder()).append("processBulkSignature #1 ").append(listView.getCount()).toString());
            for (int i = 0; i < listView.getCount(); i++) {
                FormInstance2 instance = (FormInstance2) listView.getItemAtPosition(i);
                if (!chooser.selectedIds.contains(instance.rowId))
                    continue;
                if (instance.bulkSignature == null || instance.bulkSignature.equals(""))
                    continue;
                lst.add(instance);
                android.device.a.y(new StringBuilder("processBulkSignature #1 startBulkSignature add path:"), instance.path, "AdvancedInstanceChooserList");
            }

            Collections.sort(lst, new AdvancedInstanceChooserList$24(chooser));
        }
        // The counters start with every queued item as failed. For example, 3 items give fail 3
        // and success 0. An empty queue shows no dialog.
        if (lst.size() > 0) {
            chooser.bulkFailCount = lst.size();
            chooser.bulkSuccessCount = 0;
            chooser.showDialog(7);
        }
    }
}
