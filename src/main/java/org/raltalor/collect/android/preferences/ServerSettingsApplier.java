/*
 * Applies server-pushed mobile settings to local preferences in four groups. Each group is gated
 * by an allow-change flag whose position matches a keyMaps entry and, for groups 1 and 3, a
 * classMaps entry. applyMobileSettings copies each newer server value into the default preferences
 * and records its version in a separate private store. It then refreshes the tracking schedule,
 * may update the Zebra profile and sends the broadcasts it gathered. storeTemporarySettings
 * buffers the same keys in the static temporarySettings object so that applyTemporarySettings can
 * replay them later, and the remaining helpers read single preferences or keep the timestamp that
 * throttles update checks.
 */
package org.raltalor.collect.android.preferences;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseArray;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.ValueFilter;
import com.renvorio.doforms.android.activities.ZebraActivity;
import com.renvorio.doforms.android.app.App;
import com.renvorio.doforms.android.services.TrackingService;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.StringUtils;
import com.renvorio.doforms.android.utilities.TextUtils2;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.raltalor.collect.android.views.TrackingScheduleView;

public abstract class ServerSettingsApplier {
  /**
   * Local keys listed here are written with putBoolean. Any other mapped key is written as a
   * string, except speed_unit and tracking_accuracy, which are written as ints. A local key is
   * matched against this list ignoring case.
   */
  public static final String[] booleanKeys = new String[] {
    "portraitmode",
    "signature_auto_rotate_landscape",
    "aplly_transparency_question_view",
    "questionview_mode",
    "remember_mode",
    "copy_mode",
    "backup_show_tab",
    "automaticsendlog", 
    "automatic_app_ver_checking",
    "skip_auto_update_on_startup",
    "check_for_updates_before_opening",
    "use_gcm",
    "clear_auto_stamp",
    "auto_save_before_taking_picture",
        "show_navigation_bar",
        "show_page_view",
    "remove_signature",
    "prevent_bulk_signature_when_complete",
        "immediately_download_dispatch",
        "remove_save_option_from_menu",
        "check_for_updates_after_save_and_send",
        "check_for_updates_before_opening",
        "reset_remember_values_on_update",
        "doNotUpdateZebraProfile",
        "remove_save_and_send_option_from_menu",
        "remove_page_option_from_menu",
        "show_incomplete_tab",
        "show_complete_tab", 
        "allow_open_of_complete_form",
        "remove_save_as_complete_option_from_menu"
  };
  
  /**
   * Indexed 0 to 3 in the same order as the allow-change flags in applyMobileSettings and
   * storeTemporarySettings. Each map translates a server JSON key into the local preference key.
   */
  public static final SparseArray<Map<String /*server setting*/, String/*local setting*/>> keyMaps;
  /**
   * Uses the same group index and maps a local preference key to the action of an Intent that is
   * broadcast when that preference is applied. Only groups 1 and 3 have entries.
   */
  public static final SparseArray<Map<String /*local setting*/, String/*action broadcast*/>> classMaps;
  
  /**
   * Settings buffered by storeTemporarySettings and replayed by applyTemporarySettings. It stays
   * null until the first store with non-null input.
   */
  public static JSONObject temporarySettings = null;
  
