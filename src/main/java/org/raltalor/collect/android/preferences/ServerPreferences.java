/*
 * Shows and edits the app's settings screen. onCreate builds the preference tree from XML, prunes
 * rows by screen size, account flavour, feature flags and admin locks, fills summaries, and wires
 * click listeners that start editor activities under fixed request codes. onActivityResult
 * receives those codes and writes the returned phone number, PIN, nickname or tracking text into
 * the fields and summaries. The three credential fields are shared by the listeners, saved in
 * onSaveInstanceState and restored in onCreate. While resumed, the activity listens for
 * stored-preference changes, refreshing list summaries and sending broadcasts or starting and
 * stopping services. The static helpers move media folders between hidden and visible names and
 * rewrite stored paths in preferences and the file database, and the hide-images checkbox runs
 * them through UpdateTask off the UI thread.
 */
package org.raltalor.collect.android.preferences;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.SpannableString;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvovan.ptouch.sdk.printdemo.Activity_Settings;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.GPSMonitor;
import com.renvorio.doforms.android.activities.GeotabAuthActivity;
import com.renvorio.doforms.android.activities.DoFormsBaseActivity;
import com.renvorio.doforms.android.activities.NavBarStyleMainActivity;
import com.renvorio.doforms.android.activities.NicknameEditActivity;
import com.renvorio.doforms.android.activities.PhoneNumberEditActivity;
import com.renvorio.doforms.android.activities.PinEditActivity;
import com.renvorio.doforms.android.activities.SendSupportLogActivity;
import com.renvorio.doforms.android.activities.TestAccountActivity;
import com.renvorio.doforms.android.activities.TrackingSettings;
import com.renvorio.doforms.android.activities.UrovoSettingActivity;
import com.renvorio.doforms.android.fragments.PinCheckerFragment;
import com.renvorio.doforms.android.services.SendPendingDataService;
import com.renvorio.doforms.android.services.SendLogService;
import com.renvorio.doforms.android.utilities.AppConstants;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.doforms.android.utilities.KeyStoreCrypto;
import com.renvorio.doforms.android.utilities.StringUtils;
import com.renvorio.doforms.android.utilities.TextUtils2;
import com.renvorio.doforms.android.zebra.settings.ZebraConnectivity;

import app.config.DataCenterConfig;
import paths.StoragePaths;

