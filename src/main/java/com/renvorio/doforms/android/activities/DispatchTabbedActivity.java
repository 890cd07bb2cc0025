/*
 * Hosts three dispatch tabs in a TabHost: an "all" list and an agenda list, both shown by
 * DispatchListActivity with a view type extra of 0 or 1, and a calendar shown by
 * DispatchCalendarActivity. setupTabs clears and rebuilds every tab, and then selects the all tab.
 * It runs on create, on every resume, and whenever the receiver gets the display-event broadcast.
 * The agenda date is set once in onCreate and handed to the agenda tab in milliseconds on each
 * rebuild. Tab label sizing is redone on configuration changes.
 */
package com.renvorio.doforms.android.activities;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.Log;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.doforms.android.utilities.StringUtils;

import java.util.Calendar;

public class DispatchTabbedActivity extends TabActivity {
	private final static String TAG = "DispatchTabbedActivity";

	// Constants
	public final static int defaultTabIndex = 0;
	/**
	 * These keys are the tab tags, used both when each tab spec is created and when setupTabs
	 * selects a tab by tag.
	 */
	public final static String allITvPreferenceKey = "all_tab";
	public final static String agendaTabPreferenceKey = "agenda_tab";
	public final static String calendarTabPreferenceKey = "calendar_tab";

	/**
	 * Null until onCreate runs; setupTabs leaves out the agenda date extra while it is null.
	 */
	public Calendar agendaDate;

	// Receivers
	public final BroadcastReceiver dispatchReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(android.content.Context context, Intent intent) {
			Log.i(TAG, "broadcastDispatchReceiver");
			// Each display-event broadcast rebuilds all tabs and jumps back to the all tab, so the
			// tab that was selected is lost.
			setupTabs(allITvPreferenceKey);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AppUtils.instance.setActivityContentView(this, R.layout.dispatch_tab_no_header);

		// initiate the agenda date to today
		agendaDate = Calendar.getInstance();

		// agendaDate is set just above, so the first build already passes the date to the agenda
		// tab.
		setupTabs(allITvPreferenceKey);

		// RECEIVER_EXPORTED lets the receiver accept this action from outside the app as well.
		registerReceiver(dispatchReceiver, new IntentFilter("com.renvorio.doforms.android.services.displayevent"),
				Context.RECEIVER_EXPORTED);

		CustomLayoutUtils.INSTANCE.applyWallPaper(this);
	}

	public final void setupTabs(String tabId) {
		TabHost tabHost = getTabHost();
		// the tabs are set up anew each time (on resume, on a dispatch event)
		tabHost.clearAllTabs();

		tabHost.setBackgroundColor(Color.WHITE);
		tabHost.getTabWidget().setBackgroundColor(Color.BLACK);

		Intent allActIntent = new Intent(this, DispatchListActivity.class);
		allActIntent.putExtra("DispatchListActivity.ViewType", 0);
		tabHost.addTab(tabHost.newTabSpec(allITvPreferenceKey)
				.setIndicator(this.getString(R.string.dispatch_all_tab))
				.setContent(allActIntent));

		Intent agendaActIntent = new Intent(this, DispatchListActivity.class);
		// The agenda and calendar intents carry FLAG_ACTIVITY_CLEAR_TOP; the all tab's intent does
		// not.
		agendaActIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		agendaActIntent.putExtra("DispatchListActivity.ViewType", 1);
		if (agendaDate != null)
			agendaActIntent.putExtra("DispatchListActivity.AgendaDate", agendaDate.getTimeInMillis());
		tabHost.addTab(tabHost.newTabSpec(agendaTabPreferenceKey)
				.setIndicator(this.getString(R.string.dispatch_agenda_tab))
				.setContent(agendaActIntent));

		Intent calendarActIntent = new Intent(this, DispatchCalendarActivity.class);
		calendarActIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		tabHost.addTab(tabHost.newTabSpec(calendarTabPreferenceKey)
				.setIndicator(this.getString(R.string.dispatch_calendar_tab))
				.setContent(calendarActIntent));

		// Label adjustment runs after all three tabs are added, so it sees every indicator in the
		// widget.
		TabWidget tabWidget = (TabWidget) findViewById(android.R.id.tabs);
		AppUtils.instance.adjustTabTextViews(this, tabWidget);

		// A null or empty tag falls back to the all tab.
		if (StringUtils.isNullOrEmpty(tabId))
			getTabHost().setCurrentTabByTag(allITvPreferenceKey);
		else
			getTabHost().setCurrentTabByTag(tabId);
	}

	@Override
	public final void onResume() {
		// The language is synced before the rebuild, so the tab labels read through getString come
		// out in the current language.
		DoFormsBaseActivity.syncLanguageWithSystem(this);
		setupTabs(allITvPreferenceKey);
		super.onResume();
	}

	@Override
	public final void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.i(TAG, "onConfigurationChanged");
		// resize dispatch tabs
		TabWidget tabWidget = (TabWidget) findViewById(android.R.id.tabs);
		AppUtils.instance.adjustTabTextViews(this, tabWidget);
	}

	@Override
	public final void onNewIntent(Intent paramIntent) {
		super.onNewIntent(paramIntent);
		// Unregistering first keeps the receiver to a single registration when it is registered
		// again with the same filter.
		unregisterReceiver(dispatchReceiver);
		registerReceiver(dispatchReceiver, new IntentFilter("com.renvorio.doforms.android.services.displayevent"),
				Context.RECEIVER_EXPORTED);
	}
}