  static {
    // Runs once, on first use of the class. The index used in each put must match the position of
    // that group's flag in the lastSetting arrays, or values would be gated by the wrong flag.
    keyMaps = new SparseArray<Map<String, String>>();
    classMaps = new SparseArray<Map<String, String>>();
    
    App app = App.instance;
    AppUtils.setGlobalContext(app);
    
    Map<String, String> mapKey = new HashMap<String, String>();
    mapKey.put("assDisplayPortraitMode", 
        "portraitmode");    
    mapKey.put("assDisplayApplyTransparency", 
        "aplly_transparency_question_view");
    mapKey.put("assDisplayFornListApp", 
        "formlistappearance");
    mapKey.put("ass",
        "signature_auto_rotate_landscape");
    mapKey.put("assDisplayShowQuestionView", 
        "questionview_mode");
    mapKey.put("assShowRememberOptionDrpDwn", 
        "remember_mode");
    mapKey.put("assShowCopyOptionDrpDwn", 
        "copy_mode");
        mapKey.put("assFormViewMenuShowNextBtn", 
                "show_navigation_bar");
      mapKey.put("assFormViewMenuShowPageView", 
        "show_page_view");
    keyMaps.put(0, mapKey);
    
    mapKey = new HashMap<String, String>();
    mapKey.put("assSupportAllowRemoteSupport", 
        "automaticsendlog");
    keyMaps.put(1, mapKey);
    
    mapKey = new HashMap<String, String>();
        mapKey.put("assBackupSettingsPurgeSchedule",
        "auto_backup_purge_schedule");
    mapKey.put("assBackupSettingsShowBackupTab",
        "backup_show_tab");   
    mapKey.put("assBackupSettingsClearAutoStamp",
        "clear_auto_stamp");
    mapKey.put("showIncompleteTab",
            "show_incomplete_tab");   
        mapKey.put("showCompleteTab",
            "show_complete_tab");    
    mapKey.put("allowOpenOfCompleteForms",
            "allow_open_of_complete_form");   
        keyMaps.put(2, mapKey);
    mapKey = new HashMap<String, String>();
    mapKey.put("assBehaviorAutoAppVersionChecking",
        "automatic_app_ver_checking");
    mapKey.put("assBehaviorSkipAutoUpd",
            "skip_auto_update_on_startup");
    mapKey.put("assBehaviorAutoUpdBefUsing",
            "check_for_updates_before_opening");
    mapKey.put("assBehaviorAutoSave",
        "auto_save_interval");
    mapKey.put("assBehaviorAutoSaveFVAfter",
    		"auto_save_formview_interval");
    mapKey.put("assBehaviorDispatchCheckInterval",
        "dispatch");
    mapKey.put("assImageScalingMode",
        "imagescale");
    mapKey.put("assBehaviorRetryInterval",
        "guaranteed_delivery_retry_interval");
    mapKey.put("assBehaviorTracking",
        "tracking");
    mapKey.put("assBehaviorTrackingSpeed",
        "speed_unit");
    mapKey.put("assBehaviorTrackingAccuracy",
        "tracking_accuracy");
    mapKey.put("assBehaviorUseGoogleNoti",
        "use_gcm");
    mapKey.put("assAutoSaveBeforeTakingPic",
        "auto_save_before_taking_picture");
    mapKey.put("mobilePurgeSignature",
        "remove_signature");
    mapKey.put("mobilePreventBulkSignatureWhenComplete",
        "prevent_bulk_signature_when_complete");  
    mapKey.put("assConnectionMode",
        "account_connection_mode");
    mapKey.put("assBehaviorPurgeMobleAppLogs",
        "purge_mobile_app_logs_schedule");        
    mapKey.put("mobileImmediatelyDownloadDispatches",
    		"immediately_download_dispatch");
    mapKey.put("removeSaveOptionFromMenu",
    		"remove_save_option_from_menu");
    mapKey.put("removeSaveAndSendOptionFromMenu",
    		"remove_save_and_send_option_from_menu");
    mapKey.put("removePagesOptionFromMenu",
    		"remove_page_option_from_menu");
    mapKey.put("removeSaveAsComplete",
    		"remove_save_as_complete_option_from_menu");    
    mapKey.put("assBehaviorTrackingSunStart",
        "SCHEDULE_TRACKING_1_START");
    mapKey.put("assBehaviorTrackingSunEnd",
        "SCHEDULE_TRACKING_1_END");
    mapKey.put("assBehaviorTrackingSunAction",
        "SCHEDULE_TRACKING_1_ACTION");
    mapKey.put("assBehaviorTrackingMonStart",
        "SCHEDULE_TRACKING_2_START");
    mapKey.put("assBehaviorTrackingMonEnd",
        "SCHEDULE_TRACKING_2_END");
    mapKey.put("assBehaviorTrackingMonAction",
        "SCHEDULE_TRACKING_2_ACTION");
    mapKey.put("assBehaviorTrackingTueStart",
        "SCHEDULE_TRACKING_3_START");
    mapKey.put("assBehaviorTrackingTueEnd",
        "SCHEDULE_TRACKING_3_END");
    mapKey.put("assBehaviorTrackingTueAction",
        "SCHEDULE_TRACKING_3_ACTION");
    mapKey.put("assBehaviorTrackingWedStart",
        "SCHEDULE_TRACKING_4_START");
    mapKey.put("assBehaviorTrackingWedEnd",
        "SCHEDULE_TRACKING_4_END");
    mapKey.put("assBehaviorTrackingWedAction",
        "SCHEDULE_TRACKING_4_ACTION");
    mapKey.put("assBehaviorTrackingThuStart",
        "SCHEDULE_TRACKING_5_START");
    mapKey.put("assBehaviorTrackingThuEnd",
        "SCHEDULE_TRACKING_5_END");
    mapKey.put("assBehaviorTrackingThuAction",
        "SCHEDULE_TRACKING_5_ACTION");
    mapKey.put("assBehaviorTrackingFriStart",
        "SCHEDULE_TRACKING_6_START");
    mapKey.put("assBehaviorTrackingFriEnd",
        "SCHEDULE_TRACKING_6_END");
    mapKey.put("assBehaviorTrackingFriAction",
        "SCHEDULE_TRACKING_6_ACTION");
    mapKey.put("assBehaviorTrackingSatStart",
        "SCHEDULE_TRACKING_7_START");
    mapKey.put("assBehaviorTrackingSatEnd",
        "SCHEDULE_TRACKING_7_END");
    mapKey.put("assBehaviorTrackingSatAction",
        "SCHEDULE_TRACKING_7_ACTION");  
    // From here on, several entries map a server key to the same local key, so those values are
    // stored under their server names.
    mapKey.put("assRetrieveAction",
    		"assRetrieveAction");
    mapKey.put("assRetrieveCreateDate",
    		"assRetrieveCreateDate");        
    mapKey.put("assRetrieveLastNDays",
    		"assRetrieveLastNDays");
    mapKey.put("assMobileSettingRetrieve",
    		"assMobileSettingRetrieve");
    mapKey.put("assBehaviorCheckForUpdateSaveAndSend",
    		"check_for_updates_after_save_and_send");
    mapKey.put("assBehaviorCheckUpdateBeforeOpenForm",
    		"check_for_updates_before_opening");
    mapKey.put("assBehaviorOnlyCheckAgainForUpdateAfter",
    		"check_for_updates_interval");
    mapKey.put("resetMemberOnUpdate",
    		"reset_remember_values_on_update");    
    mapKey.put("doNotUpdateZebraProfile",
    		"doNotUpdateZebraProfile");
    mapKey.put("geofence",
    		"geofence");
    mapKey.put("Geofence",
    		"Geofence");
      mapKey.put("mobileSettingsTrackOn", 
    		  "mobileSettingsTrackOn");
      mapKey.put("mobileSettingsVariable", 
    		  "mobileSettingsVariable");
      mapKey.put("mobileSettingsVariableValue", 
    		  "mobileSettingsVariableValue");
    keyMaps.put(3, mapKey);
        
    mapKey = new HashMap<String, String>();
    mapKey.put("dispatch", 
        "com.renvorio.doforms.android.services.valueevent");
    mapKey.put("tracking", 
        "com.renvorio.doforms.android.services.trackingevent");
    mapKey.put("sendcompletedata", 
        "com.renvorio.doforms.android.services.send.displayevent");
    mapKey.put("use_gcm", 
        "com.renvorio.doforms.android.utilities.GCMUtils");
    classMaps.put(3, mapKey);
    
    mapKey = new HashMap<String, String>();
    mapKey.put("automaticsendlog", 
    		"com.renvorio.doforms.android.services.remotesendlog");
    classMaps.put(1, mapKey);
  }

