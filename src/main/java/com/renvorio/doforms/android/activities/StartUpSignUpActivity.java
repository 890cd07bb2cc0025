/*
 * Runs the app's start-up and sign-up screen. It checks storage, camera and permissions, reads the
 * stored mobile account, then runs a form sync, a server notice download and an app version check
 * before it opens the main screen or finishes. The flow moves through callbacks: initialize leads
 * to checkForUpdate or the setup activities, startFormUpdate starts FormSynchronizerTask,
 * onFormListResult shows an error dialog or calls loadMobileNotices, ServerNoticeTask reports to
 * onNoticeResult, and that calls checkAppVersion, which ends in goToMainScreen. Dialogs are built
 * by numbered onCreateDialog ids and shown through showDialogSafely, which holds them back while
 * the activity is paused. The startUp flag splits a launcher run, which opens the main activity,
 * from an embedded run, which simply finishes.
 */
package com.renvorio.doforms.android.activities;

import paths.StoragePaths;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.app.App;
import com.renvorio.doforms.android.data.Notice;
import com.renvorio.doforms.android.fragments.PinCheckerFragment;
import com.renvorio.doforms.android.popup.ErrorDialog;
import com.renvorio.doforms.android.tasks.FormSynchronizerTask;
import com.renvorio.doforms.android.tasks.ServerNoticeTask;
import com.renvorio.doforms.android.utilities.AppConstants;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.doforms.android.utilities.ImageUtils;
import com.renvorio.doforms.android.utilities.InternalStorageMigrator;
import com.renvorio.doforms.android.utilities.KeyStoreCrypto;
import com.renvorio.doforms.android.utilities.StringUtils;
import com.renvorio.doforms.android.views.doFormsHeader;