import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.utilities.FileUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ServerPreferences extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	/** The language preference (default preferences), as the language list writes it. */
	public static final String KEY_LANGUAGE = "language";
	/**
	 * Name of the preferences file, and its key, holding the language last chosen; the base
	 * activity applies it (DoFormsBaseActivity.syncLanguageWithSystem).
	 */
	public static final String KEY_LANGUAGE_CHANGED = "language changed";

	/**
	 * Credentials shown and edited on this screen. onCreate sets them from saved state, intent
	 * extras or the database, onActivityResult replaces them with editor results, and they are
	 * passed to the editor and test-account activities.
	 */
	public String phoneNumber = "";
	public String pin = "";
	public String nickname = "";
	/**
	 * Created by the hide-images listener just before UpdateTask starts, and dismissed by the
	 * task's onPostExecute.
	 */
	public ProgressDialog progressDialog;
	/** The Geotab row's log-in and log-out listeners: the row takes the one its title offers. */
	private Preference.OnPreferenceClickListener geotabLogIn, geotabLogOut;

	/**
	 * Switches each app media folder between its hidden and visible name, then rewrites the stored
	 * references to the old locations so they match the new one. Each folder goes through the same
	 * steps: rename through renameImagePath, store the returned path in its StoragePaths field,
	 * then patch the hint-image preferences or the file records that hold the old path. UpdateTask
	 * calls this on a background thread.
	 */
	public static void showOrHideImagesFromGallery(Context context, boolean bHide) {
		com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoValueLast("showOrHideImageFromGallery bHide:", "ServerPreferences", bHide);
		StoragePaths.mediasDir = renameImagePath(StoragePaths.appPath, StoragePaths.mediasDir, bHide);
		StoragePaths.thumbnailDir = renameImagePath(StoragePaths.appPath, StoragePaths.thumbnailDir, bHide);

		// The old hint-image path is captured before the rename so that stored values can still be
		// matched and replaced afterwards.
		String pathOld = StoragePaths.hintImageDir;
		StoragePaths.hintImageDir = renameImagePath(StoragePaths.appPath, StoragePaths.hintImageDir, bHide);
		SharedPreferences sharedPref = context.getSharedPreferences("HintImagePref", MODE_PRIVATE);
		// Each entry in the hint-image file whose value contains the old folder gets the new
		// folder substituted and is written back as a string; other entries are left untouched.
		for (Map.Entry<String, ?> entry : sharedPref.getAll().entrySet()){
			String strValue = entry.getValue().toString();
			if (strValue.contains(pathOld)){
				strValue = strValue.replace(pathOld, StoragePaths.hintImageDir);
				sharedPref.edit().putString(entry.getKey(), strValue)
						.commit();
				android.device.StringHelpers.logDebugAppended(new StringBuilder("showOrHideImageFromGallery ").append(entry.getKey())
						.append(", oldPath:").append(entry.getValue().toString()).append(", new:"), strValue,
						"ServerPreferences");
			}
		}

		pathOld = StoragePaths.dispatchDir;
		// dispatchPathOld keeps the pre-rename dispatch folder for the second instance update
		// below, because pathOld is reused for the instances folder.
		String dispatchPathOld = pathOld;
		StoragePaths.dispatchDir = renameImagePath(StoragePaths.appPath, StoragePaths.dispatchDir, bHide);
		updateRecordPaths(context, "dispatch", pathOld, StoragePaths.dispatchDir);

		pathOld = StoragePaths.instancesDir;
		StoragePaths.instancesDir = renameImagePath(StoragePaths.appPath, StoragePaths.instancesDir, bHide);
		updateRecordPaths(context, "instance", pathOld, StoragePaths.instancesDir);

		// Instance records may also hold paths inside the dispatch folder, so they are rewritten a
		// second time with the dispatch folder's old and new paths.
		updateRecordPaths(context, "instance", dispatchPathOld, StoragePaths.dispatchDir);

		pathOld = StoragePaths.backupInstancesDir;
		StoragePaths.backupInstancesDir = renameImagePath(StoragePaths.appPath, StoragePaths.backupInstancesDir, bHide);
		updateRecordPaths(context, "backup", pathOld, StoragePaths.backupInstancesDir);
	}

	/**
	 * Computes the hidden or visible form of path by inserting or removing a dot right after
	 * rootPath, then moves the folder on disk when the two forms differ. Example with rootPath
	 * "/data/app/": hiding "/data/app/media" gives "/data/app/.media", and showing that gives
	 * "/data/app/media" back. The computed path is returned even when the source folder is absent
	 * or the rename fails, and the shown caller stores it in StoragePaths.
	 */
	public static String renameImagePath(String rootPath, String path, boolean bHide) {
		String destPath = path;
		if (bHide) {
			// A path whose first name under rootPath already starts with a dot is treated as
			// already hidden and is left as it is.
			if (!path.startsWith(rootPath.concat("."))) {
				destPath = path.replace(rootPath, rootPath.concat("."));
			}
		} else {
			// Any dot in path lets the replace run, but only occurrences of rootPath followed by a
			// dot are changed; a dot elsewhere leaves destPath equal to path, and nothing is
			// moved.
			if (path.contains(".")) {
				destPath = path.replace(rootPath.concat("."), rootPath);
			}
		}
		if (!path.equals(destPath)) {
			File srcFolder = new File(path);
			File destFolder = new File(destPath);

			if (srcFolder.exists()) {
				// An existing destination folder is deleted first, because File.renameTo generally
				// cannot move a folder onto an existing non-empty one.
				if (destFolder.exists()) {
					final boolean deleted = FileUtils.deleteDirectory(destFolder.getAbsolutePath());
					Log.e("ServerPreferences", "renameImagePath delete dest: " + destFolder.getAbsolutePath() + ", " + deleted);
				}
				boolean success = srcFolder.renameTo(new File(destPath));
				if (success) {
					com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppended(TextUtils2.buildString("renameImagePath path:", path,
							" rename successfully dest:", destPath, ", "), bHide ? "Hide" : "Show", "ServerPreferences");
				} else {
					Log.e("ServerPreferences", TextUtils2.buildString("renameImagePath path:", path,
							" rename failed dest:", destPath, ", ").append(bHide ? "Hide" : "Show").toString());
				}
			}
		} else {
			com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppended(android.device.StringHelpers.newBuilder("renameImagePath not change path:", path, ","),
					bHide ? "hide" : "show", "ServerPreferences");
		}

		return destPath;
	}

	/**
	 * Rewrites the path column of every file record of the given type whose path contains oldPath,
	 * substituting newPath by plain string replace. Records are queried with a null status and
	 * ordered by form name, then updated one by one by id; a failed update is only logged.
	 * Example: type "instance", oldPath "/app/instances" and newPath "/app/.instances" turn
	 * "/app/instances/f1.xml" into "/app/.instances/f1.xml".
	 */
	public static void updateRecordPaths(Context context, String type, String oldPath, String newPath){

		FileDbAdapter fda = null;
		Cursor mNewFilesCursor = null;
		try {
			fda = new FileDbAdapter(context);
			fda.openReadOnly();
			mNewFilesCursor = fda.queryFilesByTypeAndStatus(type, null, "form_name ASC");

			// The loop reads from the cursor's current row, so it relies on the query returning a
			// cursor already on its first row. An empty result is after-last at once, and nothing
			// is updated.
			while (!mNewFilesCursor.isAfterLast()) {
				String Id = mNewFilesCursor.getString(mNewFilesCursor
						.getColumnIndex("_id"));
				String filePath = mNewFilesCursor.getString(mNewFilesCursor
						.getColumnIndex("path"));

				if(filePath.contains(oldPath)) {
					String filePathNew = filePath.replace(oldPath, newPath);
					boolean bSuccess = fda.updatePathById(Id, filePathNew);
					if (bSuccess) {
						Log.i("ServerPreferences", "updateRecordPath newPath:" + filePathNew + " update successfully");
					} else {
						Log.e("ServerPreferences", "updateRecordPath newPath:" + filePathNew + " update failed");
					}
				}
				mNewFilesCursor.moveToNext();
			}

		} finally{
			// The nested finally releases the adapter even if closing the cursor throws.
			try {
				if (mNewFilesCursor != null && !mNewFilesCursor.isClosed()){
					mNewFilesCursor.close();
				}
			} finally {
				if (fda != null) {
					fda.release();
				}
			}

		}
	}

	/**
	 * Handles results of the activities this screen starts, told apart by request code: 1 phone
	 * number, 2 PIN, 3 nickname, 4 test account, 5 support log, 6 tracking settings and 32
	 * external account log-in; 7 is only logged. Codes 4 and 5 return before the cancel check and
	 * before super is called. Any other cancelled result returns early, so only successful results
	 * reach the switch, which reads extras from data.
	 */
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoPair("onActivityResult requestCode:", requestCode, resultCode, ", resultCode: ",
				"ServerPreferences");

		if(requestCode == 7){
			Log.i("ServerPreferences", "DATA_CENTER_SELECT");
		}

		// After a test-account run inside the tab host, a cancel clears the retry-pending flag,
		// refreshes all tabs and turns off auto-select. Outside the host, the screen finishes and
		// relaunches itself with the current credentials.
		if (requestCode == 4) {
			// from TestAccountActivity
			if (this.getParent() instanceof NavBarStyleMainActivity) {
				Log.i("ServerPreferences", "NavBarStyleMainActivity");
				if (resultCode == RESULT_CANCELED){
					Log.i("ServerPreferences", "NavBarStyleMainActivity:RESULT_CANCELED");
					AppUtils.instance.setRetryPending(this, false);
					((NavBarStyleMainActivity) this.getParent()).refreshAllTabs("");
					((NavBarStyleMainActivity) this.getParent()).autoSelectEnabled = false;
					return;
				}

				// A non-cancelled result must carry data with an "action" extra. "retry" only
				// disables auto-select; "next_back" restarts the app with the returned partner,
				// phone number and PIN, but only when a partner is present.
				String action = data.getStringExtra("action");
				Log.i("ServerPreferences", "onActivityResult action:" + action);
				if ("retry".equals(action)) {
					// disable autoselect
					((NavBarStyleMainActivity) this.getParent()).autoSelectEnabled = false;
				}else if("next_back".equals(action))
				{
					String accountpartner = data.getStringExtra("accountpartner");
					if(!StringUtils.isNullOrEmpty(accountpartner)){
						Intent intent = com.obvovan.ptouch.sdk.printdemo.SharedHelpers.intentWithExtra("accountpartner", accountpartner);
						intent.putExtra("phonenumber", data.getStringExtra("phonenumber"));
						intent.putExtra("pin", data.getStringExtra("pin"));
						AppUtils.instance.restartApp(ServerPreferences.this, intent);
					}

				}
			} else {
				// or refresh
				this.finish();
				Intent i = new Intent(this, ServerPreferences.class);
				i.putExtra("phonenumber", phoneNumber);
				i.putExtra("pin", pin);
				i.putExtra("nickname", nickname);
				startActivity(i);
			}
			return;
		} else if (requestCode == 5) {
			if (this.getParent() instanceof NavBarStyleMainActivity) {
				((NavBarStyleMainActivity) this.getParent()).refreshAllTabs("PreferenceActivity");
			} else {
				this.finish();
				Intent i = new Intent(this, ServerPreferences.class);
				startActivity(i);
			}
			return;
		} else if (requestCode == 32 && resultCode == RESULT_OK) {
			PreferenceCategory prefCat =
					(PreferenceCategory) this.findPreference("geotab_settings");
			if (prefCat != null) {
				Preference prefGeotabUser = prefCat.findPreference("geotab_user");
				Preference prefGeotabLogInOut = prefCat.findPreference("geotab_log_in_out");
				prefGeotabUser.setSummary(StringUtils.getGeotabUser(this));
				prefGeotabLogInOut.setTitle(R.string.geotab_pref_log_out);
				prefGeotabLogInOut.setOnPreferenceClickListener(geotabLogOut);
			}
		}
		// A cancelled editor result leaves the fields and summaries as they were; inside the tab
		// host, auto-select is also turned off.
		if (resultCode == RESULT_CANCELED) {
			if (this.getParent() instanceof NavBarStyleMainActivity) {
				Log.i("PreferenceActivity", "NavBarStyleMainActivity");

				((NavBarStyleMainActivity) this.getParent()).autoSelectEnabled = false;
			}
			return;
		}

		switch (requestCode) {
		case 1:
			phoneNumber = data.getStringExtra("phonenumber");
			Preference pPhonenumberEdit = findPreference("phonenumber");

			pPhonenumberEdit.setSummary(new SpannableString(phoneNumber));
			if (this.getParent() instanceof NavBarStyleMainActivity) {
				Log.i("PreferenceActivity", "NavBarStyleMainActivity");

				((NavBarStyleMainActivity) this.getParent()).autoSelectEnabled = false;
			}
			break;
		case 2:
			pin = data.getStringExtra("pin");
			Preference pPinEdit = findPreference("pin");
			String starPin = "";

			// One asterisk per PIN character, so the summary reveals only the length: a PIN "4821"
			// shows "****".
			for (int i = 0; i < pin.length(); i++)
				starPin = android.device.StringHelpers.suffixed(starPin, "*");

			pPinEdit.setSummary(new SpannableString(starPin));

			if (this.getParent() instanceof NavBarStyleMainActivity) {
				Log.i("PreferenceActivity", "NavBarStyleMainActivity");

				((NavBarStyleMainActivity) this.getParent()).autoSelectEnabled = false;
			}
			break;

		case 3:
			nickname = data.getStringExtra("nickname");
			if (this.getParent() instanceof NavBarStyleMainActivity) {
				Log.i("PreferenceActivity", "NavBarStyleMainActivity");
				((NavBarStyleMainActivity) this.getParent()).autoSelectEnabled = false;
			}
			break;

		// The tracking settings screen returns the text to show in the "tracking" extra.
		case 6:
			Preference pTracking = findPreference("tracking");
			pTracking.setSummary(data.getStringExtra("tracking"));
			break;

		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	public static final int ZERO_VALUE = 0;
	/**
	 * Builds the settings screen, and the order of steps matters. The language is applied before
	 * any view is inflated. On small screens the custom title feature is requested before
	 * super.onCreate and setContentView, because Android needs window features set before content.
	 * The rest prunes rows that do not apply, fills summaries from stored values, loads the
	 * credentials and attaches the click and change listeners. Rows looked up by key without a
	 * null check must exist in both XML files.
	 */
	@Override
	public final void onCreate(Bundle savedInstanceState) {
    	DoFormsBaseActivity.syncLanguageWithSystem(ServerPreferences.this);
    	Resources res = getResources();
		AppUtils utils = AppUtils.instance;
		// Large screens load the preferences layout through AppUtils and their own XML; other
		// screens set a custom title bar and load server_preferences.
		if (res.getBoolean(R.bool.large_screen)) {
			super.onCreate(savedInstanceState);
			utils.setActivityContentView(this, R.layout.preferences);
			addPreferencesFromResource(R.xml.server_preferences_large_screen);
		} else {
			// custom title bar
			requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
			super.onCreate(savedInstanceState);
			this.getWindow().setFeatureInt(
					Window.FEATURE_CUSTOM_TITLE, R.layout.main_menu_title);
			setContentView(R.layout.preferences);	    	       
			addPreferencesFromResource(R.xml.server_preferences);
		}

		// Maps a category key to the rows to drop from it for the account flavour. Basic accounts
		// lose four behaviour rows when shouldHideBasicItems returns false, professional accounts
		// lose two, and other flavours keep them all.
		Map<String, String[]> preferenceKeysMap = new HashMap<String, String[]>();

		if (AppUtils.getAccountFlavor(this).equals("basic")) {
			if (!AppUtils.shouldHideBasicItems(this)) {
				String removingKeys[] = new String[]{"dispatch", "use_gcm",
						"imagescale", "auto_save_before_taking_picture"};
				preferenceKeysMap.put("behavior_settings", removingKeys);
			}
		} else if (AppUtils.getAccountFlavor(this).equals("professional")) {
			String removingKeys[] = new String[]{"dispatch", "use_gcm"};
			preferenceKeysMap.put("behavior_settings", removingKeys);
		}
		if (!preferenceKeysMap.isEmpty()) {
			PreferenceGroup preferenceGroup;
			for (String key : preferenceKeysMap.keySet()) {
				preferenceGroup = (PreferenceGroup) findPreference(key);
				if (preferenceGroup == null)
					continue;
				String[] removingKeys = preferenceKeysMap.get(key);
				for (String removingkey : removingKeys) {
					Preference preference = findPreference(removingkey);
					if (preference != null)
						preferenceGroup.removePreference(preference);
				}
			}
		}

		// The four admin lock flags line up by index with ServerSettingsApplier.keyMaps: flag i
		// enables or disables every row whose key is a value of keyMaps.get(i). A missing flag
		// counts as allowed, and any false flag marks the screen as having admin-disabled rows.
		String[] allowKeys = new String[] {"assDisplayAllowMobileUserChange", "assSupportAllowMobileUserChange",
				"assBackupSettingsAllowMobileUserChange", "assBehaviorAllowMobileUserChange"};

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean hasDisabledPreferences = false;
		for (int keyIndex = 0; keyIndex < allowKeys.length; keyIndex++) {
			boolean allowMobileChange = prefs.getBoolean(allowKeys[keyIndex], true);
			Map<String, String> settingMap = ServerSettingsApplier.keyMaps.get(keyIndex);
			String[] keysPref = settingMap == null ? null : settingMap.values().toArray(new String[]{});
			if (keysPref != null) {
				for (String keyPref : keysPref) {
					Preference pref = this.findPreference(keyPref);
					if (pref != null) {
						pref.setEnabled(allowMobileChange);
					}
				}
			}
			if (!allowMobileChange) {
				hasDisabledPreferences = true;
			}
		}
		TextView txtVersion = (TextView) this.findViewById(R.id.txtAppVersion);
		if (txtVersion != null && hasDisabledPreferences) {
			String versionTitle = res.getString(R.string.version_title);
			StringBuilder text = android.device.StringHelpers.newBuilder(String.format(versionTitle,
					AppUtils.getVersionName(this)), "\n");
			text.append(res.getString(R.string.pref_alert_disabled_by_admin));
			txtVersion.setText(text.toString());
		}

		// Long-clicks on preference rows are consumed, but only the tracking row acts, opening the
		// GPS monitor when debug options are on. Long-clicks on other list items return false and
		// fall through.
		AdapterView.OnItemLongClickListener longPrefListener = new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				Object clicked = parent.getItemAtPosition(position);
				System.out.println("Preference long click: " + view + ": " + clicked);

				if (clicked instanceof Preference) {
					Preference preference = (Preference) clicked;
					String prefKey = preference.getKey();
					if ("tracking".equals(prefKey) && AppConstants.enableDebugOptions) {
						startActivity(new Intent(ServerPreferences.this, GPSMonitor.class));
					}
					return true;
				}
				return false;
			}
		};
		getListView().setOnItemLongClickListener(longPrefListener);
		// With gcmEnabled, the dispatch list is usable only while the use_gcm box is off. Each
		// change of the box broadcasts whether polling should run, which is true only when the box
		// is off and dispatch is not "0". For example, box off with dispatch "15" sends true, and
		// box on always sends false.
		if (AppConstants.gcmEnabled) {
			CheckBoxPreference prefGcm = (CheckBoxPreference) findPreference("use_gcm");
			if (prefGcm != null && prefGcm.isEnabled()) {
				findPreference("dispatch").setEnabled(!prefGcm.isChecked());
				prefGcm.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						boolean selectedUseGcm = (Boolean) newValue;
						ListPreference prefDispatch = (ListPreference) findPreference("dispatch");
						prefDispatch.setEnabled(!selectedUseGcm);
						boolean pollingEnable = !selectedUseGcm && !"0".equals(prefDispatch.getValue());
						Intent i = new Intent("com.renvorio.doforms.android.services.valueevent");
						i.putExtra("com.renvorio.doforms.android.services.valueevent", pollingEnable);
						sendBroadcast(i);
						return true;
					}
				});
			}
		} else {
			// Without gcmEnabled, the use_gcm row is taken off the screen and its stored value is
			// removed from the default preferences as well.
			PreferenceCategory prefCat = (PreferenceCategory) findPreference("behavior_settings");
			Preference prefGcm = findPreference("use_gcm");
			// The account-flavour rows above may have removed it already.
			if (prefGcm != null)
				prefCat.removePreference(prefGcm);
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(this);
			final SharedPreferences.Editor editor = preferences.edit();
			editor.remove("use_gcm");
			editor.commit();
		}

		AppUtils.instance.setTitleText(this, getString(R.string.server_preferences));

		// Credentials come from the first source available: saved instance state after recreation,
		// then intent extras when "phonenumber" is present, then the stored mobile record, whose
		// three columns are decrypted with KeyStoreCrypto. With no record, the fields keep their
		// empty defaults.
		if (savedInstanceState != null) {
			phoneNumber = savedInstanceState
					.getString("phonenumber");
			pin = savedInstanceState.getString("pin");
			nickname = savedInstanceState.getString("nickname");

		} else {
			boolean bRetrivedFromIntent = false;
			Intent intent = this.getIntent();
			if (intent != null && intent.hasExtra("phonenumber")) {
				phoneNumber = intent.getStringExtra("phonenumber");
				pin = intent.getStringExtra("pin");
				nickname = intent.getStringExtra("nickname");
				bRetrivedFromIntent = true;
			}
			if (!bRetrivedFromIntent) {
				FileDbAdapter fda = new FileDbAdapter(this);
				fda.openReadOnly();
				Cursor mobiles = fda.fetchMobiles();
				if (mobiles.getCount() > 0) {
					this.startManagingCursor(mobiles);
					phoneNumber = mobiles.getString(mobiles.getColumnIndex("phonenumber"));
					pin = mobiles.getString(mobiles.getColumnIndex("pin"));
					nickname = mobiles.getString(mobiles.getColumnIndex("nickname"));
					Log.i("ServerPreferences", "onCreate stopManagingCursor");
					this.stopManagingCursor(mobiles);

					phoneNumber = KeyStoreCrypto.instance.decrypt(phoneNumber);
					pin = KeyStoreCrypto.instance.decrypt(pin);
					nickname = KeyStoreCrypto.instance.decrypt(nickname);
				}
				// The cursor is closed and the adapter released whether or not a record was found;
				// release runs even if close throws.
				try {
					if (!mobiles.isClosed()) {
						mobiles.close();
					}
				} finally {
					fda.release();
				}
			}
		}

		// The phone, PIN and nickname rows open their editors with the current value and
		// "mobileupdate" set to false; their results come back under request codes 1, 2 and 3.
		Preference pPhonenumberEdit = findPreference("phonenumber");
		pPhonenumberEdit.setSummary(new SpannableString(phoneNumber));

		pPhonenumberEdit
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					/**
					 * Opens PhoneNumberEditActivity with the current phone number.
					 */
					@Override
					public boolean onPreferenceClick(Preference preference) {

						Intent i = new Intent(getApplicationContext(),
								PhoneNumberEditActivity.class);
						i.putExtra("phonenumber", phoneNumber);
						i.putExtra("mobileupdate", false);
						startActivityForResult(i, 1);
						return true;
					}

				});

		Preference pPinEdit = findPreference("pin");
		String starPin = "";

		for (int i = 0; i < pin.length(); i++)
			starPin = android.device.StringHelpers.suffixed(starPin, "*");

		pPinEdit.setSummary(new SpannableString(starPin));
		pPinEdit.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent i = new Intent(getApplicationContext(),
						PinEditActivity.class);
				i.putExtra("pin", pin);
				i.putExtra("mobileupdate", false);
				startActivityForResult(i, 2);
				return true;
			}
		});

		Preference pNicknameEdit = findPreference("nickname");
		pNicknameEdit
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						Intent i = new Intent(getApplicationContext(),
								NicknameEditActivity.class);
						i.putExtra("nickname", nickname);
						i.putExtra("mobileupdate", false);
						startActivityForResult(i, 3);
						return true;
					}

				});

		Preference pNicknameDataCenter = findPreference("data_center");
		String currentServerUrl = AppUtils.getDataCenterUrl(this.getApplicationContext());
		String dataCenterName =
				AppUtils.getDataCenterName(this.getApplicationContext(), currentServerUrl);
		pNicknameDataCenter.setSummary(new SpannableString(dataCenterName));

		PreferenceCategory prefCatSetting =
				(PreferenceCategory) this.findPreference("account_settings");
		// The nickname row is removed from the account category after its listener is set. The
		// nickname still travels through results, saved state and the test-account intent.
		prefCatSetting.removePreference(pNicknameEdit);

		final Context thisActivity = this;

		// The test-account check needs both the phone number and the PIN to be non-empty;
		// otherwise a toast reports that they are missing. It sends the credentials and the
		// current data center URL, and its result returns under request code 4.
		Preference pTestAccout = this
				.findPreference("testaccount");
		pTestAccout
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						if (!phoneNumber.equals("") && !pin.equals("")) {
							Intent i = new Intent(getApplicationContext(),
									TestAccountActivity.class);
							i.putExtra("phonenumber", phoneNumber);
							i.putExtra("pin", pin);
							i.putExtra("nickname", nickname);
							i.putExtra("mobileupdate", false);
							i.putExtra("action_from",
									ServerPreferences.class.getName());
							String currentServerUrl = AppUtils.getDataCenterUrl(thisActivity);
							i.putExtra("dataCenterUrl", currentServerUrl);
							i.putExtra("dataCenterSelection",
									true);
							startActivityForResult(i, 4);
						} else {
							Toast.makeText(
									getApplicationContext(),
									getString(R.string.phonenumber_pin_empty),
									Toast.LENGTH_LONG).show();
						}

						return true;
					}

				});

		String summary = AppUtils.instance.getMdtAccount(this);
		pTestAccout.setSummary(summary);

		// ListPreference does not show its chosen entry by itself, so each list row's summary is
		// set to its current entry here and refreshed again in onSharedPreferenceChanged.
		ListPreference pDispatch = (ListPreference) this
				.findPreference("dispatch");
		if (pDispatch != null)
			pDispatch.setSummary(pDispatch.getEntry());

		ListPreference pAccountConnectionPreference = (ListPreference) this
				.findPreference("account_connection_mode");
		pAccountConnectionPreference
				.setSummary(pAccountConnectionPreference.getEntry());

		if (res.getBoolean(R.bool.large_screen)) {
    		ListPreference pFormListAppearance = (ListPreference) this
    				.findPreference("formlistappearance");
    		pFormListAppearance.setSummary(pFormListAppearance.getEntry());
		}

		ListPreference pSendCompleteData = (ListPreference) this
				.findPreference("sendcompletedata");
		// The send-complete-data row stays only when DataCenterConfig.activeFlags[2] is set;
		// otherwise it is removed from the behaviour category.
		if (pSendCompleteData != null) {
			if (DataCenterConfig.activeFlags[2]) {
				pSendCompleteData.setSummary(pSendCompleteData.getEntry());
			} else {
				PreferenceCategory prefCat =
						(PreferenceCategory) findPreference("behavior_settings");
				prefCat.removePreference(pSendCompleteData);
			}
		}

		CheckBoxPreference pPortraitMode = (CheckBoxPreference) this.findPreference("portraitmode");

 		ListPreference autoBackupPurgeSchedule =
						   (ListPreference)this.findPreference("auto_backup_purge_schedule");
 		// Logs the purge-schedule list's key, value, entries and entry values before setting its
 		// summary. Any exception there is caught and printed, so it does not stop the screen from
 		// opening.
 		if (autoBackupPurgeSchedule != null) {
			try {
				Log.d("", "onCreate key-value:" + autoBackupPurgeSchedule.getKey() + "," +
									  autoBackupPurgeSchedule.getValue());
				CharSequence [] entries = autoBackupPurgeSchedule.getEntries();
				int len = entries.length;
				for (int i=0; i<len; i++) {
					Log.d("", "onCreate getEntries:" + entries[i]);
				}
				entries = autoBackupPurgeSchedule.getEntryValues();
				len = entries.length;
				for (int i=0; i<len; i++) {
					Log.d("", "onCreate getEntryValues:" + entries[i]);
				}

				autoBackupPurgeSchedule.setSummary(autoBackupPurgeSchedule.getEntry());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		Preference autoBackupPurgeAllPreference = this.findPreference("auto_backup_purge_all");
 		// Purging all backups first asks in a non-cancellable dialog. Only the yes button runs
 		// purgeBackupData and toasts how many backups were deleted; no just closes the dialog.
 		autoBackupPurgeAllPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				final Context context = ServerPreferences.this;
				AlertDialog dialog = new AlertDialog.Builder(ServerPreferences.this).create();
				dialog.setTitle(context.getString(R.string.auto_backup_purge_all));
				dialog.setMessage(context.getString(R.string.auto_backup_purge_all_confirm));

				DialogInterface.OnClickListener quitListener =
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int i) {
								if (i == AlertDialog.BUTTON_POSITIVE) { // yes
									int countDeleted = AppUtils.instance.purgeBackupData(ServerPreferences.this, true);
									Toast.makeText(getApplicationContext(),
												   context.getString(R.string.auto_backup_backup_deleted, countDeleted), Toast.LENGTH_LONG)
										 .show();
								}
							}

						};

				// back button doesn't cancel
				dialog.setCancelable(false);

				// yes
				dialog.setButton(context.getString(R.string.yes), quitListener);

				// no
				dialog.setButton2(context.getString(R.string.no), quitListener);

				dialog.show();

				return true;
			}
        });

		// The advanced category is dropped on small screens when flags 0, 2 and 3 of
		// DataCenterConfig.activeFlags are all off.
		if (!DataCenterConfig.activeFlags[0]
				&& !DataCenterConfig.activeFlags[2]
				&& !DataCenterConfig.activeFlags[3]
				&& !res.getBoolean(R.bool.large_screen)) {
			PreferenceScreen first_preferencescreen = (PreferenceScreen) this
					.findPreference("first_preferencescreen");
			first_preferencescreen.removePreference((PreferenceCategory) findPreference("advanced_settings"));
		}

		TextView txtAppVersion = (TextView) this.findViewById(R.id.txtAppVersion);
		if (txtAppVersion != null) {
			txtAppVersion.setText(String.format(
					this.getString(R.string.version_title),
					AppUtils.getVersionName(this)));
			txtAppVersion.setFocusable(false);
			txtAppVersion.setGravity(Gravity.CENTER);
		}
		// The support-log screen returns under request code 5, which refreshes the tabs or
		// relaunches this screen.
		Preference pSendSupportLog = this
				.findPreference("sendsupportlog");
		pSendSupportLog
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						final Intent intent = new Intent(getApplicationContext(),
								SendSupportLogActivity.class);
						startActivityForResult(intent, 5);
						return true;
					}
				});

		Preference pTracking = this.findPreference("tracking");
		if (pTracking != null) {
			// The tracking row stays only when DataCenterConfig.activeFlags[3] is set. The stored
			// interval is looked up in the values array to show the matching name and to preselect
			// it in the dialog.
			if (DataCenterConfig.activeFlags[3]) {
				final Resources resources = res;
				final String[] intervalStrings = resources.getStringArray(R.array.tracking_service_interval_values);
				final String[] intervalNames = resources.getStringArray(R.array.tracking_service_interval_names);

				final SharedPreferences sharedPreferences = pTracking.getSharedPreferences();
				String checkedInterval = sharedPreferences.getString("tracking", "0");
				// A stored "120" is treated as "180" before the lookup, so it is shown and
				// preselected as that entry. A value matching no entry leaves the summary
				// unchanged and preselects index 0.
				if ("120".equals(checkedInterval)) { // "120" is shown as "180"
					checkedInterval = "180";
				}
				int selectedIndex = -1;
				for (int i=0; i<intervalStrings.length; i++) {
					if (checkedInterval.equals(intervalStrings[i])) {
						pTracking.setSummary(intervalNames[i]);
						selectedIndex = i;
						break;
					}
				}
				selectedIndex = selectedIndex == -1 ? 0 : selectedIndex;
				Preference.OnPreferenceClickListener listener = null;
				final int finalSelected = selectedIndex;
				listener =
					new Preference.OnPreferenceClickListener() {
						// checkedItem lives in the listener object, so reopening the dialog
						// preselects the last interval picked while this screen exists.
						int checkedItem = finalSelected;
						@Override
						public boolean onPreferenceClick(final Preference preference) {
							// With debug options on, the full tracking settings screen opens under
							// request code 6; otherwise a single-choice dialog writes the picked
							// value straight into the stored preference.
							if (AppConstants.enableDebugOptions) {
								Intent i = new Intent(getApplicationContext(),
										TrackingSettings.class);
								startActivityForResult(i, 6);
							} else {
								DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// List items report indexes from 0, while the cancel
										// button reports a negative value. Cancel therefore
										// changes nothing, and the dialog closes through the
										// button itself.
										if (which >= 0) {
											checkedItem = which;
											// value to save as preference
											preference.setSummary(intervalNames[which]);
											// Committing the new value fires
											// onSharedPreferenceChanged, which broadcasts whether
											// tracking is on.
											String value = intervalStrings[which];
											preference.getEditor().putString(preference.getKey(), value).commit();
											// dismiss dialog clicked
											dialog.dismiss();
										}
									}
								};
								new AlertDialog.Builder(ServerPreferences.this)
									   .setSingleChoiceItems(intervalNames, checkedItem,
															 dialogListener)
									   .setTitle(preference.getTitle()).setNegativeButton(R.string.cancel, dialogListener).show();
							}
							return true;
						}
					};
				pTracking.setOnPreferenceClickListener(listener);
			} else {
				PreferenceCategory prefCatBehavior =
						(PreferenceCategory) findPreference("behavior_settings");
				prefCatBehavior.removePreference(pTracking);
			}
		}

		ListPreference pRetryInterval = (ListPreference) this
				.findPreference("guaranteed_delivery_retry_interval");
		pRetryInterval.setSummary(pRetryInterval.getEntry());

		ListPreference pLanguage = (ListPreference) this
				.findPreference("language");
		if (pLanguage != null)
			pLanguage.setSummary(pLanguage.getEntry());

		// With sendUpdates, the two auto-save rows show their values, and the form-view title
		// includes the typed interval or falls back to a prompt when the text is empty. Without
		// sendUpdates, both rows are removed.
		if (AppConstants.sendUpdates) {
			ListPreference pAutoSaveInterval = (ListPreference) this
					.findPreference("auto_save_interval");
			pAutoSaveInterval.setSummary(pAutoSaveInterval.getEntry());

			EditTextPreference pAutoSaveIntervalFormView = (EditTextPreference) this
					.findPreference("auto_save_formview_interval");
			if (pAutoSaveIntervalFormView.getText().equals("")) {
				pAutoSaveIntervalFormView.setTitle(getString(R.string.auto_save_form_formview_dialog_title));
			} else {
				pAutoSaveIntervalFormView.setTitle(getString(R.string.auto_save_form_formview_title,
						pAutoSaveIntervalFormView.getText()));
			}
		} else {
			PreferenceCategory prefCatBehavior =
					(PreferenceCategory) findPreference("behavior_settings");
			ListPreference pAutoSaveInterval = (ListPreference) this
					.findPreference("auto_save_interval");
			prefCatBehavior.removePreference(pAutoSaveInterval);

			EditTextPreference pAutoSaveIntervalFormView = (EditTextPreference) this
					.findPreference("auto_save_formview_interval");
			prefCatBehavior.removePreference(pAutoSaveIntervalFormView);
		}

		if (!AppConstants.isSupported) {
			PreferenceCategory prefCatDisplay =
							(PreferenceCategory) findPreference("display_settings");
			Preference pShowPageIndex = this.findPreference("show_page_view");
			prefCatDisplay.removePreference(pShowPageIndex);
		}

		// Outside small-screen mode, both question-view options are forced to false in storage and
		// their rows are removed. In small-screen mode, the transparency row is enabled only while
		// the question view option is on.
		if (!AppUtils.instance.isSmallScreenMode(this)) {
			final SharedPreferences.Editor editorPrefs =
						  PreferenceManager.getDefaultSharedPreferences(this).edit();
			final PreferenceCategory prefCatDisplay =
						  (PreferenceCategory) findPreference("display_settings");
			Preference pApplyTransparencyQuestionView =
						   this.findPreference("aplly_transparency_question_view");
			if (pApplyTransparencyQuestionView != null) {
				editorPrefs.putBoolean("aplly_transparency_question_view", false);
				editorPrefs.commit();
				prefCatDisplay.removePreference(pApplyTransparencyQuestionView);
			}

			Preference pShowQuestionViewInSmallScreenMode =
						   this.findPreference("show_question_view_in_small_screen_mode");
			if (pShowQuestionViewInSmallScreenMode != null) {
				editorPrefs.putBoolean("show_question_view_in_small_screen_mode", false);
				editorPrefs.commit();
				prefCatDisplay.removePreference(pShowQuestionViewInSmallScreenMode);
			}
		} else {
			boolean bShowQuestionInSmallScreen =
						  PreferenceManager.getDefaultSharedPreferences(this).getBoolean("show_question_view_in_small_screen_mode",
																						 false);
			Preference pApplyTransparencyQuestionView =
						   this.findPreference("aplly_transparency_question_view");
			if (pApplyTransparencyQuestionView != null) {
				pApplyTransparencyQuestionView.setEnabled(bShowQuestionInSmallScreen);
			}
		}


		Preference pSupportBuild = this.findPreference("support_build");
		if (pSupportBuild != null) {
			try {
				pSupportBuild.setSummary("20261106.16.26");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		Preference pSupportDeviceId = this.findPreference("support_device_id");
		if (pSupportDeviceId != null) {
			pSupportDeviceId.setSummary(AppUtils.instance.getDeviceID(this));
		}

		ListPreference pImageScale = (ListPreference) this.findPreference("imagescale");
		if (pImageScale != null) {
			pImageScale.setSummary(pImageScale.getEntry());
		}

		ListPreference pSortReviewBy = (ListPreference) this.findPreference("sort_review_by");
		if (pSortReviewBy != null) {
			pSortReviewBy.setSummary(pSortReviewBy.getEntry());
		}
 
		// The barcode scanner row is removed when showHints is set; otherwise it shows its current
		// entry.
		ListPreference pBarcodeScanner = (ListPreference) this.findPreference("barcode_scanner");
		if (pBarcodeScanner != null) {
			if(AppConstants.showHints)
			{
				PreferenceCategory prefCat =
						(PreferenceCategory) findPreference("behavior_settings");
				prefCat.removePreference(pBarcodeScanner);
			}
			else
			{
				pBarcodeScanner.setSummary(pBarcodeScanner.getEntry());
			}
		}

		if (AppUtils.instance.isSmallScreenMode(this)) {
			boolean bShowQuestionInSmallScreen =
						  PreferenceManager.getDefaultSharedPreferences(this).getBoolean("show_question_view_in_small_screen_mode",
																						 false);
			Preference pApplyTransparencyQuestionView =
						   this.findPreference("aplly_transparency_question_view");
			if (pApplyTransparencyQuestionView != null && pApplyTransparencyQuestionView.isEnabled()) {
				pApplyTransparencyQuestionView.setEnabled(bShowQuestionInSmallScreen);
			}
		}

		CustomLayoutUtils.INSTANCE.applyWallPaper(this);

		ListPreference pPurgeMobileLogsSchedule = (ListPreference) this.findPreference("purge_mobile_app_logs_schedule");
		pPurgeMobileLogsSchedule.setSummary(pPurgeMobileLogsSchedule.getEntry());

		CheckBoxPreference pbHideImageFromGallery = (CheckBoxPreference) this
				.findPreference("hide_image_from_gallery");
		// Toggling hide-images shows a non-cancellable progress dialog and starts UpdateTask,
		// which reads the flag back from the default preferences. Returning true lets the checkbox
		// store its new value.
		if(pbHideImageFromGallery != null){

			pbHideImageFromGallery.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					boolean bChecked = (Boolean) newValue;
					progressDialog = new ProgressDialog(ServerPreferences.this);
					progressDialog.setCancelable(false);
					progressDialog.setMessage(getString(R.string.please_wait));
					progressDialog.show();

					new UpdateTask().execute();
					return true;
				}

			});

		}

		// The brand row's title shows the chosen entry; on change, the title is set from the new
		// stored value.
		ListPreference pPrinterBrand = (ListPreference) this.findPreference("printer_brand");
		pPrinterBrand.setTitle(pPrinterBrand.getEntry());
		pPrinterBrand.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				preference.setTitle((String)newValue);
				return true;
			}

		});
		Preference pPrinterSettings = this.findPreference("printer_settings");
		// Opens the first brand's settings activity when the brand row's current entry equals the
		// first item of printer_brand_values, and the second brand's activity when it equals the
		// second item. Any other entry opens nothing.
		pPrinterSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference)
			{
				Preference prefPrinterBrand = findPreference("printer_brand");
				String selectedBrand = (String) ((ListPreference) prefPrinterBrand).getEntry();
				String[] arrayVal = getResources().getStringArray(R.array.printer_brand_values);

				String valueBrother = arrayVal[0];
				String valueZebra = arrayVal[1];

				if (valueBrother.equals(selectedBrand)) {
					startActivity(new Intent(getApplicationContext(), Activity_Settings.class));
				} else if (valueZebra.equals(selectedBrand)) {
					startActivity(new Intent(getApplicationContext(), ZebraConnectivity.class));
				}
				return true;
			}
		});


		CheckBoxPreference pSkipAutoUpdatePreference =
					(CheckBoxPreference)findPreference("skip_auto_update_on_startup");
		if (pSkipAutoUpdatePreference != null) {
			// Not persisted; the checked state comes from ServerSettingsApplier.
			pSkipAutoUpdatePreference.setPersistent ( false ) ;

			pSkipAutoUpdatePreference.setChecked(
					ServerSettingsApplier.isUpdateOnStartupEnabled(this));

			// Android toggles the box before calling this listener, so isChecked is already the
			// new state. The stored skip flag is its inverse: checking the box, which means update
			// on startup, stores false.
			Preference.OnPreferenceClickListener listener = new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					if (preference instanceof CheckBoxPreference) {
						boolean bChecked = ((CheckBoxPreference) preference).isChecked();
						android.device.StringHelpers.logInfoValueLast("Skip auto-update on starup onPreferenceClick ", "ServerPreferences", bChecked);
						SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ServerPreferences.this).edit();
						editor.putBoolean("skip_auto_update_on_startup", !bChecked);
						editor.commit();
					}
					return true;
				}
			};
			pSkipAutoUpdatePreference.setOnPreferenceClickListener(listener);
		}

		// When the feature is off, the external account category is removed and its stored user
		// cleared. Otherwise the log-in and log-out listeners replace each other on the same row.
		// Log-in clears the user summary and waits for request code 32; log-out clears the stored
		// user and restores the log-in title. The starting state depends on whether a stored
		// session exists.
		final PreferenceCategory prefCatGeotab =
					   (PreferenceCategory) findPreference("geotab_settings");
		if (prefCatGeotab != null){
			if (!StringUtils.isGeotabEnabled(this)) {
				StringUtils.setGeotabUser(this, "");
				getPreferenceScreen().removePreference(prefCatGeotab);
			} else {
				final Preference prefGeotabUser =
							  prefCatGeotab.findPreference("geotab_user");
				final Preference prefGeotabLogInOut =
							  prefCatGeotab.findPreference("geotab_log_in_out");
				geotabLogIn = new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						prefGeotabUser.setSummary("");

						Intent i = new Intent(ServerPreferences.this, GeotabAuthActivity.class);
						startActivityForResult(i, 32);

						return true;
					}
				};
				geotabLogOut = new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						prefGeotabUser.setSummary("");
						prefGeotabLogInOut.setTitle(R.string.geotab_pref_log_in);
						prefGeotabLogInOut.setOnPreferenceClickListener(geotabLogIn);

						StringUtils.setGeotabUser(ServerPreferences.this, "");

						return true;
					}
				};
				if (StringUtils.isNullOrEmpty(StringUtils.getGeotabSession(this))){
					prefGeotabUser.setSummary("");
					prefGeotabLogInOut.setTitle(R.string.geotab_pref_log_in);

					prefGeotabLogInOut.setOnPreferenceClickListener(geotabLogIn);
				} else {
					prefGeotabUser.setSummary(StringUtils.getGeotabUser(this));
					prefGeotabLogInOut.setTitle(R.string.geotab_pref_log_out);

					prefGeotabLogInOut.setOnPreferenceClickListener(geotabLogOut);
				}
			}
		}

		// The RFID category is kept only when Build.BRAND equals the one brand string checked, and
		// then its row opens that brand's settings screen. On other devices the category is
		// removed.
		final PreferenceCategory prefCatRfidUrovo = (PreferenceCategory) this.findPreference("rfid_settings");
		if (prefCatRfidUrovo != null) {
			final String brand = Build.BRAND;
			if ("Urovo".equals(brand)) {
				Preference prefRfidUrovo = prefCatRfidUrovo.findPreference("rfid_urovo");
				prefRfidUrovo.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						Log.d("", "onPreferenceClick prefRfidUrovo");

						Intent intent = new Intent(ServerPreferences.this, UrovoSettingActivity.class);
						startActivity(intent);
						return true;
					}
				});
			} else {
				Log.d("","removePreference prefRfidUrovo");
				getPreferenceScreen().removePreference(prefCatRfidUrovo);
			}
		}
	}

	/**
	 * Blanks the phone number and PIN before the activity is destroyed; the nickname keeps its
	 * value.
	 */
	@Override
	public final void onDestroy() {
		Log.i("ServerPreference", "onDestroy");
		this.phoneNumber = "";
		this.pin = "";

		super.onDestroy();
	}

	/**
	 * Inside the tab host, Back returns to the previous tab and is consumed, while Menu opens the
	 * host's menu and is still passed to super. Outside the host, both keys get the default
	 * handling.
	 */
	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (this.getParent() instanceof NavBarStyleMainActivity) {
				((NavBarStyleMainActivity) this.getParent()).backToPreviousTab();
				return true;
			}
			break;

		case KeyEvent.KEYCODE_MENU:
			if (this.getParent() instanceof NavBarStyleMainActivity) {
				((NavBarStyleMainActivity) this.getParent()).showMenu();
			}
			break;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Change listening runs only between onResume and onPause, so summaries and broadcasts react
	 * only to edits made while the screen is in front. The idle checker is stopped here and reset
	 * on resume.
	 */
	@Override
	public final void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
		PinCheckerFragment.IdleChecker.stopIdleChecker();
	}

	@Override
	public final void onResume() {
		super.onResume();
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
		PinCheckerFragment.IdleChecker.resetIdleChecker(this);
  }

	/**
	 * Keeps the three credentials across recreation; onCreate reads them back before looking at
	 * the intent or the database.
	 */
	@Override
	public final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("phonenumber", phoneNumber);
		outState.putString("pin", pin);
		outState.putString("nickname", nickname);
	}

	/**
	 * Reacts to each stored change by key: list rows refresh their summaries, and some keys also
	 * drive services. dispatch and guaranteed_delivery_retry_interval broadcast whether their
	 * feature is on, meaning any value but "0", and tracking does the same with its own action. A
	 * sendcompletedata value of "0" stops SendPendingDataService, automaticsendlog restarts or
	 * stops SendLogService, and backup_show_tab broadcasts a tab-visibility event.
	 */
	@Override
	public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		if (key.equals("account_connection_mode")) {
			ListPreference accountMode = (ListPreference) this.findPreference("account_connection_mode");
			accountMode.setSummary(accountMode.getEntry());
		}

		if (key.equals("dispatch")) {
			ListPreference pDispatch = (ListPreference) this.findPreference("dispatch");
			pDispatch.setSummary(pDispatch.getEntry());

			Intent i = new Intent("com.renvorio.doforms.android.services.valueevent");
			if (pDispatch.getValue().equals("0")) {
				i.putExtra("com.renvorio.doforms.android.services.valueevent", false);
			} else {
				i.putExtra("com.renvorio.doforms.android.services.valueevent", true);
			}
			sendBroadcast(i);
		}

		if (key.equals("sendcompletedata")) {
			ListPreference pSendCompleteData = (ListPreference) this.findPreference("sendcompletedata");
			pSendCompleteData.setSummary(pSendCompleteData.getEntry());

			if (pSendCompleteData.getValue().equals("0")) {
				this.stopService(new Intent(this, SendPendingDataService.class));
			}
		}

		if (key.equals("tracking")) {
			Intent i = new Intent("com.renvorio.doforms.android.services.trackingevent");

			// The tracking value is read with default "0", so a removed key also reports tracking
			// off.
			if (sharedPreferences.getString(key, "0").equals(
					"0")) {
				i.putExtra("com.renvorio.doforms.android.services.trackingevent", false);
			} else {
				i.putExtra("com.renvorio.doforms.android.services.trackingevent", true);
			}
			sendBroadcast(i);
		}

		if (key.equals("formlistappearance")) {
			ListPreference pFormListAppearance = (ListPreference) this
					.findPreference("formlistappearance");
			pFormListAppearance.setSummary(pFormListAppearance
					.getEntry());
		}

		if (key.equals("portraitmode")) {
			if(AppUtils.instance.isLargeScreen(this) || AppUtils.instance.isLargeScreen(this)) {
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			}
		}

		if (key.equals("automaticsendlog")) {
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
			boolean isAutomaticEnable = sharedPref.getBoolean("automaticsendlog", true);
			Intent sendLogServiceIU = new Intent(this, SendLogService.class);
			// When the option is on, the log service is stopped before being started, so it always
			// restarts. A missing value counts as on.
			if (isAutomaticEnable) {
				this.stopService(sendLogServiceIU);
				this.startService(sendLogServiceIU);
			} else {
				this.stopService(sendLogServiceIU);
			}
			android.device.StringHelpers.logInfoValueLast("SendLogService ", "ServerPreference", isAutomaticEnable);
		}

		if (key.equals("auto_backup_purge_schedule")) {
			ListPreference autoBackupPurgeSchedule = (ListPreference) this.findPreference("auto_backup_purge_schedule");
			autoBackupPurgeSchedule.setSummary(autoBackupPurgeSchedule.getEntry());
		}
		if (key.equals("guaranteed_delivery_retry_interval")) {
			ListPreference pRetryInterval = (ListPreference) this.findPreference("guaranteed_delivery_retry_interval");
			pRetryInterval.setSummary(pRetryInterval.getEntry());

			// A missing retry interval counts as "2", which is on; only "0" broadcasts false.
			String value = PreferenceManager.getDefaultSharedPreferences(this).getString("guaranteed_delivery_retry_interval", "2");
			Intent i = new Intent("com.renvorio.doforms.android.services.pendingvalueevent");
			if (value.equals("0")) {
				i.putExtra("com.renvorio.doforms.android.services.pendingvalueevent", false);
			} else {
				i.putExtra("com.renvorio.doforms.android.services.pendingvalueevent", true);
			}
			sendBroadcast(i);
		}

		// The chosen language takes effect only after a restart, and a toast tells the user so.
		if (key.equals("language")) {
			ListPreference pLanguage = (ListPreference) this
					.findPreference("language");
			pLanguage.setSummary(pLanguage.getEntry());
			Toast.makeText(this, getResources().getString(R.string.language_effect_after_restart), Toast.LENGTH_LONG).show();
		}

		if (AppConstants.sendUpdates) {
			if (key.equals("auto_save_interval")) {
				ListPreference pAutoSaveIntervalGp = (ListPreference) this.findPreference("auto_save_interval");
				pAutoSaveIntervalGp.setSummary(pAutoSaveIntervalGp.getEntry());
			}
			if (key.equals("auto_save_formview_interval")) {
				EditTextPreference pAutoSaveIntervalFormView = (EditTextPreference) this
						.findPreference("auto_save_formview_interval");
				if (pAutoSaveIntervalFormView.getText().equals("")) {
					pAutoSaveIntervalFormView.setTitle(getString(R.string.auto_save_form_formview_dialog_title));
				} else {
					pAutoSaveIntervalFormView.setTitle(getString(R.string.auto_save_form_formview_title,
							pAutoSaveIntervalFormView.getText()));
				}
			}
		}
		if (key.equals("guaranteed_delivery_retry_interval")) {
		}
		if (key.equals("show_question_view_in_small_screen_mode")) {
			boolean bShowQuestionInSmallScreen =
						  PreferenceManager.getDefaultSharedPreferences(this).getBoolean("show_question_view_in_small_screen_mode",
																						 false);
			Preference pApplyTransparencyQuestionView =
						   this.findPreference("aplly_transparency_question_view");
			if (pApplyTransparencyQuestionView != null) {
				pApplyTransparencyQuestionView.setEnabled(bShowQuestionInSmallScreen);
			}
		}

		if (key.equals("imagescale")) {
			ListPreference imageScale = (ListPreference) this.findPreference(key);
			imageScale.setSummary(imageScale.getEntry());
		}

		if (key.equals("sort_review_by")) {
			ListPreference sortReviewBy = (ListPreference) this.findPreference(key);
			sortReviewBy.setSummary(sortReviewBy.getEntry());
		}

		if (key.equals("barcode_scanner")) {
			ListPreference barcodeScanner = (ListPreference) this.findPreference(key);
			barcodeScanner.setSummary(barcodeScanner.getEntry());

			final Resources res = getResources();
			final String[] barcodeScannerTypeValues =
						  res.getStringArray(R.array.barcode_scanner_types_values);
			Log.i("", "onSharedPreferenceChanged KEY_BARCODE_SCANNER:" + barcodeScanner.getValue());
			if (barcodeScanner.getValue().equals(barcodeScannerTypeValues[1]))
			{

			}
		}
		if(key.equals("backup_show_tab")){
			Intent bannerUpdateIntent = new Intent("org.raltalor.collect.android.preferences.serverpreferences.showhidesenttabevent");
			sendBroadcast(bannerUpdateIntent);
		}

		if (key.equals("purge_mobile_app_logs_schedule")) {
			ListPreference mobileAppLogSchdPref = (ListPreference) this.findPreference(key);
			mobileAppLogSchdPref.setSummary(mobileAppLogSchdPref.getEntry());
		}
	}

	/**
	 * Runs showOrHideImagesFromGallery off the UI thread with the stored hide flag, then closes
	 * the progress dialog. The result is TRUE on success and FALSE when an exception was caught
	 * and printed; the dialog is dismissed in both cases.
	 */
	public class UpdateTask extends AsyncTask<String, Void, Boolean>{

		@Override
		public Boolean doInBackground(String... urls) {
			try {
				boolean bHide = PreferenceManager.getDefaultSharedPreferences(ServerPreferences.this).getBoolean("hide_image_from_gallery", false);
				Log.d("", "doInBackground bHide:" + bHide);
				showOrHideImagesFromGallery(ServerPreferences.this, bHide);
			} catch (Exception ex) {
				ex.printStackTrace();
				return Boolean.FALSE;
			}

			return Boolean.TRUE;
		}

		@Override
		public void onPostExecute(Boolean result) {
			try {
				// progressDialog is the field set by the hide-images listener; an exception while
				// dismissing it is only printed.
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
}