  /**
   * Synchronized on the class, so two payloads are never applied at the same time. A JSONException
   * from reading a flag or a version escapes before either editor is committed.
   */
  public synchronized static void applyMobileSettings(
      Context context,
      JSONObject mobileSettings) throws JSONException {
    
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor editor = sp.edit();
    
    // A separate private store, named after this class, that holds only the last applied version
    // of each server key. clearSettings wipes it.
    SharedPreferences spv = context.getSharedPreferences(
        ServerSettingsApplier.class.getName(), Context.MODE_PRIVATE);
    SharedPreferences.Editor editorv = spv.edit();
    
    // Position i selects group i in keyMaps and classMaps. A group is processed whenever its flag
    // key is present, whatever the flag's value; the value itself is stored as a boolean.
    String[] lastSetting = new String[] {
        "assDisplayAllowMobileUserChange",
        "assSupportAllowMobileUserChange",
        "assBackupSettingsAllowMobileUserChange",
        "assBehaviorAllowMobileUserChange"
    };
    
    final SparseArray<Map<String, String>>  keyMaps = ServerSettingsApplier.keyMaps;
    ArrayList<Intent> ltIntent = new ArrayList<Intent>();
    
    // Read before any change, so the final comparison can tell whether this payload switched GPS
    // tracking on or off.
    boolean prevTracking = AppUtils.isGPSTrackingOn(context);
    for (int i = 0; i < lastSetting.length; i++) {
      if (mobileSettings.has(lastSetting[i])) {
        String isMobileSettings = lastSetting[i];
        editor.putBoolean(isMobileSettings, mobileSettings.getBoolean(isMobileSettings));
        // Groups 0 and 2 have no broadcast map, so an empty map keeps the later lookup free of
        // null checks.
        Map<String, String> classMap = classMaps.get(i);
        if (classMap == null) classMap = new HashMap<String, String>();
        for (String key: keyMaps.get(i).keySet()) {
          
          if (!mobileSettings.has(key)) continue;
          String verKey = key + "Ver"; // Versioning mechanism to determine if a field needs to be changed

          // A missing server version counts as -1 and a missing local one as 0, so an unversioned
          // key is skipped unless it is force-updated below. Example: server 3 and local 2 applies
          // the value and stores 3, while server 2 and local 2 skips it.
          int mobileSettingsVer = mobileSettings.has(verKey) ?
              mobileSettings.getInt(verKey) : -1;

          int localSettingsVer = spv.getInt(verKey, 0);
          
          String prefKey = keyMaps.get(i).get(key);
          if (prefKey.equals("auto_save_formview_interval")) {
        	  Log.i("a", "applyMobileSettingsChanged autosave server value: [" + mobileSettings.getString(key) + "] local val:" +
        	     sp.getString("auto_save_formview_interval", "?")
        			  );        
          }
          Log.d("a", String.format("key: %3$s - server version: %1$d ----- local version: %2$d",
        	  mobileSettingsVer, localSettingsVer, key));
          
          String checkUpdateBeforeAPI = "assBehaviorCheckUpdateBeforeOpenForm";
        
          String val;
          
          // Both server keys feed check_for_updates_before_opening. When the newer key carries a
          // non-blank value, that key wins and this older one is ignored.
          if (key.equals("assBehaviorAutoUpdBefUsing") 
        	&& mobileSettings.has(checkUpdateBeforeAPI)
        	) {
        	/*
        	 * Checking for update before opening values
        	 * */
        	val = mobileSettings.getString(checkUpdateBeforeAPI);
        	
        	if (val != null && !val.trim().equals("")) {
            	Log.i("a", "applyMobileSettingsChanged do not use " + key + " due to " + checkUpdateBeforeAPI
            			+ " has value " + val);        		
                continue;
            	
        	}
        	
          }
          
          // These four keys are applied on every call, whatever their versions.
          if (key.equals("doNotUpdateZebraProfile") ||
              key.equals("geofence") || 
              key.equals("Geofence") ||
              key.equals("assBehaviorCheckForUpdateSaveAndSend")            
          ) {
            // force update
          } else if (localSettingsVer >= mobileSettingsVer) {
			// An up-to-date skip-on-startup key is still applied once. The
			// force_update_skip_auto_update_on_startup flag set below then blocks reapplying it at
			// the same version.
			if (!key.equals("assBehaviorSkipAutoUpd")) {
				continue;
			}
			
			boolean skipStartupFlag = sp.getBoolean(
					"force_update_skip_auto_update_on_startup",
					false);
			Log.i("a", "Is forced Update Skip auto-update on startup ?"
					+ skipStartupFlag);

			if (skipStartupFlag)
				continue;
			
			Log.d("a", "Force update Skip auto-update on startup flag");
			editor.putBoolean("force_update_skip_auto_update_on_startup",
						true);
          }
          // Cycle those keys that might be blank
          String localValue = mobileSettings.getString(key);
          // Blank server values are not written and record no version, so the local value stays as
          // it was. The two interval keys named here are the exception and may be set to an empty
          // string.
          if (!localValue.trim().equals("")
        		  || key.equals("assBehaviorAutoSaveFVAfter") // to allow value for the key
        		  || key.equals("assBehaviorOnlyCheckAgainForUpdateAfter")) {
              val = localValue;
              
              prefKey = keyMaps.get(i).get(key); // Java key to use
              boolean isBooleanKey = false;
              // Boolean.valueOf gives true only for "true" in any case, so text such as "1" stores
              // false.
              for (String bKey: booleanKeys) {
                if (bKey.equalsIgnoreCase(prefKey)) {
                  isBooleanKey = true;
                  break;
                }
              }
           
              if (isBooleanKey) {
                        editor.putBoolean(prefKey,Boolean.valueOf(val));
              } else {
                // Any value other than mph or km/h writes nothing, but the version is still
                // recorded below.
                if (prefKey.equals("speed_unit")) {
                  if ("mph".equals(val)) {
                    editor.putInt(prefKey, 1);
                  } else if ("km/h".equals(val)) {
                    editor.putInt(prefKey, 0);
                  }
                } else if (prefKey.equals("tracking_accuracy")) {
                  // A non-numeric accuracy makes Integer.parseInt throw NumberFormatException,
                  // which leaves the method before either editor is committed.
                  editor.putInt(prefKey, Integer.parseInt(val));
                } else {
                  if (prefKey.equals("purge_mobile_app_logs_schedule") &&
                		  "Do not purge".equals(val)) {
                	  editor.putString(prefKey, "1000000");
                  } else {
                      editor.putString(prefKey, val);
                      if (prefKey.equals("assRetrieveAction") ||
                    		  prefKey.equals("assRetrieveCreateDate")) {
                        editor.putString(prefKey + "Bak", val);                    	  
                      }
                  }
                }
              }
              
              // set version
              editorv.putInt(verKey, mobileSettingsVer);

              // The version was recorded just above, and only for values that passed the blank
              // check. A broadcast is queued when the local key has an action in this group's
              // classMap, and the action string itself serves as the name of the boolean extra.
              String runService = classMap.get(prefKey);          
              if (runService != null) {
                Intent in = new Intent(runService);
                // A value of "0" or "false" means off. The send display service is then stopped at
                // once and gets no broadcast, while any other action gets a false extra. Every
                // other value gets a true extra.
                if ("0".equals(val) || "false".equalsIgnoreCase(val)) {
                	if (runService.equals("com.renvorio.doforms.android.services.send.displayevent")) {
                        context.stopService(in);
                        continue;
                	} else in.putExtra(runService, false);
                } else in.putExtra(runService, true);
                ltIntent.add(in);
              }
          } // end value must not be blank
          
        }
      }
    }
    // The versions are committed first and the values second. Both commits happen before
    // updateTrackingSchedule reads tracking_schedule back from the default preferences.
    editorv.commit();
    editor.commit();
    
    updateTrackingSchedule(context, ltIntent);
    // Apply any other specific settings, e.g., zebra profile  
    boolean newTracking = AppUtils.isGPSTrackingOn(context);
    
    Log.d("a", "applySettingFromTemporary Tracking prev:" + prevTracking + 
    		", new:" + newTracking);    
    // When the tracking state changed, intents matched by ValueFilter(5) are removed, and one
    // tracking intent carrying the new state is appended.
    if (prevTracking != newTracking) {
    	ltIntent.removeIf(new ValueFilter(5));    	
        Intent inTracking = new Intent("com.renvorio.doforms.android.services.trackingevent");
        inTracking.putExtra("com.renvorio.doforms.android.services.trackingevent", newTracking);
        ltIntent.add(inTracking);
    }
    
    // On Zebra devices, the profile is refreshed unless the doNotUpdateZebraProfile preference is
    // true.
    if (ZebraActivity.isZebraDevice(context) &&
    	!isZebraProfileNotUpdated(context)) 	
 	   ZebraActivity.updateProfile(context, false);
    
    // Broadcasts go out only after both commits, in the order they were queued.
    for (Intent in: ltIntent) {
        context.sendBroadcast(in);
    }
    
  }
  
