package com.renvorio.doforms.android.activities;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TabHost;

import app.config.DataCenterConfig;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.services.DispatchDataService;
import com.renvorio.doforms.android.services.MyFirebaseMessageService;
import com.renvorio.doforms.android.services.SendPendingDataService;
import com.renvorio.doforms.android.services.TrackingService;
import com.renvorio.doforms.android.tablet.activities.TabletProjectFormChooserList;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.doforms.android.views.NavBarButton;

import org.raltalor.collect.android.activities.InstanceChooserTabs;
import org.raltalor.collect.android.activities.InstanceUploaderTabs;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.preferences.ServerPreferences;

import java.util.ArrayList;

/**
 * The main screen: a tab host whose tabs are the app's lists (forms, projects, jobs, review,
 * send, retrieve, notices, my info, settings, help). The tab screens reach it through
 * getParent(). Update, exit and log out are menu actions. The home tab is the custom "showHomePage"
 * setting ("Form" when unset).
 */
public class NavBarStyleMainActivity extends TabActivity {

    private static final String TAG = "NavBarStyleMainActivity";

    public static final String TAB_FORM = "Form";
    public static final String TAB_PROJECT = "Project";
    public static final String TAB_JOB = "Job";
    public static final String TAB_REVIEW = "Review";
    public static final String TAB_SEND = "Send";
    public static final String TAB_RETRIEVE = "Retrieve";
    public static final String TAB_NOTICE = "Notice";
    public static final String TAB_MY_INFO = "MyInfo";
    public static final String TAB_SETTING = "Setting";
    public static final String TAB_HELP = "Help";

    /** The menu's update (the sync screen), whose end reloads the tabs. */
    private static final int REQUEST_UPDATE = 1;

    public TabHost tabHost;
    /** Tab screens clear it before opening one of their own screens, so no tab is reselected. */
    public boolean autoSelectEnabled = true;
    public boolean showingTerms;
    public int currentVariableIndex;
    public int selectedTabIndex = -1;
    public boolean finishWithResult;
    public boolean refreshPending;
    public boolean isBusy;
    public NavBarButton sentFormsButton;
    public NavBarButton savedFormsButton;

    /** The tags of the tabs, in tab order, and in the order they were opened (backToPreviousTab). */
    private final ArrayList<String> tabTags = new ArrayList<>();
    private final ArrayList<String> tabHistory = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tabHost = getTabHost();
        setupTabs();
        tabHost.setOnTabChangedListener(tabId -> {
            tabHistory.remove(tabId);
            tabHistory.add(tabId);
            selectedTabIndex = tabTags.indexOf(tabId);
        });
        switchTab(getIntent().getBooleanExtra("MyInfoSingleMode", false) ? TAB_MY_INFO : homePage());
        for (String event : SERVICE_EVENTS) {
            registerReceiver(serviceSwitchReceiver, new IntentFilter(event), Context.RECEIVER_NOT_EXPORTED);
        }
        registerReceiver(noticeMessageReceiver, new IntentFilter(MyFirebaseMessageService.BROADCAST_NOTIFICATION_MESSAGES),
                Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(serviceSwitchReceiver);
        unregisterReceiver(noticeMessageReceiver);
        super.onDestroy();
    }

