package com.renvorio.doforms.android.utilities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowInsetsCompat;
import com.renvorio.doforms.android.utilities.Paths;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.services.DispatchDataService;
import com.renvorio.doforms.android.services.SendCompletedDataService;
import com.renvorio.doforms.android.utilities.ToggleRegistry;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.instance.TreeElement;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;
import org.raltalor.collect.android.preferences.ServerPreferences;
import org.w3c.dom.DOMException;
import org.w3c.dom.NamedNodeMap;

public final class AppUtils {
    public static final AppUtils INSTANCE = new AppUtils();

    // Pattern of a valid e-mail address
    public static final Pattern EMAIL_PATTERN = Pattern
            .compile("([^\\@\\s]+)\\@([^\\@\\s]+)(\\.([^\\@\\s]+))+");

    public static final String DEVICE_ID;

    public static boolean initialized;

    public static final String LOGON_CONFIRM;
    public boolean cancelled = false;

    /**
     * Two-step handshake: the server flag must read "true", then the clear call must also answer
     * "true"; only then are the local saved instances deleted. Every failure is printed and
     * swallowed, so the method never throws and the closing summary log always runs.
     */
    public static void clearSavedOrSubmissionLog(Context context) {
        FileInputStream fis = null;
        int[] log = {0, 0};
        try {
            String flagUrl = "https://devicemgmt.example/api/DeviceManagementApi/FlagSubmissionLog/" +
                    AppUtils.INSTANCE.getEncodedAccount(AppUtils.INSTANCE.getPhoneNumber2(context));

            org.raltalor.collect.android.utilities.a.j(Paths.dataDir);

            // Removed first so the file read below holds only this call's response, never a
            // leftover one.
            String path = Paths.dataDir + "deletesaved.xml";
            if (new File(path).exists()) {
                new File(path).delete();
            }
            Log.i("CommonUtils", "clearSavedOrSubmisionLog GET flag url:" + flagUrl);
            boolean res = AppUtils.INSTANCE.downloadFileToTemp(flagUrl, path, null, 60000);
            if (res) {
                fis = new FileInputStream(new File(path));

                StringBuffer sfile = new StringBuffer("");
                byte[] b = new byte[1024];
                int n;
                while ((n = fis.read(b)) != -1) {
                    sfile.append(new String(b, 0, n));
                }
                Log.i("CommonUtils", "clearSavedOrSubmisionLog flag:" + sfile.toString());
                // Exact match after lowercasing with no trim, so "TRUE" counts but "true\n" or "
                // true" reads as false.
                boolean isFlagEnabled = "true".equals(sfile.toString().toLowerCase()) ? true : false;

                if (isFlagEnabled) {
                    String clearFlagUrl = "https://devicemgmt.example/api/DeviceManagementApi/ClearFlagSubmissionLog/" +
                            AppUtils.INSTANCE.getEncodedAccount(AppUtils.INSTANCE.getPhoneNumber2(context));

                    // Same path as the flag download, so the clear response overwrites the flag
                    // response in place.
                    res = AppUtils.INSTANCE.downloadFileToTemp(clearFlagUrl, path, null, 60000);
                    if (!res) {
                        Log.e("CommonUtils", "clearSavedOrSubmisionLog set flag failed url:" + clearFlagUrl);
                    } else {
                        // The first stream is closed before fis is reassigned; the finally block
                        // closes only the stream held last.
                        fis.close();
                        fis = new FileInputStream(new File(path));

                        b = new byte[1024];
                        StringBuffer sfileClear = new StringBuffer("");
                        while ((n = fis.read(b)) != -1) {
                            sfileClear.append(new String(b, 0, n));
                        }
                        Log.i("CommonUtils", "clearSavedOrSubmisionLog CLEAR flag result:"
                                + sfileClear.toString() + ", url:" + clearFlagUrl);
                        isFlagEnabled = "true".equals(sfileClear.toString().toLowerCase()) ? true : false;

                        if (isFlagEnabled) {
                            org.raltalor.collect.android.database.b_2 fda = new org.raltalor.collect.android.database.b_2(context);
                            fda.Q1();
                            Cursor cursor = fda.p0();
                            try {
                                if (cursor.getCount() > 0) {
                                    Log.i("CommonUtils", "clearSavedOrSubmisionLog count: " + cursor.getCount());
                                    // Reads from the current position with no moveToFirst, so this
                                    // relies on the cursor from p0 already sitting on its first
                                    // row.
                                    while (!cursor.isAfterLast()) {
                                        String instanceID = cursor.getString(cursor.getColumnIndex("_id"));
                                        String instanceUri = cursor.getString(cursor.getColumnIndex("path"));
                                        boolean isExists = fda.Q(Long.valueOf(instanceID));
                                        File file = new File(instanceUri);
                                        boolean resFD = org.raltalor.collect.android.utilities.a.n(file.getParent());
                                        Log.i("CommonUtils", "clearSavedOrSubmisionLog id: " + instanceID +
                                                ", res:" + isExists + ", " + file.getParent() + ", resFd:" + resFD);
                                        // Counts rows visited, whether or not the calls on that
                                        // row succeeded.
                                        log[0] = log[0] + 1;
                                        cursor.moveToNext();
                                    }
                                } else {
                                    Log.i("CommonUtils", "clearSavedOrSubmisionLog no record");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                // Runs even when handling a row throws; the cursor is closed and
                                // fda.p() called before leaving.
                                if (cursor != null && ! cursor.isClosed()) {
                                    cursor.close();
                                }
                                fda.p();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        Log.i("CommonUtils", "clearSavedOrSubmisionLog folders:" + log[0] +
                ", log:" + log[1]);
    }

    /**
     * Returns "" when the key was never stored; the "0" default is never reached because of the
     * contains check. Callers compare against "1" and "2".
     */
    public static String getDemoPaidStatus(Context context) {
        String status = "";
        SharedPreferences settings_prefs = context.getSharedPreferences("DemoPaidStatusPref",
                Context.MODE_PRIVATE);

        if (settings_prefs.contains("DemoPaidStatus")) {
            status = settings_prefs.getString("DemoPaidStatus", "0");
        }

        Log.i("CommonUtils", "getDemoPaidStatus: status:" + status);
        return status;
    }

    /**
     * Returns the smaller of the two counts. Example: n gives 5 and i gives 3, so 3 is returned.
     */
    public static int getVariableCountRepeat(FormIndex formIndex, org.elrovex.form.api.c_2 formEntryModel) {
        int maxrep = formEntryModel.n(formIndex);
        int varcount = formEntryModel.i(formIndex);
        if (AppConstants.isOffline) {
            Log.i("CommonUtils", "getVariableCountRepeat maxRep: " + varcount + ", varcount: " + maxrep);
        }
        if (maxrep > varcount) {
            maxrep = varcount;
        }

        if (AppConstants.isOffline) {
            Log.i("CommonUtils", "getVariableCountRepeat ret: " + maxrep);
        }

        return maxrep;
    }

    public static boolean isRemoveSaveOptionFromMenu(Context context) {
        SharedPreferences settings_prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        int ignored = ServerPreferences.g;
        boolean ret = settings_prefs.getBoolean(
                "remove_save_option_from_menu",
                false);
        Log.i("CommonUtils", "isRemoveSaveOptionFromMenu: " + ret);

        return ret;
    }

    /**
     * Stores both the derived name and the raw URL; commit writes synchronously, so both are
     * persisted before return.
     */
    public static void saveDataCenter(Context context, String dataCenterUrl) {
        Log.i("CommonUtils", "saveDateCenter: dataCenterUrl:" + dataCenterUrl);
        String dataCenter = AppUtils.INSTANCE.getDataCenterName(context, dataCenterUrl);
        Log.i("CommonUtils", "saveDateCenter: dataCenter: " + dataCenter);

        SharedPreferences.Editor editor = context.getSharedPreferences(
                PreferenceManager.getDefaultSharedPreferencesName(context), 0).edit();
        int ignored = ServerPreferences.g;
        editor.putString("data_center", dataCenter);
        editor.putString("data_center_url", dataCenterUrl);
        editor.commit();
    }

    /**
     * A stringer that does not yet hold one complete object fails to parse; the exception is only
     * printed.
     */
    public static void handleJsonStringer(JSONStringer js) {
        try {
            JSONObject jo = new JSONObject(js.toString());

            clearJsonObject(jo);

        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Fallback order: telephony device id, then the secure Android id (also when phone-state
     * permission is denied), then the Wi-Fi MAC. The result can still be null.
     */
    public static String getDeviceID(Context context) {
        String deviceID = "";
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);

        try {
            deviceID = telephonyManager.getDeviceId();
            if (StringUtils.isBlankOrNull(deviceID)) {
                deviceID = AppUtils.INSTANCE.getSecureAndroidId(context);
            }
        } catch (SecurityException e) {
            Log.e("CommonUtils", "getDeviceID SecurityException");
            deviceID = AppUtils.INSTANCE.getSecureAndroidId(context);
        }

        if (deviceID == null || deviceID.equals("")) {
            // Detect connection type and fetch MAC address
            WifiManager wm = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);
            deviceID = wm.getConnectionInfo().getMacAddress();
            // Android reports this fixed MAC to apps instead of the real one, so a second lookup
            // is tried.
            if ("02:00:00:00:00:00".equals(deviceID)) {
                deviceID = AppUtils.INSTANCE.getMacAddress2(deviceID);
            }
        }

        return deviceID;
    }

    /**
     * Same fallback chain as getDeviceID but without the fixed-MAC check, so the placeholder MAC
     * counts as present here.
     */
    public static boolean hasPhoneNumberOrIMEI(Context context) {
        boolean ret = false;
        String deviceID = "";
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);

        try {
            deviceID = telephonyManager.getDeviceId();
            if (StringUtils.isBlankOrNull(deviceID)) {
                deviceID = AppUtils.INSTANCE.getSecureAndroidId(context);
            }
        } catch (SecurityException e) {
            e.printStackTrace();
            deviceID = AppUtils.INSTANCE.getSecureAndroidId(context);
        }
        if (deviceID == null || deviceID.equals("")) {
            // Detect connection type and fetch MAC address
            WifiManager wm = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);
            deviceID = wm.getConnectionInfo().getMacAddress();
            if (deviceID == null || deviceID.equals("")) {
                ret = false;
            } else {
                ret = true;
            }
        } else {
            ret = true;
        }
        Log.i("CommonUtils", "hasPhoneNumberOrIMEI ret:" + ret);

        return ret;
    }

    /**
     * Returns path strings: app logs, then start files, then the extra entries. spcifiedPaths is
     * "|"-separated; each entry is trimmed and empty entries are skipped. Duplicate paths are
     * added once.
     */
    public static ArrayList collectLogFiles(Context context, int minSize, Date start, Date end,
                                            String spcifiedPaths) {
        ArrayList retLogs = new ArrayList();
        collectMatchingFiles(new File(Paths.logDir),
                context.getString(R.string.app_name),
                minSize, start, end, retLogs, ".log", ".bak");
        collectMatchingFiles(new File(Paths.startFile).getParentFile(),
                "start",
                minSize, start, end, retLogs, ".txt", ".bak");
        if (! StringUtils.isBlankOrNull(spcifiedPaths)) {
            String[] directories = spcifiedPaths.split("\\|");
            for (String directory : directories) {
                directory = directory.trim();
                if (!directory.equals("")) {
                    File file = new File(directory);
                    if (file.isDirectory()) {
                        // Only non-directory entries returned by a.t are kept.
                        for (String path : (ArrayList<String>) org.raltalor.collect.android.utilities.a.t(file.getPath())) {
                            file = new File(path);
                            if (file.isDirectory()) continue;

                            if (!retLogs.contains(path)) {
                                retLogs.add(path);
                            }
                        }
                    } else if (file.isFile()) {
                        if (!retLogs.contains(file.getPath())) {
                            retLogs.add(file.getPath());
                        }
                    } else if (!file.exists()) {
                        // Entries that exist but are neither file nor directory are ignored
                        // without a log.
                        Log.e("CommonUtils", "collectLogFiles not existed:" + directory);
                    }
                }
            }
        }

        return retLogs;
    }

    /**
     * Does nothing unless isSoftkeyControlNeeded is true.
     */
    public static void hideSoftInput(View view) {
        if (isSoftkeyControlNeeded()) {
            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(
                    view.getWindowToken(), 0);

            Log.i("CommonUtils", "hideSoftInput");
        }
    }

    /**
     * The value is kept as a string; only exactly "true" gives true.
     */
    public static boolean isMobileRetrieveReadOnly(Context context) {
        boolean ret = false;
        SharedPreferences settings_prefs = context.getSharedPreferences("AccountFlavorPref",
                Context.MODE_PRIVATE);

        if (settings_prefs.contains("mobileRetrieveIsReadOnly")) {
            if ("true".equals(settings_prefs.getString("mobileRetrieveIsReadOnly", "false"))) {
                ret = true;
            }
        }

        return ret;
    }

    public static void traceLocationPerms(Context context) {

        boolean enabled = (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED);
        Log.i("CommonUtils", "traceLocationPerms ACCESS_FINE_LOCATION:" + enabled);
        enabled = (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED);
        Log.i("CommonUtils", "traceLocationPerms ACCESS_COARSE_LOCATION:" + enabled);
        enabled = (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                == PackageManager.PERMISSION_GRANTED);
        Log.i("CommonUtils", "traceLocationPerms ACCESS_BACKGROUND_LOCATION:" + enabled);
    }

    public static void hideSystemBars(Activity activity) {
        Log.d("CommonUtils", "hideSystemBars " + activity.getClass().getSimpleName() +
                ", SDK_INT:" + Build.VERSION.SDK_INT +
                ", MODEL:" + Build.MODEL);

        // Applies only from SDK 35 up; older versions are left unchanged.
        if (Build.VERSION.SDK_INT > 34) {
            androidx.core.view.E_2 insetsController = new androidx.core.view.E_2(activity.getWindow(),
                    activity.getWindow().getDecorView());

            // hide the status bar and navigation bar
            insetsController.a(WindowInsetsCompat.Type.statusBars());
            insetsController.a(WindowInsetsCompat.Type.navigationBars());

            insetsController.b();
        }
    }

    public static boolean isTryWithoutSigningUp(Context context) {
        boolean ret = false;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        ret = sp.getBoolean("TryWithoutSigningUpRef", false);
        Log.i("CommonUtils", "tryWithoutSigningUp: " + ret);
        return ret;
    }

    /**
     * Base64 DEFAULT adds line breaks and a trailing newline; stripping them keeps the result in
     * one URL path segment. Example: "5551234" gives "NTU1MTIzNA==". phoneNumber must not be null.
     */
    public static String getEncodedAccount(String phoneNumber) {
        Log.i("CommonUtils", "getEncodedClientAccount str:" + phoneNumber);

        String account = Base64.encodeToString(phoneNumber.getBytes(), android.util.Base64.DEFAULT);
        account = account.replace("\n", "");

        return account;
    }

    /**
     * Only elements of dataType 18 are checked. A child name such as "S1__Start_Time" or
     * "S12__Duration_Minutes" matches; the trailing "*" also lets a bare "S3__" match. The first
     * match ends the search.
     */
    public static boolean isScheduleWidget(TreeElement elem) {
        boolean ret = false;

        if (elem.dataType == 18) {
            String pattern = "^[S][0-9]{1,2}__(Start_Time|Duration_Minutes)*$";
            Pattern r = Pattern.compile(pattern);

            for (int i = 0; i < elem.getNumChildren(); i ++) {
                TreeElement childElem = elem.getChildAt(i);
                Matcher matcher = r.matcher(childElem.getName());
                while (matcher.find()) {
                    String matched = matcher.group();
                    if (matched.length() > 0) {
                        ret = true;
                        Log.i("CommonUtils", "isScheduleWidget match at " + childElem.getName());
                        break;
                    }
                }

                if (ret) {
                    break;
                }
            }
        }

        return ret;
    }

    /**
     * Sends the account and the Base64 version name as path segments and stores the reply in
     * updateapkver.txt. Errors are printed, never thrown.
     */
    public static void updateApkVersion(Context context) {
        String url = "";
        boolean res = false;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String currentVesion = pInfo.versionName;

            url = "https://devicemgmt.example/api/DeviceManagementApi/Device/UpdateInfo/" +
                    AppUtils.INSTANCE.getEncodedAccount(AppUtils.INSTANCE.getPhoneNumber2(context)) +
                    "/" + Base64.encodeToString(currentVesion.getBytes(), android.util.Base64.DEFAULT).replace("\n", "");

            Log.d("CommonUtils", "updateApkVersion : url:" + url);
            res = AppUtils.INSTANCE.downloadFileToTemp(url, Paths.dataDir + "updateapkver.txt",
                    null, 60000);

        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d("CommonUtils", "updateApkVersion url:" + url + ", res:" + res);
    }

    /**
     * URLEncoder turns spaces into "+", so the name is split on spaces and rejoined with "%20".
     * Example: "T Mobile" gives "T%20Mobile". Leading and trailing spaces drop out, and a double
     * space gives "%20%20".
     */
    public static String getEncodedCarrierName(Context context) {
        String carrierName = "";
        String networkOperatorName = "";

        TelephonyManager telephonyManager = ((TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE));
        // Get carrier name (Network Operator Name)
        networkOperatorName = telephonyManager.getNetworkOperatorName();
        Log.i("CommonUtils", "getCarrierName: " + networkOperatorName);
        if (networkOperatorName == null) {
            networkOperatorName = "";
        }

        if (networkOperatorName.contains(" ")) {
            String[] splitCarrierName = networkOperatorName.split(" ");
            StringBuilder carrier = new StringBuilder("");
            for (String s : splitCarrierName) {
                if (!"".equals(carrier.toString())) {
                    carrier.append("%20");
                }
                carrier.append(URLEncoder.encode(s));
            }
            carrierName = carrier.toString();

        } else {
            carrierName = URLEncoder.encode(networkOperatorName);
        }
        Log.i("CommonUtils", "getEncodedCarrierName: " + carrierName);

        return carrierName;
    }

    /**
     * Invokes a static method only (null receiver). Any failure returns null, so a null result
     * cannot be told apart from a method that returns null or is void.
     */
    public static Object invokeReflective(Method method, Object... args) {
        try {
            return method.invoke(null, args);
        } catch (IllegalAccessException e) {
            Log.w("CommonUtils", "Unexpected error while invoking " + method, e);
            return null;
        } catch (InvocationTargetException e) {
            Log.w("CommonUtils", "Unexpected error while invoking " + method, e.getCause());
            return null;
        } catch (RuntimeException e) {
            // Catch runtime errors (eg Security)
            Log.w("CommonUtils", "Unexpected error while invoking " + method, e);
            return null;
        }
    }

    /**
     * Only the exact mode value "1" counts.
     */
    public static boolean isSendOverWifiOnly(Context context) {
        boolean ret = AppUtils.INSTANCE.getConnectionMode(context).equals(
                "1");
        Log.i("CommonUtils", "isSendOverWifiOnly: " + ret);

        return ret;
    }

    /**
     * The flavor is saved first, then applied at once. Dispatch flags go to the "dispatch" flavor,
     * to demo status "2" and to 30-day accounts; otherwise "professional" gets its own flags and
     * every other value gets standard flags.
     */
    public static void setAccountFlavor(Context context, String accountFlavors) {
        // Write it to shared preference
        SharedPreferences.Editor editor = context.getSharedPreferences(
                "AccountFlavorPref", 0).edit();
        editor.putString("accountFlavors", accountFlavors);
        editor.commit();

        String[] flavorNames = ToggleRegistry.flavorNames;

        // Apply to current session immediately
        if (!accountFlavors.equals("dispatch")) {
            if (!getDemoPaidStatus(context).equals("2") && !is30DaysAccount(context)) {
                if (accountFlavors.equals("professional")) {
                    ToggleRegistry.currentFlags = ToggleRegistry.professionalFlags;
                } else {
                    ToggleRegistry.currentFlags = ToggleRegistry.standardFlags;
                }
            } else {
                ToggleRegistry.currentFlags = ToggleRegistry.dispatchFlags;
            }
        } else {
            ToggleRegistry.currentFlags = ToggleRegistry.dispatchFlags;
        }

        if (!accountFlavors.equals("dispatch")) {
            // Same condition as the flag choice above; dispatch settings are forced off only on
            // the standard or professional path, so keep the two tests in step.
            if (!getDemoPaidStatus(context).equals("2") && !is30DaysAccount(context)) {
                saveDispatchEnabled(context, "false");
                saveDispatchSyncEnabled(context, "false");
            }
        }

        // Start or stop sync services
        if (ToggleRegistry.shouldStartServices(context)) {
            // Restart the sync services
            Intent intentDispatch = new Intent(context, DispatchDataService.class);
            // Stopped before being started so an already running service is really restarted
            // instead of only receiving another start command.
            context.stopService(intentDispatch);
            context.startService(intentDispatch);
            Intent intentSend = new Intent(context, SendCompletedDataService.class);
            context.stopService(intentSend);
            context.startService(intentSend);
        } else {
            // Stop the sync services
            context.stopService(new Intent(context, DispatchDataService.class));
            context.stopService(new Intent(context, SendCompletedDataService.class));
        }

        boolean flagValue = ToggleRegistry.currentFlags[3];
    }

    /**
     * All six attributes must be present: NamedNodeMap.getNamedItem returns null for a missing
     * name, and the resulting NullPointerException is not caught here. Records are keyed by
     * smskey, so a second recall with the same key replaces the first.
     */
    public static void createDispatchRecallRecord(Context context, NamedNodeMap namedNodeMap) {
        JSONStringer jstr = new JSONStringer();
        try {
            jstr.object()
                    .key("smskey")
                    .value(namedNodeMap.getNamedItem("smskey").getNodeValue())
                    .key("projectId")
                    .value(namedNodeMap.getNamedItem("projectId").getNodeValue())
                    .key("recordName")
                    .value(namedNodeMap.getNamedItem("recordName").getNodeValue())
                    .key("formId")
                    .value(namedNodeMap.getNamedItem("formId").getNodeValue())
                    .key("formName")
                    .value(namedNodeMap.getNamedItem("formName").getNodeValue())
                    .key("recalledBy")
                    .value(namedNodeMap.getNamedItem("recalledBy").getNodeValue())
                    .key("status")
                    .value("RECALL");
            jstr.endObject();

            // Save dispatch data to Recall records
            SharedPreferences.Editor editor = context.getSharedPreferences(
                    "DISPATCH_RECALL_PREFS_NAME",
                    0).edit();
            editor.putString(namedNodeMap.getNamedItem("smskey").getNodeValue(), jstr.toString());
            Log.i("CommonUtils", "createDispatchRecallRecord value:" + jstr.toString());
            editor.commit();
        } catch (DOMException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stored value is a JSON array of column names per lookup table. Empty names are skipped, and
     * unparsable JSON yields an empty list. Never returns null.
     */
    public static ArrayList getEncryptedColumns(Context context, String lookupTableName) {
        ArrayList columns = new ArrayList();
        SharedPreferences settings_prefs = context.getSharedPreferences("LookupEncryptedColumnsPref",
                Context.MODE_PRIVATE);
        if (settings_prefs.contains(lookupTableName)) {
            String jsonStr = settings_prefs.getString(lookupTableName, "");
            if (jsonStr != null && !jsonStr.equals("")) {
                JSONArray jsonArray = null;
                try {
                    jsonArray = new JSONArray(jsonStr);
                    for (int i = 0; i < jsonArray.length(); i ++) {
                        if (jsonArray.getString(i) != null && !jsonArray.getString(i).equals("")) {
                            columns.add(jsonArray.getString(i));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        Log.i("CommonUtils", "getEncryptedColumns " + columns);
        return columns;
    }

    /**
     * Only status "1" counts; "" and "2" do not.
     */
    public static boolean is30DaysAccount(Context context) {
        boolean res = false;

        res = AppUtils.INSTANCE.getDemoPaidStatus(context).equals("1");
        Log.i("CommonUtils", "is30DaysAccount: " + res);
        return res;
    }

    /**
     * lastLocation always ends as the newest non-null fix; null fixes are ignored. count runs 1 to
     * 5 and wraps to 1 on the fix after it reaches 5.
     */
    public final LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location paramAnonymousLocation) {
            int i;
            if (AppUtils.this.elapsedTimer.getTime() < 10) {
                i = 1;
            } else {
                i = 0;
            }
            if (AppUtils.this.lastLocation == null) {
                AppUtils.this.lastLocation = new Location("-");
            }
            if (paramAnonymousLocation != null) {
                if (AppUtils.this.count == 5) {
                    AppUtils.this.count = 0;
                }
                AppUtils.this.count = (1 + AppUtils.this.count);
                if (
                        (i != 0) || (AppUtils.this.lastLocation.getLatitude() != paramAnonymousLocation.getLatitude())
                                || (AppUtils.this.lastLocation.getLongitude() != paramAnonymousLocation.getLongitude())) {
                    AppUtils.this.lastLocation = new Location("-");
                }
                AppUtils.this.lastLocation = paramAnonymousLocation;
            }
        }

        public void onProviderDisabled(String paramAnonymousString) {
        }

        public void onProviderEnabled(String paramAnonymousString) {
        }

        public void onStatusChanged(String paramAnonymousString, int paramAnonymousInt, Bundle paramAnonymousBundle) {
        }
    };

    public final ElapseTime elapsedTimer = new ElapseTime(this, "");
    public Location lastLocation;
    public SensorManager sensorManager;
    public DownloadDispatchEntriesTask downloadTask;

    public int count = 0;

}