  /**
   * A JSONException is printed and swallowed. temporarySettings is not cleared here, so every call
   * replays the whole buffer.
   */
  public static void applyTemporarySettings(Context context) {
    Log.d("a", "applySettingFromTemporary: " + temporarySettings);
    if (temporarySettings == null) return;
    
    try {
      applyMobileSettings(context, temporarySettings);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Merges into temporarySettings, so values from earlier calls remain unless a later payload has
   * the same key. A null mobileSettings leaves everything unchanged, including extra.
   */
  public static void storeTemporarySettings(
      JSONObject mobileSettings, 
      JSONObject extra) throws JSONException {
    
    if (mobileSettings == null) return;
    
    if (temporarySettings == null) {
      temporarySettings = new JSONObject();
    }
    
    String[] lastSetting = new String[] {
        "assDisplayAllowMobileUserChange",
        "assSupportAllowMobileUserChange",
        "assBackupSettingsAllowMobileUserChange",
        "assBehaviorAllowMobileUserChange"
    };
    
    final SparseArray<Map<String, String>>  keyMaps = ServerSettingsApplier.keyMaps;

    // Row i lists group i's allow flag followed by all of that group's server keys, so flags and
    // values are copied the same way.
    String[][] allowData = new String[lastSetting.length][];
    
    
    for (int i = 0; i < allowData.length; i++) {
      
      Set<String> lst = keyMaps.get(i).keySet();
      allowData[i] = new String[lst.size() + 1];
      allowData[i][0] = lastSetting[i];
      int indx = 1;
      for (String s: lst) {
        allowData[i][indx] = s;
        indx++;
      }
    }

    
    for (int i = 0; i < allowData.length; i++) {
      for (String s: allowData[i]) {
        if (mobileSettings.has(s)) {
          temporarySettings.put(s, mobileSettings.get(s));
        }
        
        // Version entries are copied independently of their values, so a payload carrying only a
        // version still updates the buffer.
        String verKey = android.device.StringHelpers.suffixed(s, "Ver"); // Versioning mechanism to determine if a field needs to be changed

        if (mobileSettings.has(verKey)) {
          int mobileSettingsVer = mobileSettings.getInt(verKey);
          temporarySettings.put(verKey, mobileSettingsVer);
        }
      }
    }
    
    // When extra is non-null, every buffered entry is copied into it, not just the entries from
    // this call.
    if (extra == null) return;
    JSONArray keys = temporarySettings.names();
    // names() is null when nothing has been stored yet
    if (keys == null) return;
    for (int i = 0; i < keys.length(); i++) {
      String k = keys.getString(i);
      extra.put(k, temporarySettings.get(k));
    }
    
  }

  public static void clearSettings(Context context) {
    // Clear the version number so that old settings can be applied
    SharedPreferences mSettings = context.getSharedPreferences(
        ServerSettingsApplier.class.getName(), Context.MODE_PRIVATE);
    // Only the version store is cleared, and the applied preference values stay. Afterwards local
    // versions read as 0, so the next applyMobileSettings reapplies keys whose server version is
    // above 0, while unversioned keys (-1) are still skipped.
    mSettings.edit().clear().commit();
  }

  public static boolean isUpdateOnStartupEnabled(Context context) {
	  SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	  
	  // A never-written preference reads as false, so startup checks are enabled by default.
	  boolean skipStartUp = prefs.getBoolean("skip_auto_update_on_startup", 
			  false);
	  boolean checkForUpdatesOnStartup = !skipStartUp;
	  
	  android.device.StringHelpers.logInfoValueLast("Check for updates on Startup ", "a", checkForUpdatesOnStartup);
	  
	  return checkForUpdatesOnStartup;
  }

  public static boolean shouldResetRememberValues(Context ctxt) {
	  SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctxt);
	  
	  // Defaults to true, so remember values are reset unless false has been stored.
	  boolean shouldReset = prefs.getBoolean("reset_remember_values_on_update", true);
	  
	  android.device.StringHelpers.logInfoValueLast("Reset remember values on update ", "a", shouldReset);
	  
	  return shouldReset;
  }

  public static boolean isZebraProfileNotUpdated(Context ctxt) {
	  SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctxt);	
	  
	  // Defaults to false, so the profile is updated unless true has been stored.
	  Boolean isNotUpZeProfile =  prefs.getBoolean("doNotUpdateZebraProfile", Boolean.FALSE);
	  Log.i("a", TextUtils2.buildStringWithFlag("isNotUpdateZebraProfile ", ", contains:", isNotUpZeProfile).
			  append(prefs.contains("doNotUpdateZebraProfile")).toString());
	  return isNotUpZeProfile;
	  
  }
  