    /**
     * Shows the messages a notice push stored for this device (MyFirebaseMessageService.getNotifyApp)
     * that are not dismissed yet; OK dismisses them.
     */
    private final BroadcastReceiver noticeMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final ArrayList<Integer> ids = new ArrayList<>();
            StringBuilder bodies = new StringBuilder();
            FileDbAdapter db = new FileDbAdapter(context);
            db.open();
            try {
                Cursor cursor = db.getNotificationByRecordKey(AppUtils.instance.getDeviceID(context));
                for (; cursor != null && !cursor.isAfterLast(); cursor.moveToNext()) {
                    ids.add(cursor.getInt(cursor.getColumnIndex("_id")));
                    bodies.append(bodies.length() > 0 ? "\n\n" : "").append(cursor.getString(cursor.getColumnIndex("body")));
                }
                if (cursor != null) {
                    cursor.close();
                }
            } finally {
                db.close2();
            }
            if (ids.isEmpty()) {
                return;
            }
            new AlertDialog.Builder(NavBarStyleMainActivity.this)
                    .setTitle(R.string.nav_bar_notice)
                    .setMessage(bodies)
                    .setPositiveButton(android.R.string.ok, (DialogInterface dialog, int which) -> {
                        FileDbAdapter adapter = new FileDbAdapter(NavBarStyleMainActivity.this);
                        adapter.open();
                        try {
                            for (int id : ids) {
                                adapter.dismissNotification(id);
                            }
                        } finally {
                            adapter.close2();
                        }
                    })
                    .show();
        }
    };

    /** What the settings broadcast when they switch the dispatch poller, tracking or the pending sender. */
    private static final String[] SERVICE_EVENTS = {"com.renvorio.doforms.android.services.valueevent",
            "com.renvorio.doforms.android.services.trackingevent", "com.renvorio.doforms.android.services.pendingvalueevent"};

    /**
     * Restarts the service a setting switched on (dispatch only where GCM is allowed, tracking
     * only with its flag) and stops the one switched off, as the old main menu did.
     */
    private final BroadcastReceiver serviceSwitchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String event = intent.getAction();
            Intent service;
            boolean allowed;
            if (event.equals(SERVICE_EVENTS[0])) {
                service = new Intent(context, DispatchDataService.class);
                allowed = DataCenterConfig.isGcmAllowed(context);
            } else if (event.equals(SERVICE_EVENTS[1])) {
                service = new Intent(context, TrackingService.class);
                allowed = DataCenterConfig.activeFlags[3];
            } else {
                service = new Intent(context, SendPendingDataService.class);
                allowed = true;
            }
            if (!intent.getBooleanExtra(event, false)) {
                stopService(service);
            } else if (allowed) {
                stopService(service);
                startService(service);
            }
        }
    };

    private void setupTabs() {
        // the form list that knows this host (ProjectFormChooserList is the old main menu's); the
        // record lists sit in their own tab screens here (they reach this host as their grandparent)
        addTab(TAB_FORM, R.string.nav_bar_form, "mb_mmb_forms_icon", TabletProjectFormChooserList.class);
        addTab(TAB_PROJECT, R.string.nav_bar_project, "mb_mmb_project_icon", ProjectListActivity.class);
        addTab(TAB_JOB, R.string.nav_bar_dispatch, "mb_mmb_job_icon", DispatchTabbedActivity.class);
        addTab(TAB_REVIEW, R.string.nav_bar_review, "mb_mmb_review_icon", InstanceChooserTabs.class);
        addTab(TAB_SEND, R.string.nav_bar_send, "mb_mmb_send_icon", InstanceUploaderTabs.class);
        addTab(TAB_RETRIEVE, R.string.nav_bar_retrieve, "mb_mmb_retrieve_icon", SearchActivity.class);
        addTab(TAB_NOTICE, R.string.nav_bar_notice, "mb_mmb_notices_icon", NoticesListActivity.class);
        addTab(TAB_MY_INFO, R.string.nav_bar_my_info, "mb_mmb_myinformation_icon", MyInfoActivity.class);
        addTab(TAB_SETTING, R.string.nav_bar_setting, "mb_mmb_settings_icon", ServerPreferences.class);
        addTab(TAB_HELP, R.string.nav_bar_help, "mb_mmb_help_icon", HelpActivity.class);
    }

    private void addTab(String tag, int captionResId, String bitmapName, Class<?> screen) {
        if (!CustomLayoutUtils.INSTANCE.isNavItemsBtnVisible(this, bitmapName)) {
            return;
        }
        NavBarButton button = new NavBarButton(this);
        button.setup(this, 0, R.drawable.nav_bar_icon, captionResId, bitmapName, tag);
        button.setTag(tag);
        Intent content = new Intent(this, screen);
        if (screen == SearchActivity.class) {
            content.putExtra("remembertype", "rememberget"); // the retrieve tab searches the server's records
        }
        if (screen == MyInfoActivity.class) { // opened from the sign-in (MyInfoSingleMode): the variables it asks, one at a time
            content.putExtra("SingleMode", getIntent().getBooleanExtra("MyInfoSingleMode", false));
        }
        tabTags.add(tag);
        tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(button).setContent(content));
    }

    /** Opens the tab with this tag (as the tab bar does); an unknown tag opens the home tab. */
    public void switchTab(String tag) {
        if (tabTags.isEmpty()) {
            return;
        }
        if (!tabTags.contains(tag)) {
            tag = tabTags.contains(homePage()) ? homePage() : tabTags.get(0);
        }
        tabHost.setCurrentTabByTag(tag);
        selectedTabIndex = tabTags.indexOf(tag);
        tabHistory.remove(tag);
        tabHistory.add(tag);
    }

    /** The tab a screen asked for after it was left (MyInfoActivity's save-or-leave). */
    public void processTabSelection(String tag) {
        autoSelectEnabled = true;
        switchTab(tag);
    }

    public void moveToHomePage() {
        switchTab(homePage());
    }

    private String homePage() {
        return CustomLayoutUtils.getHomePage(getApplicationContext(), TAB_FORM);
    }

    /** Back: the tab shown before the current one, else the home tab, else leave the app. */
    public void backToPreviousTab() {
        String current = tabHost.getCurrentTabTag();
        if (current == null && selectedTabIndex >= 0 && selectedTabIndex < tabTags.size()) {
            current = tabTags.get(selectedTabIndex);
        }
        tabHistory.remove(current);
        if (!tabHistory.isEmpty()) {
            switchTab(tabHistory.get(tabHistory.size() - 1));
        } else if (current != null && !current.equals(homePage())) {
            moveToHomePage();
        } else {
            finishWithExitCode(RESULT_OK);
        }
    }

    public void handleBack() {
        backToPreviousTab();
    }

    /**
     * Reloads the tab screens after their data changed (settings, dispatch, my info): each tab is
     * restarted the next time it shows. from names the screen that asked, for the log.
     */
    public void refreshAllTabs(String from) {
        Log.i(TAG, "refreshAllTabs from:" + from);
        String current = tabHost.getCurrentTabTag();
        getLocalActivityManager().removeAllActivities();
        tabHost.clearAllTabs();
        tabTags.clear();
        setupTabs();
        if (current != null) {
            switchTab(current);
        } else {
            moveToHomePage();
        }
    }

    /** Ends a refresh that a tab screen asked for (refreshPending). */
    public void finishRefresh() {
        refreshPending = false;
        isBusy = false;
    }

    /** The menu with the actions that are not tabs: update, settings, help, log out, exit. */
    public void showMenu() {
        final int[] captions = {R.string.nav_bar_update, R.string.nav_bar_setting, R.string.nav_bar_help,
                R.string.nav_bar_logout, R.string.nav_bar_exit};
        String[] items = new String[captions.length];
        for (int i = 0; i < captions.length; i++) {
            items[i] = getString(captions[i]);
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.nav_bar_menu_title)
                .setItems(items, (DialogInterface dialog, int which) -> {
                    switch (captions[which] == R.string.nav_bar_update ? 0
                            : captions[which] == R.string.nav_bar_setting ? 1
                            : captions[which] == R.string.nav_bar_help ? 2
                            : captions[which] == R.string.nav_bar_logout ? 3 : 4) {
                        case 0:
                            updateForms();
                            break;
                        case 1:
                            switchTab(TAB_SETTING);
                            break;
                        case 2:
                            switchTab(TAB_HELP);
                            break;
                        case 3:
                            AppUtils.instance.markLoggedOut(this);
                            AppUtils.restartApp(this, null);
                            finish();
                            break;
                        default:
                            finishWithExitCode(RESULT_OK);
                            break;
                    }
                })
                .show();
    }

    public void openMenu() {
        showMenu();
    }

    /**
     * Runs the sync again (forms, notices) and comes back here when it is done: the start screen
     * without an action syncs and closes itself, as the old main menu's update did (with the
     * launcher's action it would take itself for a second start and close at once). The tabs then
     * show what the device now holds.
     */
    private void updateForms() {
        startActivityForResult(new Intent(this, StartUpSignUpActivity.class), REQUEST_UPDATE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_UPDATE) {
            refreshAllTabs("Update");
        }
        // the review and send lists start their bulk signature (3) and submit all (4) from here, two
        // levels up: the result is theirs
        if ((requestCode == 3 || requestCode == 4) && getCurrentActivity() instanceof TabActivity
                && ((TabActivity) getCurrentActivity()).getCurrentActivity() instanceof AdvancedInstanceChooserList) {
            ((AdvancedInstanceChooserList) ((TabActivity) getCurrentActivity()).getCurrentActivity())
                    .onActivityResult(requestCode, resultCode, data);
        }
    }

    /** Hides the header's menu buttons while a tab asks the user something. */
    public void hideHeaderButtons() {
        setVisibility(R.id.header_menu, View.GONE);
        setVisibility(R.id.hamburger_view, View.GONE);
    }

    /** Shows the tab bar again (after a tab hid it to show a full screen list). */
    public void showNavBar() {
        if (tabHost.getTabWidget() != null) {
            tabHost.getTabWidget().setVisibility(View.VISIBLE);
        }
        setVisibility(R.id.header_menu, View.VISIBLE);
        setVisibility(R.id.hamburger_view, View.VISIBLE);
    }

    private void setVisibility(int id, int visibility) {
        View view = findViewById(id);
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    /** Report button of the forms tab: the review tab with the records of that report type. */
    public void processReport(String reportType) {
        Log.i(TAG, "processReport " + reportType);
        getIntent().putExtra("report_type", reportType);
        switchTab(TAB_REVIEW);
    }

    public void showSavedForms() {
        switchTab(TAB_REVIEW);
    }

    public void finishWithExitCode(int resultCode) {
        setResult(resultCode, new Intent()); // the start screen reads the result's data when it is not RESULT_CANCELED
        cleanUp();
        finish();
    }

    /** Closes the tab screens before the main screen finishes. */
    public void cleanUp() {
        getLocalActivityManager().removeAllActivities();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backToPreviousTab();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            showMenu();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (finishWithResult) {
            finishWithResult = false;
            finishWithExitCode(RESULT_OK);
        }
    }

    /**
     * When the network is back: dispatch records kept as drafts (their status never reached the
     * server) report it now and become dispatch records.
     */
    public static class CheckDraftRecordTask extends AsyncTask<Void, Void, Integer> {
        private final Context context;

        public CheckDraftRecordTask(Context context) {
            this.context = context.getApplicationContext();
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            int confirmed = 0;
            String deviceId = AppUtils.getDeviceID(context);
            String statusUrl = AppUtils.getDataCenterUrl(context) + "/updateDispatchStatus";
            FileDbAdapter db = new FileDbAdapter(context);
            db.open();
            try {
                Cursor cursor = db.queryFilesByTypeAndStatus("draft", null, null);
                try {
                    while (cursor != null && !cursor.isAfterLast()) {
                        String id = cursor.getString(cursor.getColumnIndex("_id"));
                        String smsKey = cursor.getString(cursor.getColumnIndex("sms_key"));
                        if (AppUtils.instance.sendDispatchStatusToServer(smsKey, deviceId, statusUrl)) {
                            db.updateFileType(id, "dispatch");
                            confirmed++;
                        }
                        cursor.moveToNext();
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            } finally {
                db.close2();
            }
            Log.i(TAG, "CheckDraftRecordTask confirmed:" + confirmed);
            return confirmed;
        }

        @Override
        protected void onPostExecute(Integer confirmed) {
            if (confirmed != null && confirmed > 0) {
                context.sendBroadcast(new Intent("com.renvorio.doforms.android.services.displayevent")
                        .setPackage(context.getPackageName()));
            }
        }
    }
}
