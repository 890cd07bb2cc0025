/*
 * Tests a mobile account against one or more data-center endpoints and applies the result to local
 * storage before returning to the caller. onCreate reads the intent extras, restores saved state
 * and any retained task, then calls executeTestAccount, which shows the progress dialog and starts
 * a TestAccountTask. The task reports back through onTestComplete. In auto-detect mode that method
 * parses one JSON response per URL into grouped AccountItem rows, then either applies a single
 * match directly or shows a picker. Otherwise it handles error codes or saves the returned key.
 * Dialogs are built by id in onCreateDialog, and onSaveInstanceState and onResume carry the open
 * dialog across recreation. finishWithResult returns an Intent whose "action" extra depends on
 * screenState.
 */
package com.renvorio.doforms.android.activities;

import paths.StoragePaths;

import com.renvorio.doforms.android.listeners.TaskCallback;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.config.DataCenterConfig;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.data.SignupProcessModel;
import com.renvorio.doforms.android.popup.ErrorDialog;
import com.renvorio.doforms.android.tasks.TestAccountTask;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.doforms.android.utilities.KeyStoreCrypto;
import com.renvorio.doforms.android.utilities.StringUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.database.FileDbAdapter2;
import org.raltalor.collect.android.preferences.ServerPreferences;
import org.raltalor.collect.android.preferences.ServerSettingsApplier;
import org.raltalor.collect.android.utilities.FileUtils;

public class TestAccountActivity extends DoFormsBaseActivity implements TaskCallback {

	private static final String LOG_TAG = "TestAccountActivity";
	/**
	 * Dialog ids passed to showDialog and onCreateDialog; currentDialog holds one of them, or 0
	 * for none.
	 */
	public static final int PROGRESS_DLG = 1;
	public static final int INFORM_DLG = 2;

	public static final int LIST_DLG = 3, UPDATE_SUCC = 4, UPDATE_FAIL = 5;

	/**
	 * Running task, handed to the next instance through onRetainNonConfigurationInstance; its
	 * callback field is only assigned while holding the task's own lock.
	 */
	public TestAccountTask testTask;
	public ProgressDialog progressDialog;
	public Dialog informDialog;
	public Dialog resultDialog;
	/**
	 * Id of the dialog that was open when state was saved; onResume shows it again and then resets
	 * it to 0.
	 */
	public int currentDialog = 0;
	/**
	 * Passed positionally to the task and blanked in onDestroy; phoneNumber and pin may arrive
	 * null from the intent, which onCreate turns into UPDATE_FAIL.
	 */
	public String phoneNumber = "", pin = "", nickname = "", account = "";
	/**
	 * Caller tag from the "action_from" extra; "SignupProcessActivity" and "b" make a success
	 * finish at once, and the ServerPreferences class name triggers a settings reset and in-place
	 * retries.
	 */
	public String actionFrom = null;
	public SignupProcessModel signupProcessModel;
	public JSONArray primaryUse;
	public String emailAddress = null;
	public String password = null;
	public String firstName = null;
	public String lastName = null;

	public String partnerEmailAddress = null;
	public String partnerPhoneNumber = null;

	public String partnerState = null;

	/**
	 * When mobileUpdate is true, the wipe on a key change is skipped and temp and log cleanup runs
	 * instead; it is forced false whenever AppUtils.isLogout is true.
	 */
	public boolean mobileUpdate = false, demoWelcome = false;
	/**
	 * Raw result strings; in auto-detect mode only terminal error entries are collected here. The
	 * list is saved across recreation under "key result".
	 */
	public ArrayList<String> results = null;

	/**
	 * True makes executeTestAccount query every known URL and onTestComplete parse per-URL JSON;
	 * it is cleared after the first pass, so later calls use one URL.
	 */
	public boolean autoDetectDataCenter = true;

	/**
	 * Flat list in display order: each data center's header row followed by its account rows, as
	 * consumed by AccountListAdapter.
	 */
	public ArrayList<AccountItem> accountItems = null;

	public boolean showAccountList = false;
	/**
	 * Base URL of the chosen data center without the "/clientMobileSetup" suffix; when empty, the
	 * configured data center is used.
	 */
	public String dataCenterUrl = "";

	public static final int ZERO = 0;

