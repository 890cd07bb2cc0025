package org.raltalor.collect.android.activities;

import android.app.TabActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.TabHost;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.AdvancedInstanceChooserList;
import com.renvorio.doforms.android.activities.PendingInstanceChooserList;

import org.raltalor.collect.android.database.FileDbAdapter;

/**
 * Send screen: the completed records ready to send, and the records still pending from earlier
 * sends (PendingInstanceChooserList), each tab with its record count.
 */
public class InstanceUploaderTabs extends TabActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.send_data));
        TabHost host = getTabHost();
        int[] counts = countRecords();
        Intent completed = new Intent(this, AdvancedInstanceChooserList.class);
        completed.putExtra("type", "instance");
        completed.putExtra("status", "complete");
        host.addTab(host.newTabSpec("completed").setIndicator(label(0, counts[0])).setContent(completed));
        Intent pending = new Intent(this, PendingInstanceChooserList.class);
        pending.putExtra("type", "pending");
        host.addTab(host.newTabSpec("pending").setIndicator(label(1, counts[1])).setContent(pending));
    }

    private String label(int tab, int count) {
        return getString(tab == 0 ? R.string.tab_completed : R.string.tab_pending) + " (" + count + ")";
    }

    /** Completed records, then pending ones. */
    private int[] countRecords() {
        int[] counts = new int[2];
        FileDbAdapter fda = new FileDbAdapter(this);
        fda.openReadOnly();
        try {
            Cursor c = fda.queryFilesByTypeAndStatus("instance", "complete", null);
            if (c != null) {
                counts[0] = c.getCount();
                c.close();
            }
            c = fda.fetchPendingFilesByStatus(null);
            if (c != null) {
                counts[1] = c.getCount();
                c.close();
            }
        } finally {
            fda.release();
        }
        return counts;
    }

    /** Refreshes the counts in the tab labels after records were sent or removed. */
    public void updateTabCounts() {
        int[] counts = countRecords();
        TabHost host = getTabHost();
        for (int i = 0; i < host.getTabWidget().getTabCount(); i++) {
            TextView title = (TextView) host.getTabWidget().getChildTabViewAt(i).findViewById(android.R.id.title);
            if (title != null) {
                title.setText(label(i, counts[i]));
            }
        }
    }
}