  public static void updateTrackingSchedule(Context ctxt, ArrayList<Intent> lt) {
	  // Builds one schedule per entry of the days_of_week resource, numbered from 1. Each is
	  // initialised from preferences, and all are joined with ";" into one string for comparison.
	  int nDay = ctxt.getResources().getStringArray(R.array.days_of_week).length;
	  TrackingScheduleView.Schedule[] ltSched = new TrackingScheduleView.Schedule[nDay];  
	  
	  for (int i = 0; i < nDay; i++) {
		  ltSched[i] = new TrackingScheduleView.Schedule();
		  ltSched[i].setDay(i+1); // index + 1 = day
		  ltSched[i].initFromPrefs(ctxt);
	  }
	  
	  String settingInMobile = StringUtils.merge(";", ltSched);	
	  SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctxt);	
	  	  
	  // Used only to build the fallback string when tracking_schedule has never been saved. It
	  // always has seven days, whatever the length of the resource array used above.
	  TrackingScheduleView.Schedule[] defaultMobileSched = new TrackingScheduleView.Schedule[7]; // 7 days
	  for (int i = 0; i < defaultMobileSched.length; i++) {
		  defaultMobileSched[i] = new TrackingScheduleView.Schedule();
		  defaultMobileSched[i].setDay(i+1);
	  }

