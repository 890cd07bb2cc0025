package org.raltalor.collect.android.activities;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TabHost;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.AdvancedInstanceChooserList;

import org.raltalor.collect.android.database.FileDbAdapter;

/**
 * Review screen: one AdvancedInstanceChooserList tab per record state (saved, completed) and,
 * when the "backup_show_tab" setting is on, the sent records. Each tab shows its record count;
 * ServerPreferences broadcasts showhidesenttabevent when the setting changes.
 */
public class InstanceChooserTabs extends TabActivity {
    public static final String SHOW_HIDE_SENT_TAB_EVENT = "org.raltalor.collect.android.preferences.serverpreferences.showhidesenttabevent";
    private static final String[][] TABS = {
        // tag, type, status
        {"saved", "instance", "incomplete"},
        {"completed", "instance", "complete"},
        {"sent", "backup", ""}, // sent records are kept as backups with no status
    };

    private final BroadcastReceiver showHideSentTabReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            TabHost host = getTabHost();
            host.setCurrentTab(0);
            host.clearAllTabs();
            buildTabs();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.review_data));
        buildTabs();
        registerReceiver(showHideSentTabReceiver, new IntentFilter(SHOW_HIDE_SENT_TAB_EVENT), Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(showHideSentTabReceiver);
        super.onDestroy();
    }

    private void buildTabs() {
        TabHost host = getTabHost();
        boolean showSent = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("backup_show_tab", true);
        int[] counts = countRecords();
        for (int i = 0; i < TABS.length; i++) {
            if (i == 2 && !showSent) {
                continue;
            }
            Intent list = new Intent(this, AdvancedInstanceChooserList.class);
            list.putExtra("type", TABS[i][1]);
            list.putExtra("status", TABS[i][2]);
            host.addTab(host.newTabSpec(TABS[i][0]).setIndicator(label(i, counts[i])).setContent(list));
        }
    }

    private String label(int tab, int count) {
        int name = tab == 0 ? R.string.tab_saved : tab == 1 ? R.string.tab_completed : R.string.tab_sent;
        return getString(name) + " (" + count + ")";
    }

    /** Number of records in each tab's state. */
    private int[] countRecords() {
        int[] counts = new int[TABS.length];
        FileDbAdapter fda = new FileDbAdapter(this);
        fda.openReadOnly();
        try {
            for (int i = 0; i < TABS.length; i++) {
                Cursor c = fda.queryFilesByTypeAndStatus(TABS[i][1], TABS[i][2], null);
                if (c != null) {
                    counts[i] = c.getCount();
                    c.close();
                }
            }
        } finally {
            fda.release();
        }
        return counts;
    }

    /** Refreshes the counts in the tab labels after records changed in a tab. */
    public void updateTabCounts() {
        int[] counts = countRecords();
        TabHost host = getTabHost();
        for (int i = 0; i < host.getTabWidget().getTabCount(); i++) {
            android.view.View indicator = host.getTabWidget().getChildTabViewAt(i);
            android.widget.TextView title = (android.widget.TextView) indicator.findViewById(android.R.id.title);
            if (title != null) {
                title.setText(label(i, counts[i]));
            }
        }
    }
}
