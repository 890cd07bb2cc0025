package com.renvorio.doforms.android.views;

import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.bluetooth.BluetoothScanner;
import com.renvorio.doforms.android.utilities.StringUtils;

import java.util.Vector;

import org.elrovex.core.model.instance.TreeReference;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.tasks.c_2;

/**
 * Toggles Bluetooth scanning; stopping it also reloads the table using a filter built from the
 * found device keys.
 */
class FixedTableQuesionView$1 implements View.OnClickListener {
    final FixedTableQuesionView this$0;
    final TreeReference val$treeReference;

    public FixedTableQuesionView$1(FixedTableQuesionView fixedTableQuesionView, TreeReference treeReference) {
        this.this$0 = fixedTableQuesionView;
        this.val$treeReference = treeReference;
    }

    @Override
    public void onClick(View v) {
        if (!this.this$0.bluetoothManager.active) {
            this.this$0.actionButton.setText(this.this$0.getResources().getString(R.string.stop_scanning));
            BluetoothScanner scanner = this.this$0.bluetoothManager;
            TextView statusText = this.this$0.itemsFoundText;
            scanner.statusView = statusText;
            statusText.setText(scanner.context.getResources().getString(R.string.items_found, new Object[]{String.valueOf(0)}));
            Handler handler = scanner.handler;
            Runnable runnable = scanner.startScanTask;
            // Pending start and stop tasks are both removed before posting, so only the newly
            // posted one runs next.
            handler.removeCallbacks(runnable);
            scanner.handler.removeCallbacks(scanner.stopScanTask);
            scanner.scanning = true;
            scanner.handler.post(runnable);
            return;
        }
        this.this$0.actionButton.setText(this.this$0.getResources().getString(R.string.start_scanning));
        BluetoothScanner scanner = this.this$0.bluetoothManager;
        TextView statusText = this.this$0.itemsFoundText;
        scanner.statusView = statusText;
        scanner.handler.removeCallbacks(scanner.startScanTask);
        scanner.handler.removeCallbacks(scanner.stopScanTask);
        scanner.scanning = false;
        scanner.handler.post(scanner.stopScanTask);
        Vector vector = new Vector();
        vector.add(this.val$treeReference.genericize());
        if (this.this$0.context instanceof FormEntryActivity) {
            FormEntryActivity activity = (FormEntryActivity) this.this$0.context;
            String filter = "";
            String separator = "";
            for (String key : scanner.foundDevices) {
                // Each key is quoted with embedded quotes doubled, giving a list such as
                // 'a','b''c'.
                filter = com.obvovan.ptouch.sdk.printdemo.a.h(filter, separator, "'", key.replace("'", "''"), "'");
                separator = ",";
            }
            if (!StringUtils.isEmpty(filter)) {
                filter = scanner.listener.e.getLookupKey() + " IN (" + filter + ") ";
            }
            // With no found devices the filter becomes "<lookupField> IS NULL ".
            if (StringUtils.isEmpty(filter)) {
                filter = android.device.a.k(new StringBuilder(), scanner.listener.e.getLookup().lookupField, " IS NULL ");
            }
            Log.d("BluetoothScanner", "getBleKeyFilters: " + filter);
            // Exceptions here are swallowed after the button text and scan state have already been
            // switched.
            try {
                activity.I0();
                // The loader task starts only when O returns a positive count.
                if (activity.O(vector, false, true) > 0) {
                    c_2 formLoaderTask = new c_2();
                    formLoaderTask.K(activity);
                    formLoaderTask.f = scanner.devices;
                    formLoaderTask.h = filter;
                    formLoaderTask.i(FormEntryActivity.P2, false);
                }
                activity.t3();
                activity.R2();
            } catch (Exception unused) {
            }
        }
    }
}