	  String currentSched = prefs.getString("tracking_schedule", StringUtils.merge(";", defaultMobileSched));
	  SharedPreferences.Editor editor =  prefs.edit();
	  
	  Log.i("a", "updateTrackingSchedule CUR Sched.:" +currentSched);
	  Log.i("a", "updateTrackingSchedule NEW Sched.:" +settingInMobile);
	  
	  // Nothing is written or queued when the merged string is unchanged. A tracking intent is
	  // queued only while tracking is on. It goes into the caller's list, which the caller
	  // broadcasts.
	  if (!currentSched.equals(settingInMobile))  {
		  
		  editor.putString("tracking_schedule", settingInMobile);
		  editor.commit();
		  
		  if (AppUtils.isGPSTrackingOn(ctxt))  {
			  Intent inTracking = new Intent("com.renvorio.doforms.android.services.trackingevent");
			  inTracking.putExtra("com.renvorio.doforms.android.services.trackingevent", true);			  
			  lt.add(inTracking);			  
		  }
		  
		  TrackingService.isInSleep(TrackingScheduleView.Schedule.getNearestSchedules(ltSched));
	  }
  }
  
  /**
   * Returns true when no interval or no earlier check time is stored; a blank, zero or unparsable
   * interval counts as none. Otherwise it returns true only once the interval, in hours, has
   * passed since saveLastTimeCheckForUpdates last ran.
   */
  public static boolean canCheckForUpdates(Context ctxt) {
	  int duration = 0;
	  long lastTime = 0;
	  try {
		  SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctxt);
		  int defaultVal = 0;
		  String dur = prefs.getString("check_for_updates_interval", "0");
		  Log.i("a", "getCheckForUpdatesInterval value: [" + dur + "]");
		  // A blank string keeps 0. Non-numeric text throws into the catch below and also leaves
		  // duration at 0.
		  if (!dur.equals("")) defaultVal = Integer.parseInt(dur);  
		  duration = defaultVal;
	  } catch (Exception e) {
		  e.printStackTrace();
	  }


	  try {
		  SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctxt);
		  long defaultVal = 0L;
		  lastTime = prefs.getLong("last_time_check_for_updates", defaultVal);  
	  } catch (Exception e) {
		  e.printStackTrace();
	  }

	  if (duration == 0 || lastTime == 0) {
		  Log.i("a", "Can check for updates: true");
		  return true;
	  }
      Calendar cal = Calendar.getInstance();
      Date currentTime = cal.getTime();


      SimpleDateFormat sdfTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
      Date lastTimeUpdated = new Date(lastTime);

      // Evaluated as the int 3,600,000 and then widened to long, so hrs*duration is long
      // arithmetic and cannot overflow for any int interval.
      long hrs = 1000*60*60;
      long dura = currentTime.getTime() - lastTime;

	  
		  Log.i("a", "Can check for updates : " + 
				  "Last time updated: " + sdfTime.format(lastTimeUpdated));
		  Log.i("a", "Can check for updates : " + 
				  "Current time: " + sdfTime.format(currentTime));
		  Log.i("a", "Can check for updates : " + 
				  "Duration in milliseconds : " + dura + " = " + (dura/hrs) + " hours");
		  Log.i("a", "Can check for updates : " + 
				  "Only check for updates after : " + duration + " hour(s)");	  
	  

	  // Example: an interval of 6 with the last check 4 hours ago gives 14,400,000 < 21,600,000,
	  // so the result is false. A clock set back before lastTime makes dura negative, which also
	  // returns false.
	  if (dura < (hrs*duration)) {
		  Log.i("a", "Can check for updates: false");
	  	  return false;
	  }
	  
	  Log.i("a", "Can check for updates: true");
	  
	  return true;
}

  	/**
  	 * Stores the current epoch time in milliseconds as last_time_check_for_updates, the value that
  	 * canCheckForUpdates measures from.
  	 */
  	public static void saveLastTimeCheckForUpdates(Context ctxt) {
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctxt);
	    SharedPreferences.Editor editor =  prefs.edit();
        Calendar cal = Calendar.getInstance();
        Date currentTime = cal.getTime();
        Log.i("a", "saveLastTimeCheckForUpdates :" + currentTime);
        editor.putLong("last_time_check_for_updates", currentTime.getTime());
        editor.commit();
	  
  	}
}