import app.config.DataCenterConfig;
import com.renvorio.doforms.android.listeners.DownloadListener;
import com.renvorio.doforms.android.listeners.NoticeCallback;
import com.renvorio.doforms.android.listeners.SyncListener;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class StartUpSignUpActivity extends DoFormsBaseActivity implements SyncListener, NoticeCallback {
	//screen state
	private static final int S_SIGN_IN = 0;
	private static final int S_APP_RUNNING = 3;

	/**
	 * Static, so it is shared by every instance. initialize sets it in the first instance started
	 * with an intent action, and any later instance with an action finishes at once. onDestroy
	 * clears it only when the destroyed instance still had an action.
	 */
	public static boolean launched;
	/**
	 * Set when onCreate starts the storage migration thread, so recreating the activity during the
	 * migration does not start a second thread.
	 */
	public static boolean migrating;
	public AlertDialog newAppVerDialog;
	public AlertDialog cameraConfigDialog;
	/**
	 * Milliseconds taken when onStart requests permissions; it is only used to log the elapsed
	 * time in onRequestPermissionsResult.
	 */
	public long permissionRequestTime;
	/**
	 * Spinner shown while DownloadTask fetches white-label settings; the task's onPostExecute
	 * dismisses it.
	 */
	public ProgressDialog whiteLabelDialog;
	/**
	 * The running form sync. onRetainNonConfigurationInstance hands it to the next instance, and
	 * startFormUpdate attaches it to that instance.
	 */
	public FormSynchronizerTask formSyncTask;
	public ServerNoticeTask serverNoticeTask;
	public ProgressDialog skipUpdateDialog;
	/**
	 * Built only for dialog id 1 and kept so the progress callbacks can write into its title text.
	 */
	public ProgressDialog formUpdateDialog;
	/**
	 * The last dialog built by createProgressDialog for ids 9 and 12; updateFormProgress,
	 * updateLookupProgress and updateRecordProgress write their text into it.
	 */
	public ProgressDialog progressDialog;
	public ProgressDialog serverNoticeProgressDialog;
	public AlertDialog updateResultDialog;
	public AlertDialog serverNoticeDialog;
	public Dialog noInternetDialog;
	public AlertDialog sdCardWarningDialog;
	public Dialog updateFailedDialog;
	public AlertDialog skipForUpdateDialog;
	/**
	 * Also used as an intent extra key for the mobile-update flag and as a one-time key in default
	 * preferences, so changing this string changes both stored keys.
	 */
	public final String logTag = "StartUpSignUpActivity";

	/**
	 * initialize reads these credentials from the mobile table and decrypts them.
	 * onSaveInstanceState keeps all of them except mobileKey.
	 */
	public String mobileKey = "";
	public String phoneNumber = "";
	public String pin = "";
	public String nickname = "";
	public int screenState = S_SIGN_IN;//screen state
	/**
	 * Form counters. createProgressDialog reads them when a dialog is rebuilt.
	 * updateRecordProgress sets them to zero so the record text is picked instead.
	 */
	public int progressCount = 0;//progress parameter
	public int progressTotal = 0;//progress parameter
	public int progressRecordCount = 0;//progress parameter
	public int progressRecordTotal = 0;//progress parameter
	/**
	 * True for a launcher run. initialize and onResume set it false when the intent has no action,
	 * and goToMainScreen then finishes instead of opening the main activity.
	 */
	public boolean startUp = true;
	/**
	 * Result list from FormSynchronizerTask. Index 0 is a status code string; on success, indexes
	 * 1 and 2 fill the update summary and indexes 3 to 5 the dispatch summary.
	 */
	public ArrayList formResult = null;
	/**
	 * Result list from ServerNoticeTask. Index 0 is the status, where "1" is success, and index 1
	 * is the notice JSON text.
	 */
	public ArrayList noticeResult = null;
	/**
	 * Dialog id held back by showDialogSafely while paused. onResume shows it and resets it, so 0
	 * means nothing is waiting.
	 */
	public int currentDialog = 0;
	public boolean paused = false;
	/**
	 * Kept from onCreate so that initialize, when called later from handlers and dialogs, restores
	 * the same saved state.
	 */
	public Bundle savedInstanceState = null;

	/**
	 * Done button of the skip-for-update dialog (id 10). A launcher run goes on to the version
	 * check; an embedded run goes on to the notices.
	 */
	public final DialogInterface.OnClickListener doneListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if(which == AlertDialog.BUTTON_POSITIVE){//Done Button
				if(StartUpSignUpActivity.this.startUp){
					checkAppVersion();
				}else{
					loadMobileNotices();
				}
			}
		}
	};

	//This OnKeyListener blocks Search buttons and BACK buttons
	public final DialogInterface.OnKeyListener blockKeyListener = new DialogInterface.OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface arg0, int arg1, KeyEvent arg2) {
			// Returning true consumes the key, so search and back cannot close these
			// non-cancelable dialogs; other keys return false and are handled as usual.
			if(arg1==KeyEvent.KEYCODE_SEARCH){
				return true;
			}
			return arg1==KeyEvent.KEYCODE_BACK;
		}
	};

	/**
	 * Close and cancel handler shared by the failure and no-internet dialogs. During sign-up it
	 * wipes the stored mobile account and the default preferences, then finishes; otherwise it
	 * goes on to the main screen.
	 */
	public final DialogInterface.OnClickListener signupListener = new DialogInterface.OnClickListener() {
		private Context app = StartUpSignUpActivity.this;

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if(which == AlertDialog.BUTTON_POSITIVE){
				if(isSignupProcess()){
					Context app = this.app;
					org.raltalor.collect.android.database.FileDbAdapter dba;
					// The FileDbAdapter2 argument, 0 or 1, is chosen from the two KeyStoreCrypto
					// flags. If the shared static database is still null after opening, an
					// in-memory one is put in its place so deleteDb has a database to act on.
					if(KeyStoreCrypto.keyFileFlag && KeyStoreCrypto.migrationEnabled){
						dba = new org.raltalor.collect.android.database.FileDbAdapter2(0);
					}else{
						dba = new org.raltalor.collect.android.database.FileDbAdapter2(1);
					}
					dba.context = app;
					// Waited on before open; every delete path in this class keeps this order.
					org.raltalor.collect.android.database.FileDbAdapter.waitForTransaction2();
					dba.open();
					try{
						if(org.raltalor.collect.android.database.FileDbAdapter.database == null){
							org.raltalor.collect.android.database.FileDbAdapter.database = SQLiteDatabase.openOrCreateDatabase(":memory:", null);
						}
					}catch(Exception e){
						e.printStackTrace();
					}
					// After the mobile rows are removed and the preferences cleared, fetchMobiles
					// returns nothing on the next initialize, so the account counts as not
					// registered.
					dba.deleteDb("mobile", null, null);
					PreferenceManager.getDefaultSharedPreferences(this.app).edit().clear().commit();
					StartUpSignUpActivity.this.finish();
				}else{
					StartUpSignUpActivity.this.goToMainScreen();
				}
			}
		}
	};

	/**
	 * OK handler for code "30", license used on another device. During sign-up it does the same
	 * reset as signupListener. Otherwise a launcher run opens the main activity with
	 * LicenseUsedOnAnotherDevice under request 4, and an embedded run returns result 1 and marks
	 * the license locked before finishing.
	 */
	public final DialogInterface.OnClickListener licenseListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if(which == AlertDialog.BUTTON_POSITIVE){
				StartUpSignUpActivity activity = StartUpSignUpActivity.this;
				if(activity.isSignupProcess()){
					org.raltalor.collect.android.database.FileDbAdapter dba;
					if(KeyStoreCrypto.keyFileFlag && KeyStoreCrypto.migrationEnabled){
						dba = new org.raltalor.collect.android.database.FileDbAdapter2(0);
					}else{
						dba = new org.raltalor.collect.android.database.FileDbAdapter2(1);
					}
					dba.context = activity;
					org.raltalor.collect.android.database.FileDbAdapter.waitForTransaction2();
					dba.open();
					try{
						if(org.raltalor.collect.android.database.FileDbAdapter.database == null){
							org.raltalor.collect.android.database.FileDbAdapter.database = SQLiteDatabase.openOrCreateDatabase(":memory:", null);
						}
					}catch(Exception e){
						e.printStackTrace();
					}
					dba.deleteDb("mobile", null, null);
					PreferenceManager.getDefaultSharedPreferences(activity).edit().clear().commit();
					StartUpSignUpActivity.this.finish();
				}else{
					if(StartUpSignUpActivity.this.startUp){
						Intent i = new Intent(StartUpSignUpActivity.this.getApplicationContext(), NavBarStyleMainActivity.class);
						i.putExtra("LicenseUsedOnAnotherDevice", true);
						StartUpSignUpActivity.this.startActivityForResult(i, 4);
					}else{
						StartUpSignUpActivity.this.setResult(1);
						AppUtils.setLicenseLocked(StartUpSignUpActivity.this, true);
						StartUpSignUpActivity.this.finish();
					}
				}
			}
		}
	};

	/**
	 * Shows a title-only success dialog for 3000 ms. When it closes, startup opens the main screen
	 * and embedded use finishes (goToMainScreen).
	 */
	public final void showSignupSuccess(){
		// The sign-up download progress (id 15) is closed first, so only the success title stays
		// on screen.
		removeDialog(15);
		TextView customMessage = new TextView(this);
		customMessage.setGravity(Gravity.CENTER);
		customMessage.setPadding(20, 20, 20, 20);
		customMessage.setText(R.string.signup_connect_success);
		customMessage.setTextColor(Color.WHITE);
		customMessage.setTextSize(20.0F);
		try {
			final AlertDialog alertDialog = new AlertDialog.Builder(this).setCustomTitle(customMessage).show();
			WebSlideShow.isAppUpdated(this);
			new Handler().postDelayed(new Runnable(){
				public void run(){
					alertDialog.dismiss();
					goToMainScreen();
				}
			}, 3000L);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs after initialize or DownloadTask. With a network, a registered account that is not
	 * logged out runs the form update. Otherwise, in the sign-in state, it opens the setup flow
	 * and switches to running, so a second call does not reopen setup. Without a network it acts
	 * only on a fresh create, not a recreation.
	 */
	public final void checkForUpdate(boolean isRegistered){
		if(AppUtils.isNetworkAvailable(this)){
			if(isRegistered && !AppUtils.isLogout(this)){
				this.startFormUpdate(false);
			}else if(this.screenState == S_SIGN_IN){
				this.openSetupFlow();
				this.screenState = S_APP_RUNNING;
			}
		}else if(this.savedInstanceState == null){
			// isAnonymously is true unless both the update-on-startup and the can-check settings
			// allow a check, and the non-short-circuit & evaluates both calls. Example: startup
			// updates on but checks not allowed gives true, so a launcher run skips straight to
			// the main screen.
			boolean isAnonymously = !(org.raltalor.collect.android.preferences.ServerSettingsApplier.isUpdateOnStartupEnabled(this) & org.raltalor.collect.android.preferences.ServerSettingsApplier.canCheckForUpdates(this));
			String message = new StringBuilder("buildView: Skip auto-update = ").append(isAnonymously).append(" bStartUp = ")
					.append(this.startUp).toString();
			Log.i(this.logTag, message);
			if(this.startUp && isAnonymously){
				Log.i(this.logTag, "onCreate - Skip auto-update on startup");
				goToMainScreen();
			}else{
				Log.i(this.logTag, "onCreate - show no internet dialog");
				// An embedded run, or a run whose settings allow the check, shows the no-internet
				// dialog (id 6) instead.
				showDialog(6);
			}
		}
	}

	@Override
	public final void onNoticeResult(ArrayList result) {
		Log.i(this.logTag, "updateComplete Notice update completed !");

		if(startUp){
			removeDialog(9);
			removeDialog(12);
			removeDialog(15);
		}else{
			removeDialog(5);
		}

		// Under this one package name, wait dialog 16 takes the place of 9 and 5, so it is closed
		// as well.
		if(getPackageName().equals("com.renvorio.bayada.android")){
			removeDialog(16);
		}
		// Stored for dialog id 4, which reads it when it is built.
		noticeResult = result;

		if(((String)result.get(0)).equals("1")){

			ArrayList<Notice> noticeList = new ArrayList<Notice>();

			try {
				// The notice text is a JSON object keyed by numeric indexes, e.g.
				// {"1":{...},"2":{...}}; getInt turns each key into Notice.index.
				JSONObject noticeJSONObject = new JSONObject((String) result.get(1));

				Log.d(this.logTag, noticeJSONObject.toString());

				JSONArray jsonnames = noticeJSONObject.names();

				for(int i = 0; i < jsonnames.length(); i++)
				{
					JSONObject jsonnotice = noticeJSONObject.getJSONObject(jsonnames.getString(i));

					Notice newNotice = new Notice();
					// A missing field becomes an empty string, so the equals and insert calls
					// below never get null.
					newNotice.index = jsonnames.getInt(i);
					// Get data from JSON object
					if(jsonnotice.has("Key"))
						newNotice.key = jsonnotice.getString("Key");
					else newNotice.key = "";
					if(jsonnotice.has("Title"))
						newNotice.title = jsonnotice.getString("Title");
					else newNotice.title = "";
					if(jsonnotice.has("Body"))
						newNotice.body = jsonnotice.getString("Body");
					else newNotice.body = "";
					if(jsonnotice.has("Body"))
						newNotice.body = jsonnotice.getString("Body");
					else newNotice.body = "";
					if(jsonnotice.has("Url"))
						newNotice.url = jsonnotice.getString("Url");
					else newNotice.url = "";
					if(jsonnotice.has("Expired"))
						newNotice.expired = jsonnotice.getString("Expired");
					else newNotice.expired = "";
					if(jsonnotice.has("updateDate"))
						newNotice.updateDate = jsonnotice.getString("updateDate");
					else newNotice.updateDate = "";
					// A parse error ends the loop; notices added before it are kept and the rest
					// are dropped.
					noticeList.add(newNotice);
				}
			}catch(Exception e){
				// notices that could not be parsed are skipped
			}

			// With at least one notice, rows not yet dismissed are cleared, then each notice is
			// matched by key against what is left.
			if(noticeList.size() > 0){
				org.raltalor.collect.android.database.FileDbAdapter dba = null;
				try {
					dba = new org.raltalor.collect.android.database.FileDbAdapter(this);

					dba.open();
					// After this delete, any row that getNotice still finds for a key is one the
					// user dismissed.
					dba.baseAdapter.deleteDb("notices", "dismissed=0", null);

					if(noticeList.size() > 0){
						for(Notice notice: noticeList){
							Cursor notice_cursor = dba.getNotice(notice.key);
							if(notice_cursor!=null && notice_cursor.getCount() >= 1) {
								startManagingCursor(notice_cursor);
								String current_update_date = notice_cursor.getString(notice_cursor.getColumnIndex("update_date"));

								Log.i(this.logTag, "Notices:" + notice.title + "update date: Current = " +current_update_date+" New = "+notice.updateDate);
								// A dismissed row stays dismissed while its update date matches.
								// Example: stored update_date "A" and server "B" replace it with a
								// fresh insert.
								if(!notice.updateDate.equals(current_update_date)) {
									Log.i(this.logTag, "Notices: Delete Dissmissed Noticed due to update date changed and insert new one");
									dba.deleteNotice(notice.key);
									dba.insertNotice(notice.key, notice.title, notice.body, notice.url, notice.expired, notice.index, notice.updateDate);
								}
								stopManagingCursor(notice_cursor);
							}
							else{//Append to SQLite Database
								// A key with no stored row is new and is inserted as received.
								dba.insertNotice(notice.key, notice.title, notice.body, notice.url, notice.expired, notice.index, notice.updateDate);
							}
							notice_cursor.close();
						}
					}
				} catch(Exception e) {
					Log.e(this.logTag, e.toString());
				} finally {
					if(dba != null) {
						// Closed in finally, so the adapter is released even when a database call
						// throws.
						dba.close2();
					}
				}
			} else {
				// No parsed notices, from an empty reply or a parse error on the first one, clears
				// the whole notices table using the same adapter reset as signupListener.
				org.raltalor.collect.android.database.FileDbAdapter dba;
				if(KeyStoreCrypto.keyFileFlag && KeyStoreCrypto.migrationEnabled){
					dba = new org.raltalor.collect.android.database.FileDbAdapter2(0);
				}else{
					dba = new org.raltalor.collect.android.database.FileDbAdapter2(1);
				}
				dba.context = this;
				org.raltalor.collect.android.database.FileDbAdapter.waitForTransaction2();
				dba.open();
				try{
					if(org.raltalor.collect.android.database.FileDbAdapter.database == null){
						org.raltalor.collect.android.database.FileDbAdapter.database = SQLiteDatabase.openOrCreateDatabase(":memory:", null);
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				dba.deleteDb("notices", null, null);
				dba.close2();
			}

			// During sign-up checkAppVersion returns at once, and the success dialog finishes the
			// flow instead.
			checkAppVersion();
			if(isSignupProcess()){
				showSignupSuccess();
			}

		}else{//ID=not OK
			// Dialog id 4 builds its failure text from the status at index 0.
			showDialogSafely(4);
		}
	}

	/**
	 * The base class idle-timer hooks are empty here, so handlers that call resetIdleTimer do
	 * nothing more.
	 */
	@Override
	public final void stopIdleTimer() {
	}

	@Override
	public final void resetIdleTimer() {
	}

	/**
	 * Starts the form sync or attaches to one already running. update true forces the download
	 * even when the startup settings would skip it. When a task is retained over a configuration
	 * change, only its listener is reattached. A new FormSynchronizerTask starts only when there
	 * is neither a retained task nor a held formResult.
	 */
	public final void startFormUpdate(boolean update){
		boolean isAnonymously = !(org.raltalor.collect.android.preferences.ServerSettingsApplier.isUpdateOnStartupEnabled(this) & org.raltalor.collect.android.preferences.ServerSettingsApplier.canCheckForUpdates(this));

		String mapKey = CustomLayoutUtils.getGoogleMapKey(this);
		// An empty map key forces the update whatever the settings say.
		if(StringUtils.isNullOrEmpty(mapKey)){
			Log.i(this.logTag, "buildView: Force update due to Google Map Key is null");
			isAnonymously = false;
		}
		com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logDebugAppended(new StringBuilder("buildView: Skip auto-update = ").append(isAnonymously)
				.append(" FirstRun = ").append(update).append(" bStartUp = "), this.startUp, this.logTag);
		// The skip applies only to a launcher run that is not forced and is not under the saved
		// demo account.
		if(!update
		 && this.startUp
		 && isAnonymously
		 && !DemoWelcomeActivity.isSavedAccountCurrent(this)){
			goToMainScreen();
			return;
		}

		// A run started by the boot broadcast never syncs here and always goes on to the main
		// screen.
		if("android.intent.action.BOOT_COMPLETED".equals(this.getIntent().getAction())){
			Log.i(this.logTag, "buildView - Skip auto-update on startup due to ACTION_BOOT_COMPLETED");
			goToMainScreen();
			return;
		}

		// getLastNonConfigurationInstance returns what onRetainNonConfigurationInstance handed
		// over before the recreation. A held formResult means the sync has already reported, so
		// nothing restarts.
		final Object retainedObj = getLastNonConfigurationInstance();
		if (retainedObj == null && this.formResult == null) {
			Log.i(this.logTag, "buildView null !");
			this.formSyncTask = (FormSynchronizerTask) retainedObj;
			// Under that one package the wait dialog 16 is shown; everywhere else the checking
			// progress dialog 9 is shown.
			if(getPackageName().equals("com.renvorio.bayada.android")){
				showDialog(16);
			}else{
				showDialog(9);
			}

			formSyncTask = new FormSynchronizerTask();
			formSyncTask.setListener(this);
			// The request goes to the data center base URL with /formList2 added.
			String url = AppUtils.getDataCenterUrl(this) + "/formList2";

			formSyncTask.context = this;
			formSyncTask.serverUrl = url;
			boolean isGlobalDemoAccount = DemoWelcomeActivity.isSavedAccountCurrent(this);
			// Project access checking applies only under the saved demo account. The task's
			// finished field receives startUp.
			formSyncTask.checkProjectAccess = isGlobalDemoAccount;
			formSyncTask.finished = this.startUp;

			if(isGlobalDemoAccount){
				Log.i(this.logTag, "buildView: isGlobalDemoAccount = " + isGlobalDemoAccount);

				// The project comes first from the selectedProject extra, then from
				// lastSelectedProject in the FirstStartPress preferences; if both are empty,
				// formList stays null.
				String selectedProjectFromExtra = this.getIntent().getStringExtra("selectedProject");
				if(selectedProjectFromExtra != null && !selectedProjectFromExtra.equals("")){
					ArrayList projects = new ArrayList();
					projects.add(selectedProjectFromExtra);
					formSyncTask.formList = projects;
				}else{
					String selectedProjectFromPref = getSharedPreferences("FirstStartPress", Context.MODE_PRIVATE).getString("lastSelectedProject", "");
					if(selectedProjectFromPref != null && !selectedProjectFromPref.equals("")){
						ArrayList projects = new ArrayList();
						projects.add(selectedProjectFromPref);
						formSyncTask.formList = projects;
					}else{
						formSyncTask.formList = null;
					}
				}
			}

			// The result comes back in onFormListResult through the listener set above.
			formSyncTask.execute(new String[0]);
		} else if (retainedObj instanceof FormSynchronizerTask) {
			Log.i(this.logTag, "buildView mFormSynchronizerTask !");
			this.formSyncTask = (FormSynchronizerTask) retainedObj;
			this.formSyncTask.setListener(this);
		} else if (retainedObj instanceof ServerNoticeTask) {
			Log.i(this.logTag, "buildView mServerNoticeTask !");
			this.serverNoticeTask = (ServerNoticeTask) retainedObj;
			this.serverNoticeTask.setListener(this);
		}
	}

	/**
	 * Builds the sign-up version of the failure dialog from the status at formResult index 0. It
	 * returns null when there is no result or the code has no message. Example: code "2" gives the
	 * timeout text. Both buttons use retryListener.
	 */
	public final ErrorDialog buildErrorDialog(){
		if(this.formResult == null || this.formResult.isEmpty()){
			return null;
		}

		int msgResId;
		String failedCode = (String)formResult.get(0);
		if("0".equals(failedCode)){//Download a ZIP (Transfer Failure)
			msgResId = R.string.signup_err_download_forms;
		}else if("3".equals(failedCode)){//Error occurred during connection
			msgResId = R.string.could_not_connect;
		}else if("2".equals(failedCode)){
			msgResId = R.string.signup_err_timeout;
		}else if("4".equals(failedCode)){
			msgResId = R.string.out_of_memory;
		}else if("6".equals(failedCode)){
			msgResId = R.string.account_changed;
		}else if("26".equals(failedCode)){
			msgResId = R.string.account_devideid_diff;
		}else if("28".equals(failedCode)){
			msgResId = R.string.require_8_digit_pin;
		}else if("27".equals(failedCode)){
			msgResId = R.string.mobile_user_disable;
		}else if("30".equals(failedCode)){
			msgResId = R.string.license_used_on_another_device;
		}else if("29".equals(failedCode)){
			msgResId = R.string.device_used_in_multi_demo_account;
		}else{
			msgResId = 0;
		}
		if(msgResId == 0){
			Log.d(this.logTag, "There is no error code to display dialog");
			return null;
		}

		DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Clearing formResult is needed, because startFormUpdate starts nothing new while
				// a result is held.
				formResult = null;
				if(which == DialogInterface.BUTTON_POSITIVE){
					startFormUpdate(true);
				}else{
					finish();
				}
			}
		};

		ErrorDialog dialog = new ErrorDialog(this);
		dialog.setMessage(this.getString(msgResId));
		dialog.setPositiveButton(R.string.retry, retryListener);
		dialog.setNegativeButton(R.string.cancel, retryListener);
		// Not cancelable and with keys blocked, so only Retry or Cancel closes it.
		dialog.setCancelable(false);
		dialog.setOnKeyListener(this.blockKeyListener);
		return dialog;
	}

	/**
	 * Builds the progress dialog for ids 9 (checking) and 12 (updating data). The title is rebuilt
	 * from the counters so a recreated dialog shows the last progress. Order of choice: demo
	 * download, then form X of Y, then record X of Y, then the plain message. Example:
	 * progressTotal 5 and progressCount 2 give form 2 of 5.
	 */
	public final ProgressDialog createProgressDialog(boolean isForUpdate){
		progressDialog = new ProgressDialog(this);
		View layout = View.inflate(this, R.layout.form_update_title, null);
		progressDialog.setCustomTitle(layout);

		// Skip cancels the sync and detaches its listener so a late result does not reach this
		// activity, then closes both progress ids and goes on.
		DialogInterface.OnClickListener progressSkip = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				if(formSyncTask != null){
					formSyncTask.cancel(true);
					formSyncTask.setListener(null);
				}
				removeDialog(9);
				removeDialog(12);
				goToMainScreen();
			}
		};

		TextView text = (TextView) layout.findViewById(R.id.text);

		if(AppUtils.instance.demoFormsDownloading){
			text.setText(getString(R.string.downloading_demo_forms_for_free_account));
		}else if(progressTotal != 0){
			text.setText(getString(R.string.updating_formXofY, progressCount, progressTotal));
		}else if(progressRecordTotal != 0){
			text.setText(getString(R.string.dispatch_recordXofY, progressRecordCount, progressRecordTotal));
		}else if(isForUpdate){
			text.setText(getString(R.string.update_form_data));
		}else{
			text.setText(getString(R.string.checking_for_form_update));
		}
		progressDialog.setMessage(getString(R.string.please_wait));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		//Should not display button 'SKIP' during Sign Up
		if(!isSignupProcess()){
			// A custom layout setting can also hide Skip outside sign-up.
			if(!CustomLayoutUtils.getCustomBoolean(this, "preventSkipOfUpdate", false)) {
				progressDialog.setButton(getString(R.string.skip), progressSkip);
			}
		}
		progressDialog.setOnKeyListener(blockKeyListener);
		// On Android 9 and later, one second after this dialog is built, formUpdateDialog (id 1),
		// not the dialog returned here, is switched to the phone window type and shown again if it
		// is showing.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			Handler handler = new Handler();
			Runnable runnable = new Runnable() {
				public void run() {
					if(formUpdateDialog != null){
						if(formUpdateDialog.isShowing()){
							try{
								formUpdateDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_PHONE);
								formUpdateDialog.show();
							}catch(Exception e){
								e.printStackTrace();
							}
						}
					}
				}
			};
			handler.postDelayed(runnable, 1000L);
		}
		return progressDialog;
	}

	/**
	 * The last step before the main screen; it is skipped during sign-up. When automatic checking
	 * is on, it compares the installed version name with latest_mobile_app_ver after removing the
	 * dots. If the latest is larger it shows the new-version dialog (id 13); in every other case
	 * it calls goToMainScreen.
	 */
	public final void checkAppVersion(){
		if(this.isSignupProcess()){
			return;
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean automaticAppVerChecking = prefs.getBoolean("automatic_app_ver_checking", true);

		Log.i(logTag, "doCheckingAppVersion. Automatic app version checking: " + automaticAppVerChecking);

		if(automaticAppVerChecking){
			String appVer = AppUtils.getVersionName(this);

			// The installed version is the default, so with no stored latest value the two compare
			// equal and no update is flagged.
			String latestAppVer = prefs.getString("latest_mobile_app_ver", appVer);

			android.device.StringHelpers.logInfo("doChekingAppVersion. Mobile App Version: ", appVer, " .Latest App Version: ", latestAppVer, logTag);

			boolean isCheckingNewVer = true;
			// Both strings must be non-empty and must parse as numbers once the dots are removed;
			// otherwise no comparison is made.
			if(appVer == null || appVer.equals("")){
				isCheckingNewVer =false;
			}else{
				try{
					Double.parseDouble(appVer.replace(".", ""));
				}catch(Exception e){
					isCheckingNewVer = false;
				}
			}

			if(isCheckingNewVer){
				if(latestAppVer == null || latestAppVer.equals("")){
					isCheckingNewVer =false;
				}else{
					try{
						Double.parseDouble(latestAppVer.replace(".", ""));
					}catch(Exception e){
						isCheckingNewVer = false;
					}
				}
			}

			boolean needUpdate = false;
			if(isCheckingNewVer){
				//Checking is current app version updated or not
				if(Double.parseDouble(appVer.replace(".", "")) < Double.parseDouble(latestAppVer.replace(".", ""))){//new App version is available
					needUpdate = true;
				}else{
					needUpdate = false;
				}
			}else{
				needUpdate = false;
			}

			if(needUpdate){
				//Create new app version available alert dialog
				showDialog(13);
			}else{
				goToMainScreen();
			}
		}else{//Check not active
			goToMainScreen();
		}
	}

	/**
	 * Callback from FormSynchronizerTask. Error codes close the progress dialogs and show the
	 * failure dialog (id 8). "-1" closes the skipping dialog, then a launcher run goes to the
	 * version check and an embedded run shows dialog 10. Any other code counts as success.
	 */
	public final void onFormListResult(ArrayList result) {
		formResult = result;
		// The listener is detached first, so the finished task sends no more callbacks to this
		// activity.
		formSyncTask.setListener(null);
		if(getPackageName().equals("com.renvorio.bayada.android")){
			removeDialog(16);
		}

		if(formResult != null){
			boolean isSignupFlow = this.isSignupProcess();

			// The same codes that the non-sign-up branch of dialog id 8 maps to messages.
			if("0".equals(formResult.get(0))
			|| "2".equals(formResult.get(0))
			|| "4".equals(formResult.get(0))
			|| "26".equals(formResult.get(0))
			|| "28".equals(formResult.get(0))
			|| "27".equals(formResult.get(0))
			|| "30".equals(formResult.get(0))
			|| "29".equals(formResult.get(0))
			|| "18".equals(formResult.get(0))
			|| "17".equals(formResult.get(0))
			|| "6".equals(formResult.get(0))){
				removeDialog(9);
				removeDialog(12);
				showDialogSafely(8);
			}else if("-1".equals(formResult.get(0))){
				if(this.startUp){
					removeDialog(11);
					checkAppVersion();
				}else{
					removeDialog(11);
					removeDialog(9);
					removeDialog(12);
					showDialogSafely(10);
				}
			}else{
				// On success the time of this check is saved before the flow goes on.
				org.raltalor.collect.android.preferences.ServerSettingsApplier.saveLastTimeCheckForUpdates(this);

				if(isSignupFlow){
					if(this.startUp){
						// During sign-up, notices load only on a launcher run and only when
						// mobileNoticeActive is not stored as false; a missing key counts as true.
						SharedPreferences prefs = getSharedPreferences("AccountFlavorPref", MODE_PRIVATE);
						boolean noticeActive = true;
						if(prefs.contains("mobileNoticeActive")){
							noticeActive = prefs.getBoolean("mobileNoticeActive", true);
						}
						if(noticeActive){
							this.loadMobileNotices();
							return;
						}
					}
					this.showSignupSuccess();
					return;
				}
				if(this.startUp){
					this.loadMobileNotices();
				}else{
					removeDialog(9);
					removeDialog(12);

					// With the first data-center flag set and a dispatch status at index 3 other
					// than "1", the update is shown as failed (id 8) instead of the result dialog
					// (id 3).
					if(DataCenterConfig.activeFlags[0]
					&& formResult.size() >= 4 && !((String)formResult.get(3)).equals("1")){
						showDialogSafely(8);
					}else{
						showDialogSafely(3);
					}
				}
			}
		}
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Log.d(this.logTag, String.format("onActivityResult request:%d result:%d data:%s", requestCode, resultCode, intent == null ? "null" : intent.getExtras()));

		// Request 4 is the main activity. If the user logged out there, the setup flow starts
		// again from the sign-in state, and the screen is then marked running.
		if(requestCode == 4){
			if(AppUtils.isLogout(this)){
				screenState = S_SIGN_IN;
				if(getPackageName().equals("com.renvorio.bayada.android")){
					formResult = null;
					Intent i = new Intent(this, BayadaSignInActivity.class);
					Log.d(this.logTag, "onActivityResult startActivityForResult BayadaSignInActivity");
					startActivityForResult(i, 6);
				}else{
					openSetupFlow();
				}
				screenState = S_APP_RUNNING;
				return;
			}
			// With no logout, the empty view is shown and the result code check below still
			// applies.
			findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
		}else{
			// Request 1001 always goes on to the main screen, whatever the result.
			if(requestCode == 1001){
				goToMainScreen();
				return;
			}
			if(requestCode == 1002){
				// After the location screen, initialize runs only while no instance has launched.
				if(!launched){
					initialize(this.savedInstanceState);
				}
				return;
			}
			if(requestCode == 1000){
				// Request 1000 continues at checkForUpdate as a registered account.
				checkForUpdate(true);
				return;
			}
			findViewById(android.R.id.empty).setVisibility(View.GONE);
		}

		// A cancelled setup screen ends the whole app through AppUtils.exitApp, not just this
		// activity.
		if(resultCode == RESULT_CANCELED){
			finish();

			try{
				Log.i(this.logTag, "onActivityResult requestCode: " + requestCode + ", resultCode: " + resultCode);
				AppUtils.exitApp();
			}catch(OutOfMemoryError error){
				Log.e(this.logTag, "onActivityResult OutOfMemoryError: ");
				error.printStackTrace();
			}catch(Exception e){
				Log.e(this.logTag, "onActivityResult Exception: ");
				e.printStackTrace();
			}
			return;
		}

		// The action extra carries the setup screen's choice: next_back, action_back, retry or
		// cancel_back.
		String action = intent.getStringExtra("action");
		if("cancel_back".equals(action)){
			finish();
			return;
		}

		if(requestCode != 1001){
			// Setup chain: request 1 leads to Welcome (2), then SetupOptions (3), then the form
			// update. Back from 3 goes to language selection (5), and next from 5 returns to 3.
			switch(requestCode){
				case 1:
					if("next_back".equals(action)){
						startActivityForResult(new Intent(getApplicationContext(), WelcomeActivity.class), 2);
					}
					break;
				case 2:
					if("next_back".equals(action)){
						startActivityForResult(new Intent(getApplicationContext(), SetupOptionsActivity.class), 3);
					}
					break;
				case 3:
					if("action_back".equals(action)){//Back arrow is clicked on Request-Action screen
						startActivityForResult(new Intent(this, SelectLanguageActivity.class), 5);
						break;
					}

					if("next_back".equals(action)){
						// The sign-up flags from the setup screen are copied onto this activity's
						// own intent, because isSignupProcess and dialog id 15 read them from
						// getIntent().
						if(intent.hasExtra("signup")){
							Boolean b_signup = intent.getBooleanExtra("signup", false);
							getIntent().putExtra("signup", b_signup);
						}else{
							getIntent().removeExtra("signup");
						}

						boolean signupProcess;
						if(intent.hasExtra("SignupProcessActivity")){
							signupProcess = intent.getBooleanExtra("SignupProcessActivity", false);
							Boolean b_signup = signupProcess;
							getIntent().putExtra("SignupProcessActivity", b_signup);
						}else{
							getIntent().removeExtra("SignupProcessActivity");
							signupProcess = false;
						}

						boolean bMobileupdate = intent.getBooleanExtra("mobileupdate", false);
						// The mobile-update flag is stored under the logTag key; onStart later
						// reads it as its first-open flag.
						getIntent().putExtra(this.logTag, bMobileupdate);

						// After a logout the update runs only if the Logout preferences hold
						// updateAfterLogout. Either way those preferences are cleared, so the
						// choice applies only once.
						if(AppUtils.isLogout(this)){
							SharedPreferences prefs = getSharedPreferences("Logout", MODE_PRIVATE);
							Log.i("CommonUtils", "isNeedUpdateAfterLogout : " + prefs.contains("updateAfterLogout"));
							if(prefs.contains("updateAfterLogout")){
								formResult = null;
								startFormUpdate(bMobileupdate || signupProcess);
							}else{
								goToMainScreen();
							}

							SharedPreferences.Editor pe = getSharedPreferences("Logout", MODE_PRIVATE).edit();
							pe.clear();
							pe.commit();
							break;
						}
						startFormUpdate(bMobileupdate || signupProcess);
						break;
					}
					if("retry".equals(action)){
						// retry starts the setup flow again from the current screen state.
						openSetupFlow();
					}
					break;
				case 4:
					finish();
					break;
				case 5:
					if("next_back".equals(action)){
						startActivityForResult(new Intent(getApplicationContext(), SetupOptionsActivity.class), 3);
					}
					break;
				// Return from the sign-in screen used under that one package. The run is marked as
				// sign-up with non-trial forms, a forced update starts, and the logout preferences
				// are cleared after a logout.
				case 6:
					{
						getIntent().putExtra("SignupProcessActivity", true);
						getIntent().putExtra("signup", false);
						startFormUpdate(true);

						if(AppUtils.isLogout(this)){
							SharedPreferences.Editor pe = getSharedPreferences("Logout", MODE_PRIVATE).edit();
							pe.clear();
							pe.commit();
						}
					}
					break;
				// Same as case 6, but the logout preferences are left alone.
				case 7:
					{
						getIntent().putExtra("SignupProcessActivity", true);
						getIntent().putExtra("signup", false);
						startFormUpdate(true);
					}
					break;
				default:
					break;
			}
		}else{
			goToMainScreen();
		}

		// The base class gets the result only after the routing above; every early return skips
		// it.
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.savedInstanceState = savedInstanceState;

		Log.i(this.logTag, "onCreate");
		if(getPackageName().equals("com.renvorio.hubtruck.android")){
			AppUtils.setActivityContentView(this, R.layout.start_up_layout_2);
		}else{
			AppUtils.setActivityContentView(this, R.layout.start_up_layout);
		}
		AppUtils.setTitleText(this, getString(R.string.start_up));

		findViewById(android.R.id.empty).setVisibility(View.GONE);

		// Models on which this activity may be started without an intent action
		Vector<String> specialCodeModels = new Vector<String>();
		specialCodeModels.add("VM1A");
		specialCodeModels.add("Pixel 2 XL");

		String MODEL = Build.MODEL;
		String BRAND = Build.BRAND;
		Log.i(this.logTag, "onCreate MODEL:" + MODEL + ", BRAND:" + BRAND);
		ActivityManager am = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(10);
		// On the listed models, when this activity is the only one in its task and has no action,
		// the action is set to MAIN so the run counts as a launcher run.
		for(ActivityManager.RunningTaskInfo runningTaskInfo : taskList) {
			Log.i(this.logTag, "onCreate topActivity:" + runningTaskInfo.topActivity.getClassName()
			 + ", action:" + this.getIntent().getAction() + ", baseActivity:" + runningTaskInfo.baseActivity.getPackageName()
			 + ", numActivities:" + runningTaskInfo.numActivities);
			String ACTIVITY_CLASS_NAME_START_UP = this.getClass().getName();
			if(runningTaskInfo.topActivity.getClassName().equals(ACTIVITY_CLASS_NAME_START_UP)
			&& specialCodeModels.contains(MODEL) && this.getIntent().getAction() == null
			&& runningTaskInfo.numActivities == 1) {
				this.getIntent().setAction(Intent.ACTION_MAIN);
				Log.i(logTag, "onCreate set Intent action:" + this.getIntent().getAction());
			}
		}

		Runnable initializeRunnable = new Runnable() {
			@Override
			public void run() {
				initialize(StartUpSignUpActivity.this.savedInstanceState);
			}
		};

		Log.i(this.logTag, "onCreate action:" + this.getIntent().getAction() + ", bMigrating:" + migrating);
		InternalStorageMigrator migrator = new InternalStorageMigrator(this);
		// migrating stops a second migration thread from starting if the activity is created again
		// while one is running.
		if(Intent.ACTION_MAIN.equals(this.getIntent().getAction()) && !migrator.isMigratedOrLoggedIn() && !migrating){
			migrating = true;
			ProgressDialog pd = new ProgressDialog(this);
			pd.setMessage(getResources().getString(R.string.please_wait));
			pd.setCancelable(false);
			pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pd.show();
			// DeferredTask receives the migrator, the spinner and initializeRunnable; initialize
			// is not called directly on this path.
			new Thread(new DeferredTask(this, migrator, pd, initializeRunnable, 0)).start();
		}else{
			initializeRunnable.run();
		}
	}

	@Override
	public final Dialog onCreateDialog(final int id) {

		DoFormsBaseActivity.syncLanguageWithSystem(this);

		Log.i(this.logTag, "onCreateDialog id: " + id);

		Cursor mCursor = null;

		switch(id) {
			case 1:
			{
				// Form update progress with a Skip button that cancels the sync and goes on to the
				// main screen.
				formUpdateDialog = new ProgressDialog(this);
				View layout = View.inflate(this, R.layout.form_update_title, null);
				formUpdateDialog.setCustomTitle(layout);

				DialogInterface.OnClickListener formUpdateSkip = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						if(formSyncTask != null){
							formSyncTask.cancel(true);
							formSyncTask.setListener(null);
						}
						removeDialog(1);
						goToMainScreen();
					}
				};

				// The title shows the last form count when one is known.
				if(progressTotal != 0){
					String message = getString(R.string.updating_formXofY, progressCount, progressTotal);
					((TextView) layout.findViewById(R.id.text)).setText(message);
				}else{
					((TextView) layout.findViewById(R.id.text)).setText(getString(R.string.checking_for_form_update));
				}
				formUpdateDialog.setMessage(getString(R.string.please_wait));
				formUpdateDialog.setIndeterminate(true);
				formUpdateDialog.setCancelable(false);
				formUpdateDialog.setButton(getString(R.string.skip), formUpdateSkip);
				formUpdateDialog.setOnKeyListener(blockKeyListener);
				return formUpdateDialog;
			}
			case 3://Display update result
			{
				// The result dialog reuses the no-internet layout with an info icon.
				View layout = View.inflate(this, R.layout.no_internet_dialog, null);

				ImageView image = (ImageView) layout.findViewById(R.id.image);
				image.setImageResource(android.R.drawable.ic_dialog_info);

				updateResultDialog = new AlertDialog.Builder(this).create();
				updateResultDialog.setCancelable(false);
				updateResultDialog.setCustomTitle(layout);

				// Returns null when no result is held. Indexes 1 and 2 are required; 3 to 5 are read
				// when present.
				if(this.formResult == null){
					return null;
				}

				String displayMessage;
				// Example: "0" at index 2 shows the no-form text; otherwise indexes 1 and 2, e.g.
				// 3 and 2, fill the success message.
				if(((String)formResult.get(2)).equals("0")){
					displayMessage = getString(R.string.no_form_for_update);
				}else{
					displayMessage = getString(R.string.successfully_update, this.formResult.get(1), this.formResult.get(2));
				}
				// the dispatch part (3 to 5) is there only when the account syncs dispatch records
				if(DataCenterConfig.activeFlags[0] && formResult.size() > 5
				&& ((String)formResult.get(3)).equals("1") && !((String)formResult.get(4)).equals("0")){
					// Example: "1", "4", "7" at indexes 3 to 5 add a second line that reports 4
					// and 7.
					displayMessage = android.device.StringHelpers.newBuilder(displayMessage, "\n")
					.append(getString(R.string.dispatch_successfully
					, this.formResult.get(4), this.formResult.get(5))).toString();
				}
				TextView text = (TextView) layout.findViewById(R.id.text);
				text.setText(displayMessage);

				updateResultDialog.setOnKeyListener(blockKeyListener);
				updateResultDialog.setCancelable(false);

				// The result dialog closes itself after one second. A launcher run then starts app
				// services and runs the version check; an embedded run closes dialogs 15 and 5 and
				// loads notices.
				Handler handler = new Handler();
				Runnable runnable = new Runnable() {
					public void run() {
						StartUpSignUpActivity.this.updateResultDialog.dismiss();
						if(StartUpSignUpActivity.this.startUp){
							((App)getApplicationContext()).initAfterPermissions();
							((App)getApplicationContext()).startBackgroundServices();
							if(ZebraActivity.isZebraDevice(StartUpSignUpActivity.this)){
								((App)getApplicationContext()).initZebraSupport();
							}
							checkAppVersion();
						}else{
							removeDialog(15);
							Log.i(StartUpSignUpActivity.this.logTag, "updateComplete mFormSynchronizerTask=null");

							removeDialog(5);

							loadMobileNotices();
						}
					}
				};
				handler.postDelayed(runnable, 1000L);

				return updateResultDialog;
			}

			case 4://Display user custom notice
			{
				if(noticeResult == null){
					return null;
				}
				// Notices are listed only for status "1" with non-empty text; everything else
				// falls through to the failure version below.
				if(((String)noticeResult.get(0)).equals("1") &&
					!((String)noticeResult.get(1)).equals("")){

					JSONObject noticeJSONObject;
					String[] notices;
					try {
						noticeJSONObject = new JSONObject((String) noticeResult.get(1));
						JSONArray jsonnames = noticeJSONObject.names();

						List<String[]> sortedList = new ArrayList<String[]>();
						for(int i = 0; i < jsonnames.length(); i++)
						{
							// Each entry pairs the numeric key with that notice's JSON text, which
							// becomes the list row.
							sortedList.add(new String[]{jsonnames.getString(i), noticeJSONObject.getString(jsonnames.getString(i))});
						}

						// Sorted by numeric key, e.g. keys 10, 2, 1 become 1, 2, 10 rather than
						// text order; a key that is not a number compares as equal.
						Collections.sort(sortedList, new Comparator<String[]>()
						{
							public int compare(String[] lhs, String[] rhs) {
								try {
									return Integer.parseInt(lhs[0])-Integer.parseInt(rhs[0]);
								} catch (NumberFormatException e) {
									e.printStackTrace();
								}
								return 0;
							}
						});

						notices = new String[sortedList.size()];

						for(int i = 0; i < sortedList.size(); i++)
							notices[i] = sortedList.get(i)[1];

					} catch (Exception e) {
						noticeJSONObject = null;
						notices = null;
					}
					// On a parse error, break leaves the switch and the method returns null.
					if(noticeJSONObject == null)
						break;

					ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.custom_simple_list_item_1, notices);

					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setAdapter(adapter, null);

					builder.setItems(notices, null);

					serverNoticeDialog = builder.create();
					serverNoticeDialog.setTitle(R.string.server_notice);
					serverNoticeDialog.setCancelable(false);
					// OK goes on the same way as doneListener: version check on a launcher run,
					// notices otherwise.
					serverNoticeDialog.setButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if(startUp)
								checkAppVersion();
							else
								loadMobileNotices();
						}
					});

					serverNoticeDialog.setOnKeyListener(blockKeyListener);

					return serverNoticeDialog;
				}
				// Failure version: status "3" shows the connect error, "2" the timeout, anything
				// else the general no-internet text.
				serverNoticeDialog = new AlertDialog.Builder(this).create();
				serverNoticeDialog.setTitle(getString(R.string.update_failed));
				if("3".equals(noticeResult.get(0))){
					serverNoticeDialog.setMessage(getString(R.string.could_not_connect));
				}else if("2".equals(noticeResult.get(0))){
					serverNoticeDialog.setMessage(getString(R.string.connection_timeout_msg));
				}else{
					serverNoticeDialog.setMessage(getString(R.string.no_internet_msg2));
				}
				serverNoticeDialog.setButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Removing the dialog makes the next showDialog rebuild it from the
							// newest result. Cancel finishes a launcher run or moves an embedded
							// one on to the main screen.
							removeDialog(id);
							formResult = null;

							if(startUp){
								finish();
							}else{
								goToMainScreen();
							}
						}
					}
				);
				serverNoticeDialog.setButton2(getString(R.string.retry), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Retry drops this dialog and asks the server for the notices again.
							removeDialog(id);
							formResult = null;
							loadMobileNotices();
						}
					}
				);
				serverNoticeDialog.setCancelable(false);
				serverNoticeDialog.setOnKeyListener(blockKeyListener);
				return serverNoticeDialog;
			}

			case 5:
			{
				// Shown on an embedded run while ServerNoticeTask works. Cancel stops and detaches
				// the task; a launcher run then finishes, and an embedded one removes this dialog
				// and loads the notices again.
				serverNoticeProgressDialog = new ProgressDialog(this);
				DialogInterface.OnClickListener loadNoticeCancel = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if(serverNoticeTask != null){
							serverNoticeTask.cancel(true);
							serverNoticeTask.setListener(null);
						}

						resetIdleTimer();
						if(startUp){
							finish();
						}else{
							removeDialog(id);
							formResult = null;
							loadMobileNotices();
						}
					}
				};

				serverNoticeProgressDialog.setTitle(getString(R.string.server_notice));
				serverNoticeProgressDialog.setMessage(getString(R.string.please_wait));
				serverNoticeProgressDialog.setIndeterminate(true);
				serverNoticeProgressDialog.setCancelable(false);
				serverNoticeProgressDialog.setButton(getString(R.string.cancel), loadNoticeCancel);
				serverNoticeProgressDialog.setOnKeyListener(blockKeyListener);
				return serverNoticeProgressDialog;
			}

			case 6: // Create no internet connection dialog
			{
				// During sign-up, a made-up result with code "3" makes buildErrorDialog show the
				// connect error with Retry and Cancel.
				if(isSignupProcess()){
					this.formResult = new ArrayList();
					this.formResult.add("3");
					noInternetDialog = this.buildErrorDialog();
				}else{
					View layout = View.inflate(this, R.layout.no_internet_dialog, null);

					ImageView image = (ImageView) layout.findViewById(R.id.image);
					image.setImageResource(android.R.drawable.ic_dialog_info);

					AlertDialog internetDialog = new AlertDialog.Builder(this).create();
					internetDialog.setCancelable(false);
					internetDialog.setCustomTitle(layout);

					org.raltalor.collect.android.database.FileDbAdapter dba = new org.raltalor.collect.android.database.FileDbAdapter(this);

					dba.openReadOnly();
					try{
						mCursor = dba.fetchMobiles();

						// With a stored mobile account, Close goes through signupListener; without
						// one, the setup message is shown and Close finishes.
						if(mCursor.getCount() > 0){
							((TextView) layout.findViewById(R.id.text)).setText(getString(R.string.no_internet_msg));
							internetDialog.setButton(getString(R.string.close), signupListener);
						} else {
							((TextView) layout.findViewById(R.id.text)).setText(getString(R.string.no_internet_start_setup_msg));
							internetDialog.setButton(getString(R.string.close), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									finish();
								}
							});
						}
					}finally {
						// The nested finally releases the adapter even if closing the cursor
						// throws.
						try{
							mCursor.close();
						}finally{
							dba.release();
						}
					}

					internetDialog.setOnKeyListener(blockKeyListener);
					internetDialog.setCancelable(false);

					noInternetDialog = internetDialog;
				}
				return noInternetDialog;
			}

			case 7: // Create SD card not available warning.
			{
				sdCardWarningDialog = new AlertDialog.Builder(this).create();
				sdCardWarningDialog.setTitle(getString(R.string.warning));
				DialogInterface.OnClickListener exitListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				};
				// The two storage checks choose the text, and both buttons finish the activity.
				// The 10 passed to sdcard_full fills the number in that message.
				if(!org.raltalor.collect.android.utilities.FileUtils.isExternalStorageMounted()){
					sdCardWarningDialog.setMessage(getString(R.string.sd_card_is_not_available));
					sdCardWarningDialog.setButton(getString(R.string.exit), exitListener);
				}else if(!org.raltalor.collect.android.utilities.FileUtils.isSdCardSpaceAvailable()){
					sdCardWarningDialog.setMessage(getString(R.string.sdcard_full, 10));
					sdCardWarningDialog.setButton(getString(R.string.ok), exitListener);
				}

				sdCardWarningDialog.setCancelable(false);
				sdCardWarningDialog.setOnKeyListener(blockKeyListener);

				return sdCardWarningDialog;
			}

			case 8://Display update result
			{
				// During sign-up the shorter buildErrorDialog form is used. Otherwise the text
				// comes from formResult.
				if(this.isSignupProcess()){
					this.updateFailedDialog = this.buildErrorDialog();
				}else{
					AlertDialog displayMessageDialog = null;
					if(this.formResult != null){
						String failedCode = (String)this.formResult.get(0);
						displayMessageDialog = new AlertDialog.Builder(this).create();
						displayMessageDialog.setTitle(getString(R.string.update_failed));
						displayMessageDialog.setCanceledOnTouchOutside(false);

						// Cancel defaults to signupListener. Several codes set that button again
						// with other text, and code "30" puts licenseListener in its place.
						displayMessageDialog.setButton(getString(R.string.cancel), signupListener);

						DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								removeDialog(8);
								formResult = null;
								startFormUpdate(true);
							}
						};

						// A server message at index 1 is shown with Retry, and the general text
						// replaces it when the dispatch status at index 3 is not "1". Single-code
						// results map to fixed messages, and only codes "0" and "2" get Retry.
						if(formResult.size() > 1){
							displayMessageDialog.setMessage((CharSequence)formResult.get(1));
							if(DataCenterConfig.activeFlags[0]
							&& formResult.size() >= 4 && !((String)formResult.get(3)).equals("1")){
								displayMessageDialog.setMessage(getString(R.string.no_internet_msg2));
							}

							displayMessageDialog.setButton2(getString(R.string.retry), retryListener);
						}else if("0".equals(failedCode)){
							displayMessageDialog.setMessage(getString(R.string.no_internet_msg2));
							displayMessageDialog.setButton2(getString(R.string.retry), retryListener);
						}else if("2".equals(failedCode)){
							displayMessageDialog.setMessage(getString(R.string.connection_timeout_msg));
							displayMessageDialog.setButton2(getString(R.string.retry), retryListener);
						}else if("4".equals(failedCode)){
							displayMessageDialog.setMessage(getString(R.string.out_of_memory));
						}else if("6".equals(failedCode)){
							displayMessageDialog.setMessage(getString(R.string.account_changed));
							displayMessageDialog.setButton(getString(R.string.cancel), signupListener);
						}else if("26".equals(failedCode)){
							displayMessageDialog.setMessage(getString(R.string.account_devideid_diff));
							displayMessageDialog.setButton(getString(R.string.cancel), signupListener);
						}else if("28".equals(failedCode)){
							displayMessageDialog.setMessage(getString(R.string.require_8_digit_pin));
							displayMessageDialog.setButton(getString(R.string.cancel), signupListener);
						}else if("27".equals(failedCode)){
							displayMessageDialog.setMessage(getString(R.string.mobile_user_disable));
							displayMessageDialog.setButton(getString(R.string.button_ok), signupListener);
						}else if("30".equals(failedCode)){
							displayMessageDialog.setMessage(getString(R.string.license_used_on_another_device));
							displayMessageDialog.setButton(getString(R.string.ok), licenseListener);
						}else if("29".equals(failedCode)){
							displayMessageDialog.setMessage(getString(R.string.device_used_in_multi_demo_account));
							displayMessageDialog.setButton(getString(R.string.ok), signupListener);
						}else if("17".equals(failedCode)
						|| "18".equals(failedCode)){
							// The mismatch text depends on white-label mode and on whether that
							// mode needs a PIN.
							int resId;
							if(getResources().getBoolean(R.bool.white_label)){
								if(AppUtils.isWhiteLabelPinRequired(this)){
									resId = R.string.signup_err_mismatch_account_number_pin;
								}else{
									resId = R.string.signup_err_mismatch_account_number;
								}
							}else{
								resId = R.string.signup_err_mismatch_num_pin;
							}
							String errMsg = AppUtils.toDisplayText(getString(resId)).toString();
							displayMessageDialog.setMessage(errMsg);
							displayMessageDialog.setButton(getString(R.string.ok), signupListener);
						}
						displayMessageDialog.setOnKeyListener(blockKeyListener);
					}

					this.updateFailedDialog = displayMessageDialog;
				}

				return this.updateFailedDialog;
			}

			case 9://update form
				// Ids 9 and 12 share one builder; the flag only changes the plain message.
				return createProgressDialog(false);
			case 10://skip update dialog
			{
				// Tells the user the update was skipped; Done goes on through doneListener.
				View layout = View.inflate(this, R.layout.no_internet_dialog, null);

				ImageView image = (ImageView) layout.findViewById(R.id.image);
				image.setImageResource(android.R.drawable.ic_dialog_info);

				skipForUpdateDialog = new AlertDialog.Builder(this).create();
				skipForUpdateDialog.setCancelable(false);
				skipForUpdateDialog.setCustomTitle(layout);

				skipForUpdateDialog.setCancelable(false);
				skipForUpdateDialog.setOnKeyListener(blockKeyListener);

				String message = getString(R.string.skip_for_update);

				((TextView) layout.findViewById(R.id.text)).setText(message);
				skipForUpdateDialog.setButton(getString(R.string.done), doneListener);
				return skipForUpdateDialog;
			}
			case 11://skipping update
			{
				// Spinner with no buttons; onFormListResult closes it when the code is "-1".
				findViewById(android.R.id.empty).setVisibility(View.GONE);

				skipUpdateDialog = new ProgressDialog(this);
				skipUpdateDialog.setIndeterminate(true);
				skipUpdateDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				skipUpdateDialog.setCancelable(false);
				skipUpdateDialog.setMessage(getString(R.string.skipping_update));
				skipUpdateDialog.setOnKeyListener(blockKeyListener);
				return skipUpdateDialog;
			}
			case 12:
				return createProgressDialog(true);
			case 13:
			{
				// New-version notice; its only button goes on to the main screen.
				Log.i(this.logTag, "createNewAppVerAlertDialog");

				View layout1 = View.inflate(this, R.layout.new_app_ver_dialog, null);

				ImageView image = (ImageView) layout1.findViewById(R.id.image);
				image.setImageResource(android.R.drawable.ic_dialog_info);

				this.newAppVerDialog = new AlertDialog.Builder(this).create();
				this.newAppVerDialog.setCancelable(false);
				this.newAppVerDialog.setCustomTitle(layout1);

				String message1 = getString(R.string.new_app_ver_alert_msg);

				((TextView) layout1.findViewById(R.id.text)).setText(message1);
				this.newAppVerDialog.setButton(getString(R.string.close),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							goToMainScreen();
						}
					}
				);

				newAppVerDialog.setOnKeyListener(blockKeyListener);
				newAppVerDialog.setCancelable(false);
				return this.newAppVerDialog;
			}
			case 14:
			{
				// Shown by initialize when no camera is found and the device is not of the
				// specially handled type; OK runs initialize again from the top.
				Log.i(this.logTag, "createCheckCameraResultDialog");

				View layout2 = View.inflate(this, R.layout.not_support_camera_config_dialog, null);

				ImageView image = (ImageView) layout2.findViewById(R.id.image);
				image.setImageResource(android.R.drawable.ic_dialog_info);

				this.cameraConfigDialog = new AlertDialog.Builder(this).create();
				this.cameraConfigDialog.setCancelable(false);
				this.cameraConfigDialog.setCustomTitle(layout2);

				String message2 = getString(R.string.not_support_camera_configuration);

				((TextView) layout2.findViewById(R.id.text)).setText(message2);
				this.cameraConfigDialog.setButton(getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							initialize(StartUpSignUpActivity.this.savedInstanceState);
						}
					}
				);

				cameraConfigDialog.setOnKeyListener(blockKeyListener);
				cameraConfigDialog.setCancelable(false);
				return this.cameraConfigDialog;
			}
			case 15:
			{
				View layout1 = View.inflate(this, R.layout.form_update_title, null);

				TextView title =((TextView) layout1.findViewById(R.id.text));

				Intent startIntent = this.getIntent();
				if(!startIntent.hasExtra("signup")){
					Log.d(this.logTag, "There is no extras: signup");
				}
				// The trial title shows when the signup extra is missing or true; the normal title
				// shows only when it is false.
				boolean trial = startIntent.getBooleanExtra("signup", true);
				if(!trial){
					title.setText(R.string.signup_download_forms);
				}else{
					title.setText(R.string.signup_download_trial_forms);
				}

				ProgressDialog signupProgressDlg = new ProgressDialog(this);
				signupProgressDlg.setCustomTitle(layout1);
				signupProgressDlg.setMessage(getString(R.string.please_wait));
				signupProgressDlg.setIndeterminate(true);
				signupProgressDlg.setCancelable(false);
				return signupProgressDlg;
			}
			case 16:
			{
				// Wait dialog used in place of 9 and 5 under one package name. It has no buttons
				// and closes only through removeDialog(16).
				View layout1 = View.inflate(this, R.layout.bayada_form_update_title, null);
				TextView post =((TextView) layout1.findViewById(R.id.text));
				post.setText(R.string.bayada_wait_for_update);

				AlertDialog waitUpdateDialog = new AlertDialog.Builder(this).create();
				waitUpdateDialog.setCancelable(false);
				waitUpdateDialog.setCustomTitle(layout1);
				waitUpdateDialog.setCancelable(false);
				return waitUpdateDialog;
			}
			default:
				break;
		}

		return null;
	}

	@Override
	public final void onDestroy() {
		Log.i(this.logTag, "onDestroy");

		Intent intent = this.getIntent();
		Log.i(this.logTag, "onDestroy intent.getAction(): "+intent.getAction());
		if(intent.getAction() != null){
			StartUpSignUpActivity.launched = false;
		}
		com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logDebugAppended(new StringBuilder("onDestroy bLaunched: "), StartUpSignUpActivity.launched, this.logTag);

		super.onDestroy();
	}

	@Override
	public final void onPause() {
		Log.i(this.logTag, "onPause");

		this.paused = true;

		super.onPause();
	}

	@Override
	public final void onRequestPermissionsResult(int requestCode, String[] resultPermissions, int[] grantResults) {
		Log.i(this.logTag, "onRequestPermissionsResult requestPermissions len:"+resultPermissions.length);
		// The length check ignores answers for a different list; permissions and
		// requiredPermissions are inherited from the base class.
		if(requestCode == 10001 && permissions.length == resultPermissions.length) {
			this.logPermissionRationales();

			if(!this.checkAllPermissions()) {
				Log.i(this.logTag, "onRequestPermissionsResult ellapse:" + (System.currentTimeMillis() - permissionRequestTime));
				boolean bAllRequired = true;
				// The loop stops at the first required permission that is missing.
				for(int i = 0; i < requiredPermissions.length; i++) {
					bAllRequired &= hasPermission(requiredPermissions[i]);
					if(!bAllRequired) {
						break;
					}
				}
				android.device.StringHelpers.logInfoValueLast("isAllRequiredToStart ret:", "doFormsActivity", bAllRequired);

				if(bAllRequired) {
					initialize(this.savedInstanceState);
					((App)getApplicationContext()).initAfterPermissions();
					((App)getApplicationContext()).startBackgroundServices();
					if(ZebraActivity.isZebraDevice(this)){
						((App)getApplicationContext()).initZebraSupport();
					}
					return;
				}

				//Open App Info so the user can grant the permissions
				Intent intent = new Intent();
				intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
				intent.setData(Uri.fromParts("package", this.getPackageName(), null));
				Log.i(this.logTag, "onRequestPermissionsResult start Settings-Apps-doForms");
				startActivity(intent);

				Log.i(this.logTag, "onRequestPermissionsResult finish Activity");
				AppUtils.showCustomToast(this, getString(R.string.required_perm_to_start), 17, 0);
				finish();
				return;
			}

			Log.i(this.logTag, "onRequestPermissionsResult startActivityForResult RequestLocationActivity");
			startActivityForResult(new Intent(this, RequestLocationActivity.class), 1002);

			((App)getApplicationContext()).initAfterPermissions();
			((App)getApplicationContext()).startBackgroundServices();

			if(ZebraActivity.isZebraDevice(this)){
				((App)getApplicationContext()).initZebraSupport();
			}
		}
	}

	@Override
	public final void onResume(){

		this.paused = false;
		Log.i(this.logTag, "onResume mCurrentDlg:" + this.currentDialog);
		if(this.currentDialog != 0){
			com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppendedValueFirst(this.currentDialog, this.logTag, new StringBuilder("onResume showDialog:"));
			showDialog(this.currentDialog);
			this.currentDialog = 0;
		}

		super.onResume();

		if(this.getIntent().getAction() == null){
			this.startUp = false;
			AppUtils.instance.startUpMode = false;
			AppUtils.setTitleText(this, " ");
		}else{
			AppUtils.setTitleText(this, getString(R.string.start_up));
		}

		if(getPackageName().equals("com.renvorio.hubtruck.android")){
			doFormsHeader headerView = (doFormsHeader)findViewById(R.id.top_header);
			if(headerView != null){
				headerView.setVisibility(View.GONE);
			}
			View banner = findViewById(R.id.top_banner);
			if(banner != null){
				banner.setVisibility(View.VISIBLE);
				ImageView img = (ImageView)findViewById(R.id.top_banner_image);
				double widthInches = AppUtils.getScreenSizeInInch(this);

				double maxWidthInches = CustomLayoutUtils.getHeaderBannerGraphicScreenSize(this);

				Uri uri = null;
				// The wide graphic is used only when a positive maximum is set and the screen is
				// no wider than it in inches. Example: maximum 7.0 and a 6.1-inch screen picks
				// wide. Otherwise, or if the wide graphic is missing, the narrow one is used.
				if(0.0 < maxWidthInches && widthInches <= maxWidthInches){
					uri = CustomLayoutUtils.getBannerWideGraphic(this);
				}
				if(uri == null){
					uri = CustomLayoutUtils.getHeaderBannerNarrowGraphic(this);
				}
				Bitmap bmp = null;
				String path;
				if(uri != null && android.device.StringHelpers.fileExists(path = uri.getPath())){
					bmp = BitmapFactory.decodeFile(path);
				}
				if(bmp != null){
					DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
					int displayMeasuredWidth = displaymetrics.widthPixels;

					img.setScaleType(ImageView.ScaleType.FIT_XY);
					// The banner gets a quarter of the screen height, e.g. 480 px on a 1920 px
					// tall display. It is scaled with the screen width passed for both sizes and
					// stretched by FIT_XY.
					img.getLayoutParams().height = (int)(displaymetrics.heightPixels * 0.25);

					Bitmap scaled = ImageUtils.createScaleBitmap(new ImageUtils.BitmapInfo(bmp), displayMeasuredWidth, displayMeasuredWidth);

					img.setImageDrawable(new BitmapDrawable(getResources(), scaled));
					img.setVisibility(View.VISIBLE);
				}else{
					img.setImageDrawable(null);
					img.setVisibility(View.GONE);
					img.setOnClickListener(null);
				}
			}
		}
	}

	@Override
	public final Object onRetainNonConfigurationInstance() {
		Log.i(this.logTag, "onRetainNonConfigurationInstance");
		if (this.formSyncTask != null && !this.formSyncTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
			return this.formSyncTask;
		} else if(this.serverNoticeTask != null && !this.serverNoticeTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
			return this.serverNoticeTask;
		}
		return this.formSyncTask;
	}

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		Log.i(this.logTag, "onSaveInstanceState");
		super.onSaveInstanceState(outState);
		//save the instance data
		outState.putInt("screenstate", screenState);
		outState.putString("phonenumber", phoneNumber);
		outState.putString("pin", pin);
		outState.putString("nickname", nickname);
		outState.putInt("progresscount", progressCount);
		outState.putInt("progressrecordcount", progressRecordCount);
		outState.putInt("progresstotal", progressTotal);
		outState.putInt("progressrecordtotal", progressRecordTotal);
		outState.putStringArrayList("key result", formResult);
		outState.putStringArrayList("key notice result", noticeResult);
		outState.putInt("key current dialog", currentDialog);
	}

	@Override
	public final void onStart() {
		super.onStart();

		Log.i(this.logTag, "onStart action:" + this.getIntent().getAction() + ", SDK:" + Build.VERSION.SDK_INT);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			return;
		}

		if(this.needsPermissionRequest() && this.getIntent().getAction() != null) {
			this.permissionRequestTime = System.currentTimeMillis();
			Log.i(this.logTag, "onStart requestPermissions " + this.permissionRequestTime);
			requestPermissions(permissions, 10001);
		}else if(StartUpSignUpActivity.launched && this.getIntent().getAction() != null) {
			// This flag is the mobile-update extra that onActivityResult stores under the logTag
			// key.
			boolean isTheFirstTimeOpenApplication = getIntent().getBooleanExtra(this.logTag, false);
			com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoValueLast("onStart isTheFirstTimeOpenApplication:", this.logTag, isTheFirstTimeOpenApplication);
			if(!isTheFirstTimeOpenApplication
			&& Intent.ACTION_MAIN.equals(this.getIntent().getAction())) {
				new Handler().postDelayed(new Runnable(){
					public void run() {
						initialize(StartUpSignUpActivity.this.savedInstanceState);
					}
				}, 2000L);//2 seconds
			}else if(!isTheFirstTimeOpenApplication
				&& "android.intent.action.BOOT_COMPLETED".equals(this.getIntent().getAction())) {
				new Handler().postDelayed(new Runnable(){
					public void run() {
						initialize(StartUpSignUpActivity.this.savedInstanceState);
					}
				}, 500L);//0.5 seconds
			}
		}else {
			initialize(this.savedInstanceState);
		}
	}

	/**
	 * When notices are turned off for the account, the notices table is cleared and the version
	 * check runs. Otherwise the stored credentials go to ServerNoticeTask at /mobilenoticelist.
	 * Without a stored mobile it goes straight to the version check.
	 */
	public final void loadMobileNotices(){
		SharedPreferences prefs = getSharedPreferences("AccountFlavorPref", Context.MODE_PRIVATE);
		boolean isMobileActive = true;
		if(prefs.contains("mobileNoticeActive")){
			isMobileActive = prefs.getBoolean("mobileNoticeActive", true);
		}
		Cursor mCurEmailList = null;
		if(!isMobileActive){
			try {
				org.raltalor.collect.android.database.FileDbAdapter dba;
				if(KeyStoreCrypto.keyFileFlag && KeyStoreCrypto.migrationEnabled){
					dba = new org.raltalor.collect.android.database.FileDbAdapter2(0);
				}else{
					dba = new org.raltalor.collect.android.database.FileDbAdapter2(1);
				}
				dba.context = this;
				org.raltalor.collect.android.database.FileDbAdapter.waitForTransaction2();
				dba.open();
				try{
					if(org.raltalor.collect.android.database.FileDbAdapter.database == null){
						org.raltalor.collect.android.database.FileDbAdapter.database = SQLiteDatabase.openOrCreateDatabase(":memory:", null);
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				dba.deleteDb("notices", null, null);
				dba.close2();
			}catch (Exception e) {
				e.printStackTrace();
			}
			this.checkAppVersion();
			return;
		}
		org.raltalor.collect.android.database.FileDbAdapter dba = new org.raltalor.collect.android.database.FileDbAdapter(this);

		dba.openReadOnly();
		try{
			mCurEmailList = dba.fetchMobiles();

			if(mCurEmailList.getCount() > 0 ){
				startManagingCursor(mCurEmailList);

				String[] credentials = new String[2];
				String p_phoneNumber = mCurEmailList.getString(mCurEmailList.getColumnIndex("phonenumber"));
				String Pin = mCurEmailList.getString(mCurEmailList.getColumnIndex("pin"));
				stopManagingCursor(mCurEmailList);

				// The task gets the decrypted pair as its two parameters, phone number first.
				credentials[0] = KeyStoreCrypto.instance.decrypt(p_phoneNumber);
				credentials[1] = KeyStoreCrypto.instance.decrypt(Pin);

				final String url = AppUtils.getDataCenterUrl(this) + "/mobilenoticelist";

				ServerNoticeTask task = new ServerNoticeTask();
				serverNoticeTask = task;
				task.serverUrl = url;
				task.context = this;
				task.setListener(this);

				// Only an embedded run shows a progress dialog here; a launcher run keeps the one
				// already open.
				if(this.startUp == false){
					if(getPackageName().equals("com.renvorio.bayada.android")){
						showDialog(16);
					}else{
						showDialog(5);
					}
				}

				serverNoticeTask.execute(credentials);
			}else{//Skip to update checking
				checkAppVersion();
			}
		}finally {
			// The cursor is closed and the adapter released on both the task path and the skip
			// path.
			try{
				mCurEmailList.close();
			}finally{
				dba.release();
			}
		}
	}

	/**
	 * The main start-up step, called from onCreate, onStart and several callbacks. It sets up the
	 * window for embedded or launcher mode, lets only the first launcher instance continue,
	 * restores saved state, and checks storage and camera. It then loads the stored account and
	 * goes to the PIN lock, a sign-in screen, the partner-account path, the white-label download
	 * or checkForUpdate.
	 */
	public final void initialize(Bundle savedInstanceState){
		Log.i(this.logTag, "init");
		Intent intent = this.getIntent();
		Log.i(this.logTag, "onCreate bLaunched 1: "+StartUpSignUpActivity.launched);
		Log.i(this.logTag, "onCreate intent.getAction(): "+intent.getAction());

		AppUtils.instance.startUpMode = this.startUp;
		// No intent action means an embedded run: transparent background, no header, and startUp
		// false.
		if(intent.getAction() == null){
			this.startUp = false;
			AppUtils.instance.startUpMode = false;
			AppUtils.setTitleText(this, " ");
			this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			doFormsHeader headerView = (doFormsHeader)findViewById(R.id.top_header);
			if(headerView != null){
				headerView.setVisibility(View.GONE);
			}
		}else{
			AppUtils.applyBrandingBanner(this);
			Button headerButton = (Button)findViewById(R.id.header_button);
			if(headerButton != null){
				headerButton.setVisibility(View.GONE);
			}
			if(findViewById(R.id.header_menu) != null && !getPackageName().equals("com.renvorio.bayada.android")
			 && !getPackageName().equals("com.renvorio.hubtruck.android")){
				findViewById(R.id.header_menu).setVisibility(View.VISIBLE);
			}
			this.getWindow().setBackgroundDrawableResource(R.drawable.white);

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			String language = prefs.getString("language", "en");
			android.device.StringHelpers.logDebug("onCreate new KEY_LANGUAGE: ", language, this.logTag);

			// The current language is copied into the "language changed" preferences on every
			// launcher run.
			SharedPreferences.Editor pe = getSharedPreferences("language changed", Context.MODE_PRIVATE).edit();
			pe.putString("language changed", language);
			pe.commit();

			// A second launcher-mode call, while launched is set, clears the action and finishes.
			// Clearing the action first stops onDestroy from resetting launched.
			if(StartUpSignUpActivity.launched){
				intent.setAction(null);
				finish();
				Log.i(this.logTag, "onCreate finish.....");
				return;
			}
			StartUpSignUpActivity.launched = true;
		}
		com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logDebugAppended(new StringBuilder("onCreate bLaunched 2: "), StartUpSignUpActivity.launched, this.logTag);

		//Restoring the previous saved data
		if (savedInstanceState != null) {
			Log.i(this.logTag, "onCreate - savedInstanceState != null");
			this.screenState = savedInstanceState.getInt("screenstate");
			this.phoneNumber = savedInstanceState.getString("phonenumber");
			this.pin = savedInstanceState.getString("pin");
			this.nickname = savedInstanceState.getString("nickname");
			this.progressCount = savedInstanceState.getInt("progresscount");
			this.progressTotal = savedInstanceState.getInt("progresstotal");
			this.progressRecordCount = savedInstanceState.getInt("progressrecordcount");
			this.progressRecordTotal = savedInstanceState.getInt("progressrecordtotal");
			this.formResult = savedInstanceState.getStringArrayList("key result");
			this.noticeResult = savedInstanceState.getStringArrayList("key notice result");
			this.currentDialog = savedInstanceState.getInt("key current dialog");
		}

		// Fails when either storage check in org.raltalor.collect.android.utilities.FileUtils returns false.
		// The dialog is shown only on a fresh create, since a recreated activity restores its
		// dialogs itself.
		if(!org.raltalor.collect.android.utilities.FileUtils.isExternalStorageMounted() || !org.raltalor.collect.android.utilities.FileUtils.isSdCardSpaceAvailable()){
			if(savedInstanceState == null){
				Log.i(this.logTag, "onCreate - show no sd card dialog");
				showDialog(7);
			}
			return;
		}
		// Devices of the specially handled type pass without a camera; any other device stops here
		// with dialog 14.
		if(!AppUtils.isCameraAvailable(this) && !ZebraActivity.isZebraDevice(this)){
			Log.i(this.logTag, "onCreate - Camera is not ready.");
			showDialog(14);
			return;
		}

		//Check auto backup schedule is changed to 60 min
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// One-time migration: a stored purge schedule of 10 becomes 60, and the marker key stops
		// it from running again. Example: "10" becomes "60", while "30" is kept.
		if(!prefs.contains("Change-Auto-Backup-10-To-60")){
			SharedPreferences backupPrefs = PreferenceManager.getDefaultSharedPreferences(this);

			Long currSetting = Long.valueOf(backupPrefs.getString("auto_backup_purge_schedule", "60"));
			Log.i(this.logTag, "onCreate - Change-Auto-Backup-10-To-60 currSetting:" + currSetting);

			if(currSetting.longValue() == 10L){
				SharedPreferences.Editor pe = backupPrefs.edit();
				pe.putString("auto_backup_purge_schedule", "60");
				pe.commit();
			}

			SharedPreferences.Editor pe = prefs.edit();
			pe.putString("Change-Auto-Backup-10-To-60", "SET");
			pe.commit();
		}

		org.raltalor.collect.android.database.FileDbAdapter dba = new org.raltalor.collect.android.database.FileDbAdapter(this);

		dba.openReadOnly();
		Cursor mCurEmailList = null;
		boolean hasMobile;
		try{
			mCurEmailList = dba.fetchMobiles();
			// Only the first mobile row is read. All four fields are stored encrypted and
			// decrypted through KeyStoreCrypto.
			if(mCurEmailList.getCount() > 0 ){
				startManagingCursor(mCurEmailList);

				this.phoneNumber = mCurEmailList.getString(mCurEmailList.getColumnIndex("phonenumber"));
				this.pin = mCurEmailList.getString(mCurEmailList.getColumnIndex("pin"));
				this.nickname = mCurEmailList.getString(mCurEmailList.getColumnIndex("nickname"));
				this.mobileKey = mCurEmailList.getString(mCurEmailList.getColumnIndex("mobilekey"));

				this.phoneNumber = KeyStoreCrypto.instance.decrypt(this.phoneNumber);
				this.pin = KeyStoreCrypto.instance.decrypt(this.pin);
				this.nickname = KeyStoreCrypto.instance.decrypt(this.nickname);
				this.mobileKey = KeyStoreCrypto.instance.decrypt(this.mobileKey);

				stopManagingCursor(mCurEmailList);
				hasMobile = true;
			}else{
				hasMobile = false;
			}
		}finally {
			try{
				mCurEmailList.close();
			}finally{
				dba.release();
			}
		}

		// Registered means a mobile row is stored and the user is not logged out; the & evaluates
		// both.
		boolean isRegistered = !AppUtils.isLogout(this) & hasMobile;
		boolean isBayada = getPackageName().equals("com.renvorio.bayada.android");

		//start PIN request screen
		if(this.startUp && isRegistered && !PinCheckerFragment.pinCheckInProgress && PinCheckerFragment.isPinEnabled(this)
				&& !isBayada){
			Intent i1 = new Intent();
			i1.putExtra("action_from", this.getClass().getName());
			PinCheckerFragment.lockScreen(this, i1);

			this.finish();
			return;
		}

		// This reduces to: only under that one package, and only when not registered, its sign-in
		// screen opens under request 6.
		if(!(!AppUtils.isLogout(this) && isRegistered || !isBayada)){
			Intent i = new Intent(this, BayadaSignInActivity.class);
			Log.d(this.logTag, "onActivityResult init BayadaSignInActivity");
			startActivityForResult(i, 6);
			return;
		}

		boolean bPartnerApp = false;
		Intent sentIntent = this.getIntent();
		String partnerPhoneNumber = sentIntent.getStringExtra("phonenumber");
		String partnerPin = sentIntent.getStringExtra("pin");
		// A partner launch supplies the phone number and PIN as extras. They replace the stored
		// pair and are removed from the intent so a later initialize does not use them again.
		if(sentIntent.hasExtra("accountpartner")
		 && !StringUtils.isNullOrEmpty(partnerPhoneNumber)
		 && !StringUtils.isNullOrEmpty(partnerPin)){
			this.phoneNumber = partnerPhoneNumber;
			this.pin = partnerPin;
			sentIntent.removeExtra("phonenumber");
			sentIntent.removeExtra("pin");
			bPartnerApp = true;
		}

		boolean showPartnerHelp = bPartnerApp;
		if(!bPartnerApp){
			//Check version code
			boolean validVersion;
			try {
				int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
				// A versionCode below 100, or package info that cannot be read, skips the
				// partner-account lookup.
				if(versionCode < 100){
					Log.d(this.logTag, "Too old version: "+versionCode);
					validVersion = false;
				}else{
					validVersion = true;
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				validVersion = false;
			}
			if(validVersion){
				//Single instance partner accounts
				Intent singleIntent = this.getIntent();
				SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
				// Fixed phone and PIN pairs that mark partner accounts. A match saves the
				// credentials, mobile key and partner name into this activity's private
				// preferences.
				final String[][] PHONE_PINS = {{"5550100001", "0001"},
						{"5550100002", "0002"},
						{"5550100003", "0003"},
				};
				// With stored credentials, a match against the table records them. With none,
				// credentials saved by an earlier match are loaded back. Either case leads to the
				// partner help dialog instead of the update.
				if(!StringUtils.isNullOrEmpty(this.phoneNumber)
				&& !StringUtils.isNullOrEmpty(this.pin)){
					String temp = singleIntent.getStringExtra("accountpartner");
					for(int i = 0; i < PHONE_PINS.length; i++){
						if(PHONE_PINS[i][0].equals(this.phoneNumber)
						 && PHONE_PINS[i][1].equals(this.pin)){
							if(StringUtils.isNullOrEmpty(temp)){
								temp = preferences.getString("accountpartner", null);
								singleIntent.putExtra("accountpartner", temp);
							}
							preferences.edit().putString("phonenumber", this.phoneNumber)
							.putString("pin", this.pin)
							.putString("mobilekey", this.mobileKey).putString("accountpartner", temp).commit();
							showPartnerHelp = true;
							break;
						}
					}
				}else{
					this.phoneNumber = preferences.getString("phonenumber", null);
					this.pin = preferences.getString("pin", null);
					this.mobileKey = preferences.getString("mobilekey", null);
					if(!StringUtils.isNullOrEmpty(this.phoneNumber)
					&& !StringUtils.isNullOrEmpty(this.pin)){
						singleIntent.putExtra("accountpartner", preferences.getString("accountpartner", null));
						showPartnerHelp = true;
					}
				}
			}

			if(!showPartnerHelp){
				android.device.StringHelpers.logInfoValueLast("onCreate - isRegistered:", this.logTag, isRegistered);

				if(isRegistered){
					Log.i(this.logTag, "onCreate KEY_FORM_MENU :"+prefs.contains("show_navigation_bar"));
					// show_navigation_bar is written only once, as true, since the account is
					// registered here.
					if(!prefs.contains("show_navigation_bar")){
						SharedPreferences.Editor pe = prefs.edit();
						pe.putBoolean("show_navigation_bar", isRegistered);
						pe.commit();

						Log.i(this.logTag, "onCreate SET KEY_FORM_MENU default:" + isRegistered);
					}

					SharedPreferences gcmPrefs = PreferenceManager.getDefaultSharedPreferences(this);
					// Runs once per install: use_gcm is set true and the logTag key marks this as
					// done. The status code is only logged.
					if(!gcmPrefs.contains(this.logTag)){
						Log.d(this.logTag, "Force to use GCM from this version...enforce once from this version");
						SharedPreferences.Editor pe = gcmPrefs.edit();
						pe.putBoolean("use_gcm", true);
						pe.putBoolean(this.logTag, true);
						pe.commit();

						int gcmStatus;
						if(!AppConstants.isGCMAvailable()){
							gcmStatus = 1;
						}else if(!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("use_gcm", true)){
							gcmStatus = 3;
						}else{
							gcmStatus = 0;
						}
						if(gcmStatus == 1){
							Log.w("o", "GCM is not available now! Make sure your sdk version is greater or equal to 8.");
						}else if(gcmStatus == 2){
							Log.w("o", "Please check your application context! It's null now!!!");
						}else if(gcmStatus == 3){
							Log.w("o", "You don't allow use GCM now, please change app settings!");
						}
					}

					SharedPreferences slidePrefs = this.getSharedPreferences("WebSlideShow", MODE_PRIVATE);
					// After an app update, the slideshow preference is pointed at its What's New
					// page and that page's flag is cleared.
					if(WebSlideShow.isAppUpdated(this)){
						SharedPreferences.Editor pe = slidePrefs.edit();
						pe.putBoolean("WebSlideShow#What's New", false);
						pe.putString("WebSlideShow", "What's New");
						pe.commit();
					}
					slidePrefs.getString("WebSlideShow", "Getting Started");
				}else{
					// An unregistered white-label build downloads its settings first; DownloadTask
					// then calls checkForUpdate(false).
					if(getResources().getBoolean(R.bool.white_label)){
						this.whiteLabelDialog = new ProgressDialog(this);
						this.whiteLabelDialog.setCancelable(false);
						this.whiteLabelDialog.setMessage(getString(R.string.please_wait));
						this.whiteLabelDialog.show();
						new DownloadTask().execute(new String[0]);
						return;
					}
				}
				this.checkForUpdate(isRegistered);
				return;
			}
		}

		// Partner help: a partner-launched run calls the callback at once and finishes without the
		// dialog; a table match shows the upgrade message, and OK finishes.
		DialogInterface.OnClickListener partnerCallback = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				StartUpSignUpActivity.this.finish();
			}
		};
		ErrorDialog dialog = new ErrorDialog(this);
		dialog.setMessage(getString(R.string.signup_help_partner_upgrade));
		dialog.setPositiveButton(R.string.ok, partnerCallback);
		dialog.setCancelable(false);
		if(bPartnerApp){
			partnerCallback.onClick(dialog, 0);
		}else{
			dialog.show();
		}
	}

	/**
	 * Reads SignupProcessActivity from this activity's own intent and returns false when it is
	 * missing; onActivityResult cases 3, 6 and 7 set it.
	 */
	public final boolean isSignupProcess(){
		Intent startIntent = this.getIntent();
		if(!startIntent.hasExtra("SignupProcessActivity")){
			Log.d(this.logTag, "There is no extras: SignupProcessActivity");
		}
		return startIntent.getBooleanExtra("SignupProcessActivity", false);
	}

	/**
	 * Launcher run: starts the main activity under request 4 and passes on a boot action;
	 * onActivityResult handles its return. Embedded run: finishes.
	 */
	public final void goToMainScreen() {
		if(this.startUp){
			Intent i = new Intent(getApplicationContext(), NavBarStyleMainActivity.class);
			if("android.intent.action.BOOT_COMPLETED".equals(this.getIntent().getAction())){
				i.setAction("android.intent.action.BOOT_COMPLETED");
			}
			this.startActivityForResult(i, 4);
		}else{
			finish();
		}
	}

	/**
	 * Permissions are checked only below API 33; at 33 and above this returns false.
	 */
	public final boolean needsPermissionRequest() {
		final int SDK_VERSION = Build.VERSION.SDK_INT;

		Log.i(this.logTag, "needForAskPermission "+SDK_VERSION);

		if(SDK_VERSION < 33) {
			this.logPermissionRationales();
			return !this.checkAllPermissions();
		}
		return false;
	}

	/**
	 * Replaces the progress text with the submission message, using formUpdateDialog if present,
	 * else progressDialog.
	 */
	public final void showBayadaUpdateProgress(){
		DoFormsBaseActivity.syncLanguageWithSystem(this);

		String message = getString(R.string.update_bayada_submission_data);
		Log.i(this.logTag, "progressBayadaUpdate " + this.formUpdateDialog + ", " + this.progressDialog);
		if(this.formUpdateDialog != null){
			((TextView) this.formUpdateDialog.findViewById(R.id.text)).setText(message);
		}else if(this.progressDialog != null){
			((TextView) this.progressDialog.findViewById(R.id.text)).setText(message);
		}
	}

	/**
	 * Stores the counts so a rebuilt dialog shows them, then writes the text into whichever
	 * dialogs exist. Example: (2, 5) shows form 2 of 5.
	 */
	public final void updateFormProgress(int position, int total){
		Log.i(this.logTag, "progressFormUpdate");

		String message = getString(R.string.updating_formXofY, position, total);
		progressCount = position;
		progressTotal = total;
		if(formUpdateDialog != null){
			((TextView) formUpdateDialog.findViewById(R.id.text)).setText(message);
		}
		if(progressDialog != null){
			android.device.StringHelpers.logDebug("progressFormUpdate ", message, this.logTag);
			((TextView) progressDialog.findViewById(R.id.text)).setText(message);
		}
	}

	/**
	 * Position 0 shows the general lookup text, and larger positions show position of total. It
	 * logs only when position equals total.
	 */
	public final void updateLookupProgress(int position, int total){
		DoFormsBaseActivity.syncLanguageWithSystem(this);

		String message = getString(R.string.update_lookup_data);
		if(position > 0){
			message = getString(R.string.update_lookup_record,
				position, total);
		}
		if(progressDialog != null){
			if(position == total){
				String log = android.device.StringHelpers.concat("progressLookupUpdate ", message);
				Log.i(this.logTag, log);
			}
			((TextView) progressDialog.findViewById(R.id.text)).setText(message);
		}
	}

	public final void updateRecordProgress(int position, int total){
		Log.i(this.logTag, "progressRecordUpdate");
		// Zeroing the form counters makes createProgressDialog pick the record text if the dialog
		// is rebuilt.
		progressCount = 0;
		progressTotal = 0;

		String message = getString(R.string.dispatch_recordXofY, position, total);
		progressRecordCount = position;
		progressRecordTotal = total;
		if(progressDialog != null){
			android.device.StringHelpers.logDebug("progressRecordUpdate ", message, this.logTag);
			((TextView) progressDialog.findViewById(R.id.text)).setText(message);
		}
	}

	/**
	 * In the running state it starts from the welcome screen (request 2). In the sign-in state it
	 * clears the phone number and opens setup options (request 3).
	 */
	public final void openSetupFlow(){
		if(this.screenState == S_APP_RUNNING){
			Intent i = new Intent(getApplicationContext(), WelcomeActivity.class);
			startActivityForResult(i, 2);
		}else{
			this.phoneNumber = "";
			Intent i = new Intent(getApplicationContext(), SetupOptionsActivity.class);
			startActivityForResult(i, 3);
		}
	}

	/**
	 * Shows the dialog now when resumed. While paused it keeps only the newest id, replacing any
	 * earlier one, for onResume to show.
	 */
	public final void showDialogSafely(int id){
		if(this.currentDialog != 0){
			this.currentDialog = 0;
		}
		if(!this.paused){
			showDialog(id);
		}else{
			this.currentDialog = id;
		}
	}

	/**
	 * Fetches white-label settings for the build's app name into whitelabel.txt under internal
	 * storage. It stores the account name, the PIN requirement and the enabled languages, and
	 * always ends with checkForUpdate(false).
	 */
	public class DownloadTask extends AsyncTask<String, Void, Boolean> {
		/**
		 * Set through the download listener and only logged.
		 */
		int responseCode = 0;

		@Override
		public Boolean doInBackground(String... params) {
			try {
				String serverUrl = AppUtils.getDataCenterUrl(StartUpSignUpActivity.this);

				String packageName = StartUpSignUpActivity.this.getResources().getString(R.string.white_label_app_name);
				android.device.StringHelpers.logDebug("getWhiteLabelAppName:", packageName, "CommonUtils");

				String url = serverUrl + "/WhiteLableServlet?appName=" + packageName;

				String localFilePath = StoragePaths.internalRoot + "whitelabel.txt";

				// The old file is deleted first, so the exists check below only sees a file from
				// this download.
				new File(localFilePath).delete();

				org.raltalor.collect.android.utilities.FileUtils.ensureDirectory(StoragePaths.internalRoot);

				org.raltalor.collect.android.utilities.FileUtils.ensureDirectory(StoragePaths.formlistDir);

				boolean ret = AppUtils.instance.downloadFileToTemp(url, localFilePath, new DownloadListener(){
					@Override
					public boolean isDownloadCancelled() {
						return false;
					}

					@Override
					public void setHeader(Map<String, List<String>> result) {}

					@Override
					public void setResponseCode(int val) {
						DownloadTask.this.responseCode = val;
					}
				}, 60000);

				// A failed download returns FALSE at once, and nothing already stored is changed.
				if(!ret){ return Boolean.FALSE; }

				if(new File(localFilePath).exists()) {
					//Load file data
					Log.d(logTag, "DownloadTask parse file downloaded");
					FileInputStream inputStream = null;
					try{
						File fileData = new File(localFilePath);
						inputStream = new FileInputStream(fileData);
						// Each chunk of up to 1024 bytes is decoded on its own with the platform
						// default charset.
						StringBuffer buff = new StringBuffer("");
						byte[] buffer = new byte[1024];
						int count;
						while ((count = inputStream.read(buffer)) != -1) {
							buff.append(new String(buffer, 0, count));
						}
						Log.i(logTag, "DownloadTask jsonStr:" + buff.toString());
						String jsonStr = buff.toString();

						// An empty object "{}" means there are no settings, and the stored values
						// stay as they are.
						if(jsonStr != null && !"{}".equals(jsonStr)) {
							JSONObject retJsonObj = new JSONObject(jsonStr);
							if(retJsonObj.has("websiteName")) {
								String websiteName = retJsonObj.getString("websiteName");
								AppUtils.setWhiteLabelAccountName(StartUpSignUpActivity.this, websiteName);
							}
							if(retJsonObj.has("whiteLabelRequired")) {
								boolean requireWhiteLabel = retJsonObj.getBoolean("whiteLabelRequired");
								AppUtils.setWhiteLabelPinRequired(StartUpSignUpActivity.this, requireWhiteLabel);
							}
							// Enabled languages are joined with spaces in a fixed order. Example:
							// Greek and French true gives "Greek French" after trim.
							String languages = "";
							if(retJsonObj.has("whiteLabelItalian") && retJsonObj.getBoolean("whiteLabelItalian")) {
								languages = "" + " Italian";
							}
							if(retJsonObj.has("whiteLabelGreek") && retJsonObj.getBoolean("whiteLabelGreek")) {
								languages += " Greek";
							}
							if(retJsonObj.has("whiteLabelRussian") && retJsonObj.getBoolean("whiteLabelRussian")) {
								languages += " Russian";
							}
							if(retJsonObj.has("whiteLabelEnglish") && retJsonObj.getBoolean("whiteLabelEnglish")) {
								languages += " English";
							}
							if(retJsonObj.has("whiteLabelFrench") && retJsonObj.getBoolean("whiteLabelFrench")) {
								languages += " French";
							}
							if(retJsonObj.has("whiteLabelPortuguese") && retJsonObj.getBoolean("whiteLabelPortuguese")) {
								languages += " Portuguese";
							}
							if(retJsonObj.has("whiteLabelSpanish") && retJsonObj.getBoolean("whiteLabelSpanish")) {
								languages += " Spanish";
							}
							AppUtils.setWhiteLabelLanguages(StartUpSignUpActivity.this, languages.trim());
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if(inputStream != null){
							inputStream.close();
						}
					}
				}
				Log.i(StartUpSignUpActivity.this.logTag, "DownloadTask url:" + url + ", responseCode:" + responseCode);
				// TRUE comes back even when parsing failed, because parse errors are caught
				// inside.
				return Boolean.TRUE;
			}catch(Exception e){
				e.printStackTrace();
				return Boolean.FALSE;
			}
		}

		@Override
		public void onPostExecute(Boolean success) {
			try {
				Dialog dialog = StartUpSignUpActivity.this.whiteLabelDialog;
				if (dialog != null) {
					dialog.dismiss();
				}

				StartUpSignUpActivity.this.checkForUpdate(false);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
}