	/**
	 * Consumes KEYCODE_SEARCH so it has no effect on the list dialogs; all other keys fall through
	 * to the dialog's default handling.
	 */
	public final DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {

		/**
		 * Swallows the search button
		 */
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_SEARCH) {
				return true;
			}
			return false;
		}
	};

	/**
	 * 0 means retry, 1 means success and 2 means failure or no key; finishWithResult and the
	 * result dialogs branch on it.
	 */
	public int screenState;

	@Override
	public final void onSaveInstanceState(Bundle toSave) {
		// Each showing dialog is removed so the framework does not restore it by itself; if
		// several are showing, the last check wins, so LIST_DLG beats INFORM_DLG, which beats
		// PROGRESS_DLG.
		currentDialog = 0;
		if (progressDialog != null && progressDialog.isShowing()) {
			Log.i(LOG_TAG, "dismiss Progess Dialogs");
			removeDialog(PROGRESS_DLG);
			currentDialog = PROGRESS_DLG;
		}
		if (informDialog != null && informDialog.isShowing()) {
			Log.i(LOG_TAG, "dismiss Inform Dialogs");
			removeDialog(INFORM_DLG);
			currentDialog = INFORM_DLG;
		}
		if (resultDialog != null && resultDialog.isShowing()) {
			Log.i(LOG_TAG, "dismiss Result Dialogs");
			removeDialog(LIST_DLG);
			currentDialog = LIST_DLG;
		}
		super.onSaveInstanceState(toSave);
		toSave.putInt("screenstate", screenState);
		toSave.putInt("currentDlg", currentDialog);
		// A copy is stored so the results.clear() in onDestroy cannot empty the list held by the
		// bundle.
		toSave.putStringArrayList("key result", results == null ? null : new ArrayList<String>(results));
		com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppendedValueFirst(currentDialog, LOG_TAG, new StringBuilder("onSaveInstanceState mCurrentDlg: "));
	}

	/**
	 * Called when the account test task is finished.
	 */
	@Override
	public final void onTestComplete(ArrayList results_array) {
		Log.i(LOG_TAG, "testComplete:actionFrom:" + actionFrom + " testComplete results:" + (results_array == null ? 0 : results_array.size()));
		com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logDebugAppended(new StringBuilder("testComplete:mAutoDetectDataCenter:").append(autoDetectDataCenter).append(" mShowAccountList:"),
		        showAccountList, LOG_TAG);

		// The progress dialog is removed first, because every branch below replaces it with a
		// list, error or result dialog, or finishes.
		if (progressDialog != null && progressDialog.isShowing()) {
			removeDialog(PROGRESS_DLG);
		}

		// Counts selectable accounts only; exactly one lets the picker be skipped.
		int numberOfAccount = 0;
		// Here each entry of results_array is a JSON string {"url": ..., "result": [code, payload,
		// resultJson]} for one queried URL; null entries are skipped.
		if (autoDetectDataCenter) {
			results = new ArrayList<String>();
			numberOfAccount = 0;
			accountItems = new ArrayList<AccountItem>();
			showAccountList = false;
			for (String result_json_data : (ArrayList<String>) results_array) {
				if (result_json_data == null) {
					continue;
				}
				try {
					JSONObject result_json_obj = new JSONObject(result_json_data);
					String url = result_json_obj.getString("url");
					JSONArray result_array = result_json_obj.getJSONArray("result");
					// Keeps the part of the URL before "/clientMobileSetup"; if the suffix is
					// missing, indexOf returns -1, substring throws, and the catch below skips
					// only this response.
					final int index = url.indexOf("/clientMobileSetup");
					String dataCenterUrl = url.substring(ZERO, index);
					String dataCenter = AppUtils.getDataCenterName(TestAccountActivity.this, dataCenterUrl);
					Log.i(LOG_TAG, "testComplete:dataCenter:" + dataCenter + " dataCenterUrl:" + dataCenterUrl);
					Log.i(LOG_TAG, "testComplete:result length:" + (result_array == null ? 0 : result_array.length()));
					if (result_array != null && result_array.length() > ZERO) {
						String res = result_array.getString(ZERO);
						// One header row is built per response but added only when that response
						// contributes accounts.
						AccountItem groupAccountItem = new AccountItem();
						groupAccountItem.setGroupHeader(true);
						groupAccountItem.setDataCenter(dataCenter);
						groupAccountItem.setDataCenterUrl(dataCenterUrl);
						// The "accountlist" payload is an object keyed acc_0..acc_{n-1}, and n
						// comes from the number of names. For example, {"acc_0":"A","acc_1":"B"}
						// adds a header plus two rows and raises numberOfAccount by 2.
						if ("accountlist".equals(res)) {
							if (result_array.length() > 1 && !StringUtils.isNullOrEmpty(result_array.getString(1))) {
								JSONObject jsonObject = new JSONObject(result_array.getString(1));
								JSONArray jsonArray = jsonObject.toJSONArray(jsonObject.names());
								accountItems.add(groupAccountItem);
								for (int i = 0; i < jsonArray.length(); i++) {
									AccountItem accountItem = new AccountItem();
									accountItem.setGroupHeader(false);
									accountItem.setDataCenter(dataCenter);
									accountItem.setDataCenterUrl(dataCenterUrl);
									accountItem.setAccountName(jsonObject.getString("acc_" + i));
									accountItem.setAccountValue(jsonObject.getString("acc_" + i));
									accountItems.add(accountItem);
									numberOfAccount++;
								}
								showAccountList = true;
								AppUtils.clearJsonObject(jsonObject);
							}

						}
						else if ("accountpartner".equals(res) && result_array.length() > 1 && !StringUtils.isNullOrEmpty(result_array.getString(1))) {
							String account = result_array.getString(1);
							AccountItem accountItem = new AccountItem();
							accountItem.setGroupHeader(false);
							accountItem.setDataCenter(dataCenter);
							accountItem.setDataCenterUrl(dataCenterUrl);
							accountItem.setAccountName(account);
							accountItem.setAccountValue(account);
							accountItems.add(groupAccountItem);
							accountItems.add(accountItem);
							showAccountList = true;
						}
						else if (isTerminalErrorCode(res)) {
							for (int i = 0; i < result_array.length(); i++) {
								results.add(result_array.getString(i));
							}
						}
						else {
							String account = "";
							if (result_array.length() > 1 && !StringUtils.isNullOrEmpty(result_array.getString(1))) {
								account = result_array.getString(1);
							}
							AccountItem accountItem = new AccountItem();
							accountItem.setGroupHeader(false);
							accountItem.setDataCenter(dataCenter);
							accountItem.setDataCenterUrl(dataCenterUrl);
							accountItem.setAccountName(account);
							accountItem.setAccountValue(account);
							accountItem.setResultJson(result_array.getString(2));
							accountItems.add(groupAccountItem);
							accountItems.add(accountItem);
							showAccountList = true;
							numberOfAccount++;
						}
					}
					AppUtils.clearJsonObject(result_json_obj);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			// From here on, executeTestAccount targets a single URL taken from the chosen row.
			autoDetectDataCenter = false;
		}
		else {
			// In single-URL mode the task's list is used as is: a code at index 0, followed by
			// payload fields.
			results = results_array;
		}

		if (showAccountList) {
			com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoValueFirst(numberOfAccount, "testComplete numberOfAccount= ", LOG_TAG);
			// With exactly one account, the first non-header row is used: its stored JSON is
			// applied, or the account is tested again on that row's data center.
			if (numberOfAccount == 1) {
				showAccountList = false;
				AccountItem item = null;
				for (AccountItem accountItem : accountItems) {
					if (!accountItem.isGroupHeader()) {
						item = accountItem;
						break;
					}
				}
				dataCenterUrl = item.getDataCenterUrl();
				if (!StringUtils.isNullOrEmpty(item.getResultJson())) {
					applyTestAccountResult(item.getResultJson());
				} else {
					this.executeTestAccount(item.getAccountValue());
				}
			} else {
				// Several accounts, or a partner-only result: LIST_DLG, with showAccountList still
				// true, builds the grouped picker.
				showDialog(LIST_DLG);
			}
		}
		else {
			// No results at all, for example when every data center failed to parse, finishes
			// quietly with the OK result that onCreate set.
			if (results == null || results.isEmpty()) {
				finish();
				return;
			}	
			String code = results.get(0);
			// Reached outside auto-detect; with showAccountList false, LIST_DLG builds the plain
			// sorted list from results.get(1).
			if ("accountlist".equals(results.get(0))) {
				showDialog(LIST_DLG);
				return;
			} else if ("accountpartner".equals(code)) {
				screenState = 1;
				finishWithResult();
				return;
			}
			// Takes the first element that ValueFilter(1) accepts, defaulting to "17"; "17" is a
			// terminal code, so an empty match leads to the error dialog.
			String errCode = (String) results.stream().filter(new ValueFilter(1)).findFirst().orElse("17");
			String dataCenter = "";
			// Index 2 holds a data center name when present; indexes 3 to 5, read below, are the
			// phone number, pin and nickname.
			if (results.size() >= 3) {
				dataCenter = results.get(2);
			}
			Log.i(LOG_TAG, "testComplete " + errCode);
			if (isTerminalErrorCode(errCode)) {
				// Removing LIST_DLG before showing it forces onCreateDialog to rebuild it, so
				// createErrorDialog reads the current results rather than a cached dialog.
				removeDialog(LIST_DLG);
				showDialog(LIST_DLG);
			} else {

				if (errCode == null || errCode.equals("")) {
					screenState = 2;
				}

				else {
					// In this branch errCode carries the new mobile key, which is compared with
					// the stored one.
					String oldKey = AppUtils.getMobileKey(TestAccountActivity.this);
					phoneNumber = results.get(3);
					pin = results.get(4);
					nickname = results.get(5);
					if (AppUtils.isLogout(TestAccountActivity.this)) {
						mobileUpdate = false;
					}

					FileDbAdapter fda = new FileDbAdapter(this);
					fda.open();

					// if different mobilekey
					if (!mobileUpdate && !(errCode.equals(oldKey))) {
						if (AppUtils.isLogout(TestAccountActivity.this)) {
							SharedPreferences logoutUpdatePreferences = getSharedPreferences("Logout", Context.MODE_PRIVATE);
							SharedPreferences.Editor logoutUpdatePreferencesEditor = logoutUpdatePreferences.edit();
							logoutUpdatePreferencesEditor.putBoolean("updateAfterLogout", true);
							logoutUpdatePreferencesEditor.commit();
						}
						FileUtils.deleteDirectory(StoragePaths.formsDir);
						FileUtils.deleteDirectory(StoragePaths.formlistDir);
						fda.cleanFilesByType(TestAccountActivity.this, "form");
						fda.baseAdapter.deleteDb("notices", null, null);
						if (ServerPreferences.class.getName().equals(actionFrom)) {
							ServerSettingsApplier.clearSettings(this);
							ServerSettingsApplier.applyTemporarySettings(this);
						}
						final SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(TestAccountActivity.this);
						final SharedPreferences.Editor editor = defaultPrefs.edit();
						editor.remove("disclamer_dismiss");
						editor.commit();
					}
					// The key and credentials are saved and dispatch rows updated whether or not
					// the key changed.
					fda.savePodMobileKey(phoneNumber, pin, nickname, errCode);
					fda.markDispatchInvisible();
					fda.updateDispatchType(errCode);
					fda.close2();
					// saveDataCenter receives the name from the results first and then the current
					// dataCenterUrl.
					AppUtils.saveDataCenter(TestAccountActivity.this, dataCenter);
					AppUtils.saveDataCenter(TestAccountActivity.this, dataCenterUrl);
					StringUtils.setSignupComplete(TestAccountActivity.this, false);
					screenState = 1;
				}
				// Cleared so that onResume does not reopen a dialog from before the test.
				currentDialog = 0;
				// For a mobile update, error.txt is copied to a file with a 14-digit timestamp in
				// its name. Then, under FileUtils.lock, the temp and logcat folders are deleted,
				// WebSlideShow preferences are cleared if that activity exists, and custom layout
				// items are dropped.
				if (mobileUpdate) {
					SimpleDateFormat sdFormat = new SimpleDateFormat("yyyyMMddHHmmss");
					String date = sdFormat.format(new Date());
					FileUtils.copyFile(new File(StoragePaths.tempDir + "error.txt"),
					        new File("/sdcard/error" + date + ".txt"));
					synchronized (FileUtils.lock) {
						Log.i(LOG_TAG, "SDCARD_LOCK : Cleanup folder " + StoragePaths.tempDir);
						boolean success = FileUtils.deleteDirectory(StoragePaths.tempDir);
						Log.i(LOG_TAG, "SDCARD_LOCK : Cleanup folder " + StoragePaths.logcatDir + FileUtils.deleteDirectory(StoragePaths.logcatDir));
						if (WebSlideShow.instance == null) {
							Log.d("WebSlideShow", "WebSlideShow has not been started!");
						}
						else {
							SharedPreferences preferences = WebSlideShow.instance.getPreferences(ZERO);
							preferences.edit().clear().commit();
						}
						CustomLayoutUtils.clearAllCustomItems(this);
						Log.i(LOG_TAG, "SDCARD_LOCK : Cleanup finish !! " + success);
					}
				}

				// Signup and "b" callers get the result at once; others see UPDATE_SUCC, which
				// calls finishWithResult by itself after 2 seconds.
				if (screenState == 1) {
					if ("SignupProcessActivity".equals(actionFrom) || "b".equals(actionFrom)) {
						finishWithResult();

					}
					else {

						showDialog(UPDATE_SUCC);
					}
				}
				else {
					showDialog(UPDATE_FAIL);
				}
			}
		}
	}

	/**
	 * Codes that end the test with createErrorDialog instead of saving a key. "19" is listed here
	 * but has no branch there, so it shows the unknown-error message.
	 */
	public static boolean isTerminalErrorCode(String errCode) {
		return "2".equals(errCode) || "3".equals(errCode)
		        || "17".equals(errCode) || "14".equals(errCode)
		        || "18".equals(errCode) || "20".equals(errCode)
		        || "19".equals(errCode) || "16".equals(errCode)
		        || "6".equals(errCode) || "26".equals(errCode)
		        || "28".equals(errCode) || "27".equals(errCode)
		        || "22".equals(errCode) || "23".equals(errCode)
		        || "24".equals(errCode) || "25".equals(errCode)
		        || "31".equals(errCode) || "32".equals(errCode)
		        || "29".equals(errCode) || "30".equals(errCode)
		        || "34".equals(errCode) || "15".equals(errCode);
	}

	/**
	 * Parses the response of the test account operation and stores the account information.
	 * 
	 * @param resultJson
	 */
	public final void applyTestAccountResult(String resultJson) {
		android.device.StringHelpers.logDebug("applyTestAccountResult:jsonStr length: ", String.valueOf(resultJson == null ? 0 : resultJson.length()), LOG_TAG);
		try {
			// MobileKey is required: if it is missing, getString throws, the outer catch logs it,
			// and nothing below runs.
			JSONObject jsonObj = new JSONObject(resultJson);
			String newKey = jsonObj.getString("MobileKey");
			String accountFlavors = "";
			if (jsonObj.has("DemoPaidStatus")) {
				Log.i(LOG_TAG, "applyTestAccountResult:setDemoPaidStatus: " + jsonObj.getString("DemoPaidStatus"));
				AppUtils.setDemoPaidStatus(TestAccountActivity.this, jsonObj.getString("DemoPaidStatus"));
			}
			if (jsonObj.has("accountFlavors")) {
				accountFlavors = jsonObj.getString("accountFlavors");
				Log.i(LOG_TAG, "applyTestAccountResult: ACCOUNT_FLAVORS:" + accountFlavors);
				// The "dispatch" flavor turns both buttons on; explicit show_dispatch_btn or
				// show_get_data_btn keys, handled later, can then override that.
				if (jsonObj.getString("accountFlavors").equals("dispatch")) {
					AppUtils.setShowDispatchButton(TestAccountActivity.this, "true");
					AppUtils.setShowGetDataButton(TestAccountActivity.this, "true");
				}
			}
			
			// Missing phone, pin or nickname become "" so values from an earlier account are not
			// saved with the new key.
			if(jsonObj.has("MobileNumber")){
				phoneNumber = jsonObj.getString("MobileNumber");
			}else{
				phoneNumber = "";
			}
			if(jsonObj.has("Pin")){
				pin = jsonObj.getString("Pin");
			}else{
				pin = "";
			}
			
			if(jsonObj.has("Nickname")){
				nickname = jsonObj.getString("Nickname");
			}else{
				nickname = "";
			}
			
			if(jsonObj.has("show_dispatch_btn")){
				Log.i(LOG_TAG, "applyTestAccountResult:setShowingDispatchButton: " + jsonObj.getString("show_dispatch_btn"));
				AppUtils.setShowDispatchButton(TestAccountActivity.this,jsonObj.getString("show_dispatch_btn"));
			}
			if(jsonObj.has("show_get_data_btn")){
				Log.i(LOG_TAG, "applyTestAccountResult:setShowingGetDataButton: " + jsonObj.getString("show_get_data_btn"));
				AppUtils.setShowGetDataButton(TestAccountActivity.this, jsonObj.getString("show_get_data_btn"));
			}
			
			SharedPreferences logoutUpdatePreferences;
			FileDbAdapter fda;
			String oldKey = AppUtils.getMobileKey(TestAccountActivity.this);
			// Custom layout items from another account are dropped before settingsJson is replaced
			// by the new response.
			if (!newKey.equals(oldKey)) {
				CustomLayoutUtils.clearAllCustomItems(TestAccountActivity.this);
			}
			Log.i(LOG_TAG, "applyTestAccountResult:mobileKeyChanged:" + !newKey.equals(oldKey));
			CustomLayoutUtils.INSTANCE.settingsJson = jsonObj;
			
			// Captured before the logout check below can force mobileUpdate to false, so
			// UiThreadTask gets the caller's original value.
			boolean isMobileUpdate = mobileUpdate;
			if (jsonObj.has("Account")) {
				AppUtils.setMdtAccount(TestAccountActivity.this, jsonObj.getString("Account"));
			}
			
			if(jsonObj.has("mb_mmb_email")){
				String emailString = jsonObj.getString("mb_mmb_email");
				SharedPreferences sp = getSharedPreferences("mb_mmb_email", Activity.MODE_PRIVATE);
				SharedPreferences.Editor et = sp.edit();
				et.putString("mb_mmb_email", emailString);
				et.commit();
			}
			
			// Mobile retieve is enabled or disable
			if(jsonObj.has("mobileRetrieveIsReadOnly")){
				AppUtils.setMobileRetrieveIsReadOnly(TestAccountActivity.this, jsonObj.getString("mobileRetrieveIsReadOnly"));
			}
			// Don't delete user's session data if should not restart
			if (AppUtils.isLogout(TestAccountActivity.this))
				AppUtils.clearSession(TestAccountActivity.this);

			// An empty key is treated as failure: screenState 2, then UPDATE_FAIL.
			if (!(newKey.equals(""))) {
				if (AppUtils.isLogout(TestAccountActivity.this)) {
					mobileUpdate = false;
				}

				fda = new FileDbAdapter(TestAccountActivity.this);
				fda.open();

				if (!mobileUpdate && !(newKey.equals(oldKey))) {
					// delete pending forms of the initial account since
					// account is changed
					if (AppUtils.isLogout(TestAccountActivity.this)) {
						logoutUpdatePreferences = TestAccountActivity.this.getSharedPreferences("Logout", Context.MODE_PRIVATE);
						final SharedPreferences.Editor logoutUpdatePreferencesEditor = logoutUpdatePreferences.edit();
						logoutUpdatePreferencesEditor.putBoolean("updateAfterLogout", true);
						logoutUpdatePreferencesEditor.commit();
					}
					FileUtils.deleteDirectory(StoragePaths.formsDir);
					FileUtils.deleteDirectory(StoragePaths.formlistDir);
					fda.cleanFilesByType(TestAccountActivity.this, "form");
					fda.baseAdapter.deleteDb("notices", null, null);
					if (ServerPreferences.class.getName().equals(actionFrom)) {
						ServerSettingsApplier.clearSettings(this);
						ServerSettingsApplier.applyTemporarySettings(this);
					}
					final SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(TestAccountActivity.this);
					final SharedPreferences.Editor editor = defaultPrefs.edit();
					editor.remove("disclamer_dismiss");
					editor.commit();
				}
				fda.savePodMobileKey(phoneNumber, pin, nickname, newKey);
				fda.markDispatchInvisible();
				fda.updateDispatchType(newKey);
				fda.close2();
				// accountFlavors is passed to saveDataCenter first, then dataCenterUrl.
				AppUtils.saveDataCenter(TestAccountActivity.this, accountFlavors);
				AppUtils.saveDataCenter(TestAccountActivity.this, dataCenterUrl);
				// This path marks signup complete, whereas the key-saving path in onTestComplete
				// marks it false.
				StringUtils.setSignupComplete(TestAccountActivity.this, true);
				screenState = 1;
			}
			else {
				screenState = 2;
			}
			if (mobileUpdate) {
				SimpleDateFormat sdFormat = new SimpleDateFormat("yyyyMMddHHmmss");
				String date = sdFormat.format(new java.util.Date());
				FileUtils.copyFile(new File(StoragePaths.tempDir + "error.txt"), new File("/sdcard/error" + date + ".txt"));
				synchronized (FileUtils.lock) {
					Log.i(LOG_TAG, "SDCARD_LOCK : Cleanup folder " + StoragePaths.tempDir);
					boolean success = FileUtils.deleteDirectory(StoragePaths.tempDir);
					Log.i(LOG_TAG, "SDCARD_LOCK : Cleanup folder " + StoragePaths.logcatDir + FileUtils.deleteDirectory(StoragePaths.logcatDir));
					if (WebSlideShow.instance == null) {
						Log.d("WebSlideShow", "WebSlideShow has not been started!");
					}
					else {
						SharedPreferences preferences = WebSlideShow.instance.getPreferences(ZERO);
						preferences.edit().clear().commit();
					}
					CustomLayoutUtils.clearAllCustomItems(this);
					Log.i(LOG_TAG, "SDCARD_LOCK : Cleanup finish !! " + success);
				}
			}

			if (screenState == 1) {
				if ("SignupProcessActivity".equals(actionFrom) || "b".equals(actionFrom)) {
					this.finishWithResult();

				}
				else {
					// Non-signup callers see the progress dialog again while UiThreadTask
					// processes jsonObj on a separate thread.
					showDialog(PROGRESS_DLG);
					// update resources
					Log.i(LOG_TAG, "applyTestAccountResult updateBrandingOptions START");
					new Thread(new UiThreadTask(TestAccountActivity.this, TestAccountActivity.this, jsonObj, isMobileUpdate)).start();
				}
			}
			else {
				this.showDialog(UPDATE_FAIL);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * When errors happen, this method will show the corresponding error dialog.
	 * 
	 * @return an error dialog
	 */
	public final ErrorDialog createErrorDialog() {
		// Takes the first element that ValueFilter(0) accepts, defaulting to "17"; every branch
		// below only chooses a message id and button set.
		String errCode = (String) results.stream().filter(new ValueFilter(0)).findFirst().orElse("17");
		android.device.StringHelpers.logDebug("createErrorDialog errCode:", errCode, LOG_TAG);
		int msg_id = 0, buttonName = R.string.retry;
		boolean forgotPWD = false;
		if ("2".equals(errCode) || "3".equals(errCode)) {
			msg_id = R.string.could_not_connect;
		}
		else if ("17".equals(errCode) || "18".equals(errCode)) {
			// "17" and "18" pick their text by the white_label flag and, for white label, by
			// whether a pin is required.
			if (getResources().getBoolean(R.bool.white_label)) {
				if (AppUtils.isWhiteLabelPinRequired(this)) {
					msg_id = R.string.signup_err_mismatch_account_number_pin;
				} else {
					msg_id = R.string.signup_err_mismatch_account_number;
				}
			} else {
				msg_id = R.string.signup_err_mismatch_num_pin;
			}
		}
		else if ("6".equals(errCode)) {
			msg_id = R.string.account_changed;
		}
		else if ("26".equals(errCode)) {
			msg_id = R.string.account_devideid_diff;
		}
		else if ("28".equals(errCode)) {
			msg_id = R.string.require_8_digit_pin;
		}
		else if ("27".equals(errCode)) {
			msg_id = R.string.mobile_user_disable;
		}
		else if ("22".equals(errCode)) {
			msg_id = R.string.bayada_account_not_match;
		}
		else if ("23".equals(errCode)) {
			msg_id = R.string.bayada_account_no_phone_imei;
		}
		else if ("24".equals(errCode)) {
			msg_id = R.string.bayada_device_status_inventory;
		}
		else if ("25".equals(errCode)) {
			msg_id = R.string.bayada_device_status_stolen;
		}
		else if ("31".equals(errCode)) {
			msg_id = R.string.bayada_device_status_unassigned_client;
		}
		else if ("32".equals(errCode)) {
			msg_id = R.string.bayada_device_status_caregiver_notfound;
		}
		else if ("15".equals(errCode) || "14".equals(errCode)) {
			msg_id = R.string.signup_err_mismatch_email_pwd;
			forgotPWD = true;
		}
		else if ("20".equals(errCode)) {
			// "20" and "16" get an OK button whose handler returns an extra named by the code,
			// instead of retrying.
			msg_id = R.string.signup_err_no_unit;
			buttonName = R.string.ok;
		}
		else if ("16".equals(errCode)) {
			msg_id = R.string.signup_err_partner;
			buttonName = R.string.ok;
		}
		else if ("29".equals(errCode)) {
			msg_id = R.string.device_used_in_multi_demo_account;
		}
		else if ("30".equals(errCode)) {
			msg_id = R.string.license_used_on_another_device;
		}
		else if("34".equals(errCode)) {
			msg_id = R.string.signup_err_mismatch_num_pin;
		}

		// Any code without a branch, including "19", falls back to the generic server message.
		if (msg_id == 0) {
			android.device.StringHelpers.logInfo("Showing default error because there is no accepted error code: ", errCode, LOG_TAG);
			msg_id = R.string.signup_err_unknown_from_server;
		}

		// Copied to a final local so the anonymous listener can read it.
		final int errId = msg_id;

		DialogInterface.OnClickListener errorDialogListener = new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				Intent result_intent = new Intent();
				switch (which) {
					// Each case label ORs a deprecated button constant with its current
					// equivalent; each pair has the same value, so the label equals the newer
					// constant.
					case DialogInterface.BUTTON1 |
					DialogInterface.BUTTON_POSITIVE:
						if (errId == R.string.signup_err_partner) {
							result_intent.putExtra("16", true);
							result_intent.putExtra("action", "next_back");
							setResult(RESULT_OK, result_intent);
							TestAccountActivity.this.finish();
						}
						else if (errId == R.string.signup_err_no_unit) {
							result_intent.putExtra("20", true);
							result_intent.putExtra("action", "next_back");
							setResult(RESULT_OK, result_intent);
							TestAccountActivity.this.finish();
						}
						else if (errId == R.string.signup_err_timeout) {
							TestAccountActivity.this.executeTestAccount(account);
						}
						else {
							// Any other message sends action "retry" through finishWithResult's
							// case 0.
							screenState = 0;
							finishWithResult();
						}
						break;
					case DialogInterface.BUTTON2 |
					DialogInterface.BUTTON_NEGATIVE:
						TestAccountActivity.this.setResult(RESULT_CANCELED);
						TestAccountActivity.this.finish();
						break;
					case DialogInterface.BUTTON3 |
					DialogInterface.BUTTON_NEUTRAL:
						result_intent.putExtra("action", "next_back");
						result_intent.putExtra("14", true);
						setResult(RESULT_OK, result_intent);
						finish();
				}
			}
		};

		String msg = getString(msg_id);
		msg = AppUtils.toDisplayText(msg).toString();
		ErrorDialog result_dialog = new ErrorDialog(this);
		result_dialog.setMessage(msg);

		result_dialog.setPositiveButton(buttonName, errorDialogListener);
		result_dialog.setCancelable(false);

		if (this.getPackageName().equals("com.example.homecare.android")) {
			result_dialog.setMessage(msg);
		}

		if (forgotPWD) {
			// The button label is the forgot-password string with any "?" removed.
			String forgotDlgTitle = getString(R.string.signup_forgot_passord).replace("?", "").trim();
			result_dialog.setNeutralButton(forgotDlgTitle, errorDialogListener);
		}

		// No cancel button for the mismatch, partner and no-unit messages, so the user must use
		// the positive or neutral button.
		if (msg_id != R.string.signup_err_mismatch_num_pin && msg_id != R.string.signup_err_mismatch_account_number && msg_id != R.string.signup_err_mismatch_account_number_pin && msg_id != R.string.signup_err_partner && msg_id != R.string.signup_err_no_unit) {
			result_dialog.setNegativeButton(R.string.cancel, errorDialogListener);
		}
		return result_dialog;
	}

	public final void finishWithResult() {
		Intent i = new Intent();
		// The caller's "signup" flag is always echoed back, defaulting to false.
		i.putExtra("signup", this.getIntent().getBooleanExtra("signup", false));
		FileDbAdapter fda = null;

		switch (screenState) {
			case 1:
				// The adapter variant depends on the KeyStoreCrypto flags: 0 when both are set,
				// otherwise 1.
				if (KeyStoreCrypto.keyFileFlag && KeyStoreCrypto.migrationEnabled) {
					fda = new FileDbAdapter2(0);
				}
				else {
					fda = new FileDbAdapter2(1);
				}
				fda.context = this;
				FileDbAdapter.checkAndCreateDb();
				fda.open();
				try {
					// If the shared static database is still null after open, an in-memory SQLite
					// database is used so that deleteDb below has a handle.
					if (FileDbAdapter.database == null) {
						FileDbAdapter.database = SQLiteDatabase.openOrCreateDatabase(":memory:", null);
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				// Pending forms are dropped on success before the caller resumes.
				String where = "type='form_pending'";
				fda.deleteDb("files", where, null);
				fda.close2();
				i.putExtra("action", "next_back");
				// For partner results, the partnerStateList string is taken from the JSON at index
				// 1, defaulting to "[]" if it is missing or fails to parse.
				if (results.size() > 0) {
					if ("accountpartner".equals(results.get(0))) {
						String partnerStateJson = "[]";
						if (results.size() > 1) {
							try {
								String jsonObjectString = results.get(1);
								JSONObject jsonObject = new JSONObject(jsonObjectString);
								partnerStateJson = jsonObject.getString("partnerStateList");
							}
							catch (JSONException e) {
								e.printStackTrace();
							}
						}
						i.putExtra("accountpartner", partnerStateJson);
						if (ServerPreferences.class.getName().equals(actionFrom)) {
							i.putExtra("phonenumber", phoneNumber);
							i.putExtra("pin", pin);
						}
						AppUtils.saveDataCenter(TestAccountActivity.this, dataCenterUrl);
						StringUtils.setSignupComplete(this, false);
					}
				}

				if (mobileUpdate) {
					WebSlideShow.isAppUpdated(this);
				}

				break;
			case 2:
				// ServerPreferences callers retry in place without finishing; all other callers
				// get action "retry".
				if (ServerPreferences.class.getName().equals(actionFrom)) {
					executeTestAccount(account);
					return;
				}
				else {
					i.putExtra("action", "retry");

				}
				break;
			case 0:
				i.putExtra("action", "retry");
				break;
		}
		// Every path that reaches here reports RESULT_OK; only the in-place retry returns early.
		setResult(RESULT_OK, i);
		finish();

	}

	/**
	 * Starts the task that tests the account on the data center(s).
	 * 
	 * @param account
	 */
	public final void executeTestAccount(String account) {
		// The progress dialog is shown before the task starts, so the cancel path and
		// onTestComplete always have a dialog to remove.
		showDialog(PROGRESS_DLG);

		// start the test account task in another thread
		TestAccountTask verifyTask = new TestAccountTask();
		verifyTask.batchMode = false;
		testTask = verifyTask;
		// set this activity to receive notification of progress changes
		// directly
		synchronized (testTask) {
			// Assigned under the task's lock, which the progress cancel handler also holds when
			// clearing it.
			testTask.callback = TestAccountActivity.this;
		}
		if (autoDetectDataCenter) {
			// The configured data center comes first, then each SERVER_URLS entry not already
			// listed; a configured URL equal to one of them appears only once.
			ArrayList<String> allDataCenterUrls = new ArrayList<>();
			// The configured data center (data_center_url) is asked first.
			allDataCenterUrls.add(AppUtils.getDataCenterUrl(TestAccountActivity.this) + "/clientMobileSetup");
			for (String dataCenterUrl : Arrays.asList(DataCenterConfig.SERVER_URLS)) {
				if (!allDataCenterUrls.contains(dataCenterUrl + "/clientMobileSetup")) {
					allDataCenterUrls.add(dataCenterUrl + "/clientMobileSetup");
				}
			}
			verifyTask.urls = allDataCenterUrls;
		}
		else {
			// Single-URL mode uses the data center chosen from the picker, or the configured one
			// when none was chosen.
			if (StringUtils.isNullOrEmpty(dataCenterUrl)) {
				verifyTask.url = AppUtils.getDataCenterUrl(TestAccountActivity.this) + "/clientMobileSetup";
			} else {
				verifyTask.url = dataCenterUrl + "/clientMobileSetup";
			}
		}

		String deviceID = AppUtils.getDeviceID(TestAccountActivity.this);

		// Stored so the timeout retry and the ServerPreferences retry resend the same account.
		this.account = account;
		// Sync is marked off before the request starts.
		AppUtils.setAccountSyncing(this, false);
		// Arguments are positional, so this order has to match what TestAccountTask reads.
		verifyTask.execute(phoneNumber, pin, nickname, android.os.Build.VERSION.RELEASE, deviceID, account, primaryUse, emailAddress, password, firstName,
		        lastName, partnerEmailAddress, partnerPhoneNumber, partnerState, signupProcessModel);
	}

	@Override
	@SuppressWarnings("unchecked")
	public final void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		Intent i = this.getIntent();
		if (i != null) {
			phoneNumber = i.getStringExtra("phonenumber");
			pin = i.getStringExtra("pin");
			nickname = i.getStringExtra("nickname");
			if (nickname == null) {
				nickname = "";
			}
			String js = i.getStringExtra("primaryuse");
			if (js != null) {
				try {
					primaryUse = new JSONArray(js);
				}
				catch (Exception e) {
				}
			}
			// With no intent, these defaults stay in place: mobileUpdate false and auto-detect on.
			mobileUpdate = i.getBooleanExtra("mobileupdate", false);
			account = i.getStringExtra("account");
			demoWelcome = i.getBooleanExtra("DemoWelcomeActivity", false);
			actionFrom = i.getStringExtra("action_from");
			emailAddress = i.getStringExtra("emailaddress");
			password = i.getStringExtra("password");
			signupProcessModel = (SignupProcessModel) i.getSerializableExtra(SignupProcessModel.CLASSNAME);
			firstName = i.getStringExtra("firstname");
			lastName = i.getStringExtra("lastname");
			partnerEmailAddress = i.getStringExtra("partner_email_address");
			partnerPhoneNumber = i.getStringExtra("partner_phonenumber");
			partnerState = i.getStringExtra("partner_state");
			autoDetectDataCenter = i.getBooleanExtra("dataCenterSelection", true);
			dataCenterUrl = i.getStringExtra("dataCenterUrl");
		}
		// On recreation the screen state, pending dialog id and results come back from the bundle
		// written by onSaveInstanceState.
		if (icicle != null) {
			screenState = icicle.getInt("screenstate");
			currentDialog = icicle.getInt("currentDlg");
			results = icicle.getStringArrayList("key result");
			com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppendedValueFirst(currentDialog, LOG_TAG, new StringBuilder("onCreate mCurrentDlg: "));

		}

		Object data = this.getLastNonConfigurationInstance();
		if (data != null) {
			// A task kept through a configuration change reports to this new instance instead of
			// the old one.
			testTask = (TestAccountTask) data;
			// set the new TestAccountActivity on the Task
			synchronized (testTask) {
				testTask.callback = this;
			}
		}

		// Account overrides run in order and the later one wins: the "b" caller uses the stored
		// account, then a package-specific resource, then the white-label account during signup.
		if (account == null) {
			account = "";
		}
		if ("b".equals(actionFrom)) {
			account = AppUtils.getMdtAccount(this);
		}
		if (this.getPackageName().equals("com.example.trucking.android")) {
			account = getResources().getString(R.string.hubtruck_account);
		}
		if ("SignupProcessActivity".equals(actionFrom)) {
			if (getResources().getBoolean(R.bool.white_label)) {
				SharedPreferences sharedPreferences = getSharedPreferences("WHITE_LABEL_PREFS_NAME", Context.MODE_PRIVATE);
				account = sharedPreferences.getString("WHITE_LABEL_ACCOUNT_NAME", "");
				android.device.StringHelpers.logDebug("getWhiteLabelAccountName:", account, "CommonUtils");
			}
		}

		// Load cache object if was stored in a configuration change(screen
		// orientation)
		testTask = (TestAccountTask) this.getLastNonConfigurationInstance();
		// incase of configuration change screen, dismiss the dialog to refresh
		// again

		if (testTask != null) {
			if (testTask.getStatus() == AsyncTask.Status.FINISHED)
				try {
					dismissDialog(PROGRESS_DLG);
				}
				catch (IllegalArgumentException e) {
					e.getStackTrace();
				}
		}
		if (!AppUtils.isNetworkAvailable(TestAccountActivity.this)) {

			// No network shows INFORM_DLG and starts no test.
			showDialog(INFORM_DLG);
		}
		else {

			// A missing phone number or pin, or demo mode without primaryUse, fails at once
			// without a request.
			if (phoneNumber == null || pin == null || (demoWelcome && primaryUse == null)) {
				this.showDialog(UPDATE_FAIL);
			}
			else
				executeTestAccount(account);
		}
		// Default result, so finishing through a path that never calls setResult still reports OK
		// to the caller.
		this.setResult(Activity.RESULT_OK, new Intent());
	}

	@Override
	public final Dialog onCreateDialog(int id) {
		com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoValueFirst(id, "onCreateDialog id:", LOG_TAG);
		Dialog dialog;
		switch (id) {
			case UPDATE_SUCC:
			case UPDATE_FAIL:{
				// UPDATE_SUCC and UPDATE_FAIL share a centered TextView that getDialogWithResult
				// fills in.
				TextView view = new TextView(this);
				view.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
				final int padding = 15;
				int topbottom = 50;
				view.setPadding(padding, topbottom, padding, topbottom);
				return getDialogWithResult(id, view);
			}
			case PROGRESS_DLG:{
				progressDialog = new ProgressDialog(this);

			DialogInterface.OnClickListener dialogButtonListener = new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					removeDialog(PROGRESS_DLG);
					testTask.cancel(true);
					synchronized (testTask) {
						testTask.callback = null;
					}
					TestAccountActivity.this.finish();
				}
			};
			View titleView = View.inflate(this, R.layout.form_update_title, null);
			progressDialog.setCustomTitle(titleView);
			String accountLocal = this.getString(R.string.testaccount_connect_acc);
			// The title text changes when the screen was opened from the demo welcome flow.
			if (demoWelcome) {
				accountLocal = this.getString(R.string.testaccount_connect_demo);
			}
			TextView txtView = (TextView) titleView.findViewById(R.id.text);
			txtView.setText(accountLocal);
			progressDialog.setMessage(getString(R.string.please_wait));
			progressDialog.setIndeterminate(true);
			// Not cancelable, so the user cannot back out while the task runs.
			progressDialog.setCancelable(false);
			dialog = progressDialog;
			break;
		}
			case LIST_DLG:
			// Any progress dialog still showing is dismissed before the list or error dialog
			// replaces it.
			Dialog dlg = progressDialog;
			if (dlg != null && dlg.isShowing()) {
				dismissDialog(PROGRESS_DLG);
			}

			// Grouped picker over accountItems. The flag is reset so a later rebuild takes the
			// plain-list or error path; row clicks are handled by listeners set in
			// AccountListAdapter, not by this builder listener.
			if (showAccountList) {
				showAccountList = false;
				AccountListAdapter accountListAdapter = new AccountListAdapter(this, accountItems);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setAdapter(accountListAdapter, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});

				dialog = builder.create();
				resultDialog = dialog;
				dialog.setTitle(getString(R.string.account_list));
				dialog.setCancelable(false);
				((AlertDialog) dialog).setButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						TestAccountActivity.this.removeDialog(LIST_DLG);
						TestAccountActivity.this.finish();
					}
				});
				dialog.setOnKeyListener(keyListener);
				// On API level P and above, the title is set once more after 1000 ms.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							resultDialog.setTitle(getString(R.string.account_list));
						}
					}, 1000);
				}
			}
			else {
				// Anything other than a non-empty account list becomes the error dialog.
				if (results == null || !results.get(0).equals("accountlist") || results.get(1).equals("")) {
					dialog = createErrorDialog();
					resultDialog = dialog;
					break;
				}

				JSONObject jsonObj = null;

				// Account names are read in key order acc_0..acc_{n-1} and then sorted. If parsing
				// fails, jsonObj stays null and no list is built.
				String accountList[] = null;
				try {
					JSONObject parsedObj = new JSONObject(results.get(1));
					JSONArray temp = parsedObj.toJSONArray(parsedObj.names());
					accountList = new String[temp.length()];
					for (int i = 0; i < temp.length(); ++i) {
						accountList[i] = (String) parsedObj.get("acc_" + i);
					}
					Arrays.sort(accountList);
					jsonObj = parsedObj;
				}
				catch (Exception e) {
				}

				if (jsonObj != null) {
					ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, accountList) {

						@Override
						public View getView(int position, View convertView, ViewGroup parent) {
							final View view = super.getView(position, convertView, parent);
							if (view instanceof TextView) {
								((TextView) view).setTextColor(Color.BLACK);
							}
							return view;
						}
					};



					DialogInterface.OnClickListener listListener = new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							try {
								// The list is parsed and sorted again so that index which refers
								// to the same order the adapter shows.
								JSONObject jsonObj = new JSONObject(results.get(1));
								JSONArray temp = jsonObj.toJSONArray(jsonObj.names());
								String accountList[] = new String[temp.length()];
								for (int i = 0; i < temp.length(); ++i) {
									accountList[i] = (String) jsonObj.get("acc_" + i);
								}
								Arrays.sort(accountList);
								Log.i(LOG_TAG, "mdtaccount = " + accountList[which]);
								executeTestAccount(accountList[which]);
							}
							catch (Exception e) {
								e.printStackTrace();
							}
						}
					};

					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setAdapter(listAdapter, listListener);

					dialog = builder.create();
					resultDialog = dialog;
					dialog.setTitle(getString(R.string.account_list));
					dialog.setCancelable(false);
					((AlertDialog) dialog).setButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							TestAccountActivity.this.removeDialog(LIST_DLG);
							TestAccountActivity.this.finish();
						}
					});
					dialog.setOnKeyListener(keyListener);
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
						new Handler().postDelayed(new Runnable() {

							@Override
							public void run() {
								resultDialog.setTitle(getString(R.string.account_list));
							}
						}, 1000);
					}
				}
			}
			// Whichever branch ran, the returned dialog is the one held in resultDialog.
			dialog = resultDialog;
			break;
		case INFORM_DLG:
			// During signup, code "3" is pushed to the front of results so createErrorDialog shows
			// the could-not-connect message.
			if ("SignupProcessActivity".equals(actionFrom)) {
				if (results == null) {
					results = new ArrayList<String>();
				}
				results.add(0, "3");
				dialog = createErrorDialog();
				informDialog = dialog;
			}
			else {
				View view = View.inflate(this, R.layout.no_internet_dialog, null);
				ImageView imageView = (ImageView) view.findViewById(R.id.image);
				imageView.setImageResource(android.R.drawable.ic_dialog_info);
				TextView text = (TextView) view.findViewById(R.id.text);

				String message = this.getString(R.string.test_account_no_internet_msg);
				text.setText(message);

				// Retry returns action "retry", close keeps the default result, and both finish
				// the activity.
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								break;
							case DialogInterface.BUTTON_POSITIVE:
								Intent i = new Intent().putExtra("action", "retry");
								setResult(RESULT_OK, i);
								break;
						}
						TestAccountActivity.this.finish();
					}
				};

				dialog = new AlertDialog.Builder(this).setCancelable(false).setCustomTitle(view).setNegativeButton(R.string.close, listener)
				        .setPositiveButton(R.string.retry, listener).create();
				informDialog = dialog;
			}

			break;
		default:
			return null;
	}
	return dialog;

	}

	/**
	 * Builds the two result dialogs. Retry or confirm goes through finishWithResult, so the
	 * returned action follows screenState; close returns RESULT_CANCELED.
	 */
	Dialog getDialogWithResult(int id, TextView view) {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				switch (which) {

					case DialogInterface.BUTTON_POSITIVE:
						finishWithResult();
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						TestAccountActivity.this.setResult(RESULT_CANCELED);
						TestAccountActivity.this.finish();
						break;
				}
			}
		};

		if (UPDATE_FAIL == id) {
			Dialog dialog = null;
			// Signup callers get an ErrorDialog; other callers get a plain dialog with the shared
			// TextView. Both have retry and close or cancel buttons.
			if ("SignupProcessActivity".equals(actionFrom)) {
				ErrorDialog errorDialog = new ErrorDialog(this);

				errorDialog.setNegativeButton(R.string.cancel, listener);
				errorDialog.setPositiveButton(R.string.retry, listener);

				String msg = TestAccountActivity.this.getString(R.string.testaccount_connect_fail);
				errorDialog.setMessage(msg);
				errorDialog.setCancelable(false);
				dialog = errorDialog;

			}
			else {
				view.setText(R.string.testaccount_connect_fail);
				dialog = new AlertDialog.Builder(this).setCancelable(false).setView(view).setNegativeButton(R.string.close, listener)
				        .setPositiveButton(R.string.retry, listener).create();
			}
			return dialog;
		}

		else if (UPDATE_SUCC == id) {

			// The success dialog has no buttons; finishWithResult runs by itself 2000 ms after the
			// dialog is built.
			Handler handler = new Handler();
			final Runnable r = new Runnable() {

				@Override
				public void run() {
					Log.i(LOG_TAG, "showDisclaimerMessageDialog();");
					finishWithResult();

				}
			};
			handler.postDelayed(r, 2000);

			view.setText(R.string.testaccount_connect_success);
			return new AlertDialog.Builder(this).setCancelable(false).setView(view).create();

		}
		return null;
	}

	@Override
	public final void onDestroy() {

		// Credentials and lists are cleared when the activity goes away; onSaveInstanceState
		// stored a copy of results for this reason.
		pin = "";
		phoneNumber = "";
		nickname = "";

		if (accountItems != null) {
			accountItems.clear();
		}

		if (results != null) {
			results.clear();
		}
		super.onDestroy();
	}

	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back returns action "action_back" with the phone number, then the default handling
			// runs as well.
			final Intent result_intent = com.obvovan.ptouch.sdk.printdemo.SharedHelpers.intentWithExtra("action", "action_back");
			result_intent.putExtra("phonenumber", phoneNumber);
			setResult(RESULT_OK, result_intent);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public final void progressUpdate(int progress, int max) {

	}

	@Override
	public final void onResume() {

		com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppendedValueFirst(currentDialog, LOG_TAG, new StringBuilder("onResume mCurrentDlg: "));
		// A dialog saved in onSaveInstanceState is reopened once, unless resultDialog is already
		// showing.
		if (currentDialog != 0) {
			if (resultDialog == null || !resultDialog.isShowing()) {
				this.showDialog(currentDialog);
			}

			currentDialog = 0;
		}
		super.onResume();
	}

	@Override
	public final Object onRetainNonConfigurationInstance() {
		// Keeps the running task alive across a configuration change; onCreate picks it up again.
		return testTask;
	}

	/**
	 * Renders accountItems as non-clickable data-center headers and clickable account rows; a new
	 * view is inflated on every call.
	 */
	public class AccountListAdapter extends ArrayAdapter {

		private LayoutInflater mLayoutInflater;
		private Context mContext;

		public AccountListAdapter(Context context, ArrayList<AccountItem> accountItems) {
			super(context, android.R.layout.simple_list_item_1, accountItems);
			mContext = context;
			mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;

			final AccountItem accountItem = (AccountItem) getItem(position);

			if (accountItem.isGroupHeader()) {
				view = mLayoutInflater.inflate(R.layout.simple_list_header_item, null);
				final TextView groupText = (TextView) view.findViewById(R.id.group_title);
				groupText.setText(accountItem.getDataCenter());
				view.setClickable(false);
			}
			else {
				view = mLayoutInflater.inflate(android.R.layout.simple_list_item_1, null);
				TextView textView = (TextView) view.findViewById(android.R.id.text1);
				textView.setTextColor(Color.BLACK);
				textView.setText(accountItem.getAccountName());

				// Picking an account closes the picker, records its data center, and either
				// applies its stored JSON or re-tests that account on that data center; later
				// calls then use a single URL.
				view.setOnClickListener(view1 -> {
					com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppended(new StringBuilder("OnAccountItemClick: "),
					        accountItem.toString(), LOG_TAG);
					removeDialog(LIST_DLG);
					dataCenterUrl = accountItem.getDataCenterUrl();
					if (!StringUtils.isNullOrEmpty(accountItem.getResultJson())) {
						applyTestAccountResult(accountItem.getResultJson());
					}
					else {
						executeTestAccount(accountItem.getAccountValue());
					}
					autoDetectDataCenter = false;
				});
			}
			return view;
		}
	}

	/**
	 * One row of the picker. Header rows carry only the data center name and URL, and resultJson
	 * is set only for rows whose response was already a success.
	 */
	public class AccountItem {

		private String dataCenter;
		private String dataCenterUrl;
		private String accountName;
		private String accountValue;
		private boolean isGroupHeader;
		private String resultJson;

		private AccountItem() {
		}

		public String getAccountName() {
			return accountName;
		}

		public String getAccountValue() {
			return accountValue;
		}

		public String getDataCenter() {
			return dataCenter;
		}

		public String getDataCenterUrl() {
			return dataCenterUrl;
		}

		public String getResultJson() {
			return resultJson;
		}

		public boolean isGroupHeader() {
			return isGroupHeader;
		}

		public void setAccountName(String accountName) {
			this.accountName = accountName;
		}

		public void setAccountValue(String accountValue) {
			this.accountValue = accountValue;
		}

		public void setDataCenter(String dataCenter) {
			this.dataCenter = dataCenter;
		}

		public void setDataCenterUrl(String dataCenterUrl) {
			this.dataCenterUrl = dataCenterUrl;
		}

		public void setGroupHeader(boolean isGroupHeader) {
			this.isGroupHeader = isGroupHeader;
		}

		public void setResultJson(String resultJson) {
			this.resultJson = resultJson;
		}

		@Override
		public String toString() {
			// resultJson is left out of the string.
			return "AccountItem{" +
			       "dataCenter='" + dataCenter + '\'' +
			       ", dataCenterUrl='" + dataCenterUrl + '\'' +
			       ", accountName='" + accountName + '\'' +
			       ", accountValue='" + accountValue + '\'' +
			       ", isGroupHeader=" + isGroupHeader +
			       '}';
		}
	}

}
