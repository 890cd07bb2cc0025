package com.renvorio.doforms.android.utilities;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.device.DeviceStringUtils;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.BaseDeviceStatusActivity;
import com.renvorio.doforms.android.activities.DispatchRecallActivity;
import com.renvorio.doforms.android.activities.StartUpSignUpActivity;
import java.io.File;
import java.io.FileInputStream;
import java.net.SocketTimeoutException;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONStringer;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.preferences.ServerPreferences;
import org.raltalor.collect.android.preferences.ServerSettingsApplier;

public final class AppUtils {
    public static final AppUtils INSTANCE = new AppUtils();
    public static final Pattern EMAIL_PATTERN = Pattern.compile("([^\\@\\s]+)\\@([^\\@\\s]+)(\\.([^\\@\\s]+))+");
    public static final String DEVICE_ID;
    public static boolean initialized;
    public Context appContext;
    public int accuracy;
    public SensorManager sensorManager;
    public float direction;
    public Location lastLocation;
    public LocationManager locationManager;
    public boolean busy = false;
    public boolean cancelled = false;
    public final CommonUtils$ElapseTime elapsedTimer = new CommonUtils$ElapseTime(this, "");
    public boolean directionReady = false;
    public final SensorEventListener sensorEvents = new CommonUtils$11(this);
    public boolean pauseCount = false;
    public final LocationListener locationListener = new CommonUtils$13(this);

    /**
     * Shows the dispatch recall acknowledgement: a dialog when this app is in front,
     * otherwise one notification per record not yet notified.
     */
    public final void showAcknowledgeMessage(Context context) {
        logStackTrace("showAcknowlegdeMessage");
        Hashtable hashtable = getDispatchRecallRecords(context);
        if (hashtable.size() > 0) {
            if (getCurrentPackageName(context).equals(context.getPackageName())) {
                Log.i("CommonUtils", "showAcknowlegdeMessage Dialog: ");
                Intent intent = new Intent(context, DispatchRecallActivity.class);
                intent.putExtra("DISPATCH_RECALL_CURRENT_RECORD",
                        context.getSharedPreferences("DISPATCH_RECALL_CURRENT_RECORD", 0)
                        .getString("DISPATCH_RECALL_CURRENT_RECORD", ""));
                intent.setFlags(536870912);
                context.startActivity(intent);
            } else {
                for (String key : (Set<String>) hashtable.keySet()) {
                    CommonUtils$DispatchRecallRecord record = (CommonUtils$DispatchRecallRecord) hashtable.get(key);
                    if (record.getNotificationID() != null && !record.getNotificationID().equals("")
                            && !record.getNotificationID().equals("null")) {
                        Log.i("CommonUtils",
                                "showAcknowlegdeMessage Notification has been showed id:" + record.getNotificationID()
                                + " - " + record.getRecordName());
                        continue;
                    }
                    String message = context.getString(R.string.dispatch_recall_message, record.getRecordName(),
                            record.getRecallBy());
                    String title = context.getString(R.string.app_name);
                    int icon = R.drawable.notes;
                    NotificationManager notificationManager = (NotificationManager) context.getSystemService("notification");
                    Notification notification = new NotificationCompat.Builder(context).setSmallIcon(icon)
                            .setContentTitle(title).setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                            .setContentText(message).build();
                    notification.when = System.currentTimeMillis();
                    Intent intent = new Intent(context, StartUpSignUpActivity.class);
                    intent.setAction("android.intent.action.MAIN");
                    intent.setFlags(536870912);
                    notification.contentIntent = PendingIntent.getActivity(context, 0, intent, 67108864);
                    notification.defaults = -1;
                    notification.flags |= 0x20;
                    AppUtils instance = AppUtils.INSTANCE;
                    // Each notification gets the next id from a stored counter
                    SharedPreferences sharedPreferences = context.getSharedPreferences("DISPATCH_RECALL_NOTIFICATION",
                            0);
                    int notificationId = sharedPreferences.getInt("DISPATCH_RECALL_NOTIFICATION", 0) + 1;
                    sharedPreferences.edit().putInt("DISPATCH_RECALL_NOTIFICATION", notificationId).commit();
                    notificationManager.notify(notificationId, notification);
                    record.setNotificationID(String.valueOf(notificationId));
                    saveDispatchRecallRecord(context, record);
                    instance.getDispatchRecallRecord(context, record.getRecordKey());
                    Log.i("CommonUtils", "showAcknowlegdeMessage Notification: " + notificationId + " - " + record.getRecordName());
                }
            }
        }
    }

    /**
     * Reads the office ID (and stores the role ID) from the variables file.
     */
    public final String readOfficeId(Context context) {
        String officeId = "";
        String path = BaseDeviceStatusActivity.VARIABLES_FILE_PATH;
        try {
            if (!new File(path).exists()) {
                updateApiDevice(context);
            }
            if (new File(path).exists()) {
                FileInputStream stream = new FileInputStream(path);
                StringBuffer buffer = new StringBuffer("");
                byte[] bytes = new byte[1024];
                while (true) {
                    int read = stream.read(bytes);
                    if (read == -1) {
                        break;
                    }
                    buffer.append(new String(bytes, 0, read));
                }
                Log.i("CommonUtils", "getClientVariableOfficeID textJson:" + buffer.toString());
                JSONObject json = new JSONObject(buffer.toString());
                if (!json.isNull("officeID")) {
                    officeId = json.getString("officeID").trim();
                }
                if (!json.isNull("roleID")) {
                    String roleId = json.getString("roleID").trim();
                    SharedPreferences.Editor editor = context.getSharedPreferences("ROLEID", 0).edit();
                    editor.putString("ROLEID", roleId);
                    editor.commit();
                    Log.e("CommonUtils", "getClientVariableOfficeID roleID:" + roleId);
                }
                stream.close();
            } else {
                Log.e("CommonUtils", "getClientVariableOfficeID file not existed:" + path);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        DeviceStringUtils.logAppend("getClientVariableOfficeID ret:", officeId, "CommonUtils");
        return officeId;
    }

    public final void checkBarcodeScanner(Context context) {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String[] scannerTypes = context.getResources().getStringArray(R.array.barcode_scanner_types_values);
        if (defaultSharedPreferences.getString("barcode_scanner", scannerTypes[0]).equals(scannerTypes[0])) {
            showCustomToast(context, context.getResources().getString(R.string.barcode_scanner_error), 17, 0);
        } else {
            AlertDialog dialog = new AlertDialog.Builder(context).create();
            dialog.setMessage(context.getResources().getString(R.string.advbarcode_not_installed));
            CommonUtils$4 listener = new CommonUtils$4(this, context);
            dialog.setCancelable(false);
            dialog.setButton(context.getResources().getString(R.string.advbarcode_not_installed_install), listener);
            dialog.setButton2(context.getResources().getString(R.string.cancel), listener);
            dialog.show();
        }
    }

    public final float captureDirection() {
        SensorEventListener listener = this.sensorEvents;
        try {
            try {
                SensorManager manager = (SensorManager) appContext.getSystemService("sensor");
                this.sensorManager = manager;
                manager.registerListener(listener, manager.getDefaultSensor(3), 1);
                // Waits up to one second for the listener to report a direction
                int tries = 0;
                do {
                    Thread.sleep(100L);
                    tries++;
                } while (!directionReady && tries < 10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } catch (Throwable e) {
            SensorManager manager = this.sensorManager;
            if (manager != null) {
                manager.unregisterListener(listener);
            }
            directionReady = false;
            this.direction = 0.0F;
            throw e;
        }
        SensorManager manager = this.sensorManager;
        if (manager != null) {
            manager.unregisterListener(listener);
        }
        float result = this.direction;
        directionReady = false;
        this.direction = 0.0F;
        Log.i("CommonUtils", "captureDirection ret:" + result);
        return result;
    }

    public final Location captureLocation() {
        this.accuracy = 100;
        lastLocation = null;
        int count = 0;
        pauseCount = false;
        try {
            if ((this.locationManager = (LocationManager) appContext.getSystemService("location")).isProviderEnabled("gps")
                    || this.locationManager.isProviderEnabled("network")) {
                new Thread(new CommonUtils$12(this)).start();
                // Waits up to ten counted seconds for a location
                do {
                    Thread.sleep(1000L);
                    if (!pauseCount) {
                        count++;
                    }
                } while (lastLocation == null && count < 10);
                LocationManager manager = this.locationManager;
                if (manager != null) {
                    manager.removeUpdates(locationListener);
                }
            } else {
                Log.i("CommonUtils", "captureLocation 2 GPS_PROVIDER & NETWORK_PROVIDER disabled !");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i("CommonUtils", "captureLocation locationResult:" + lastLocation + ", count:" + count);
        return lastLocation;
    }

    public final int checkAccount(Context context, JSONObject settings) {
        return checkAccountDetailed(context, settings, true);
    }

    /**
     * Checks the stored account against the server and copies the returned settings.
     * Returns the server response code, 900 when the mobile key does not match
     * and 3001 when the signature is invalid.
     */
    public final int checkAccountDetailed(Context context, JSONObject settings, boolean traceJson) {
        try {
            Context appCtx = context;
            Log.i("CommonUtils", "checkAccount context: " + context);
            if (context == null) {
                appCtx = appContext;
            }
            String url = getDataCenterUrl(appCtx) + "/clientMobileSetup";
            String versionName = getVersionName(appCtx);
            FileDbAdapter db = new FileDbAdapter(appCtx);
            db.open();
            Cursor cursor = null;
            String pin;
            String phoneNumber;
            String nickname;
            String mobileKey;
            try {
                cursor = db.fetchAccount();
                if (cursor.getCount() > 0) {
                    String storedPhone = cursor.getString(cursor.getColumnIndex("phonenumber"));
                    String storedPin = cursor.getString(cursor.getColumnIndex("pin"));
                    String storedNickname = cursor.getString(cursor.getColumnIndex("nickname"));
                    String storedMobileKey = cursor.getString(cursor.getColumnIndex("mobilekey"));
                    phoneNumber = CryptoUtils.INSTANCE.decrypt(storedPhone);
                    pin = CryptoUtils.INSTANCE.decrypt(storedPin);
                    nickname = CryptoUtils.INSTANCE.decrypt(storedNickname);
                    mobileKey = CryptoUtils.INSTANCE.decrypt(storedMobileKey);
                } else {
                    phoneNumber = "";
                    mobileKey = "";
                    pin = "";
                    nickname = "";
                }
            } finally {
                try {
                    if (cursor != null) {
                        cursor.close();
                    }
                } finally {
                    db.close();
                }
            }
            JSONStringer stringer = new JSONStringer();
            HttpRequest request = new HttpRequest(url, 5000, 5000);
            try {
                stringer.object().key("encrypt_mobile").value(true)
                        .key("mobileNumber").value(MobileAccount.encode(phoneNumber)).key("mobilePin").value(MobileAccount.encode(pin))
                        .key("mobileNickname").value(nickname).key("mobileOs").value(Build.VERSION.RELEASE)
                        .key("mobileApp").value(versionName).key("mdtaccount")
                        .value(getMdtAccount(appCtx)).key("mobileOsType").value("Android").key("deviceModel")
                        .value(Build.MODEL).key("mobileOsName").value("ANDROID").key("real_timezone")
                        .value(String.valueOf(Calendar.getInstance().get(15) / 60000)).key("deviceId")
                        .value(getDeviceID(appCtx)).key("PN_DEVICE_ID").value(CommonHelper.getPushDeviceId());
                if (isNesAccount(appCtx)) {
                    stringer.key("fnId").value("NES");
                }
                String carrierName = getEncodedCarrierName(appCtx);
                stringer.key("CarrierNetwork").value(carrierName);
                stringer.endObject();
                request.setBody(stringer.toString());
                Log.i("CommonUtils", "checkAccount: " + stringer);
                request.execute();
                int responseCode = request.getResponseCode();
                Log.i("CommonUtils", "checkAccount Response code:" + responseCode);
                if (responseCode == 200) {
                    String response = request.getResponseBody();
                    if (CommonHelper.isEmpty(response)) {
                        return 900;
                    }
                    JSONObject accountJson = new JSONObject(response);
                    if (accountJson.has("deviceId") && accountJson.has("signature")) {
                        String deviceId = getDeviceID(appCtx);
                        String responseDeviceId = accountJson.getString("deviceId");
                        String signature = accountJson.getString("signature");
                        if (!isSignatureValid(responseDeviceId, signature, deviceId)) {
                            Log.i("CommonUtils", "checkAccount validateSignature: false");
                            return 3001;
                        }
                    }
                    try {
                        if (traceJson) {
                            Log.i("CommonUtils", "checkAccount trace json START");
                            if (accountJson.has("firebaseToken")) {
                                MobileAccount.encode((String) accountJson.get("firebaseToken"));
                            }
                            Iterator<String> iterator = accountJson.keys();
                            while (iterator.hasNext()) {
                                String key = iterator.next();
                                Log.i("CommonUtils", "checkAccount json: " + key + " = " + accountJson.get(key));
                            }
                            Log.i("CommonUtils", "checkAccount trace json END, count:" + accountJson.length());
                        } else {
                            Log.i("CommonUtils", "checkAccount NOT trace json, count:" + accountJson.length());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (accountJson.has("MobileAppVersion")) {
                        String latestVersion = accountJson.getString("MobileAppVersion");
                        Log.i("CommonUtils", "Latest Mobile App Version " + latestVersion);
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(appCtx)
                                .edit();
                        int versionIndex = ServerPreferences.VERSION_INDEX;
                        editor.putString("latest_mobile_app_ver", latestVersion);
                        editor.commit();
                    }
                    if (!accountJson.has("MobileKey")) {
                        // The response lists the accounts of this phone; find the one holding our mobile key
                        Log.i("CommonUtils", "checkAccount current mobile key: ***");
                        Log.i("CommonUtils", "checkAccount mobile key list: " + accountJson.toString());
                        JSONObject accountList = new JSONObject(accountJson.toString());
                        JSONArray accounts = accountList.toJSONArray(accountList.names());
                        JSONObject matchedJson = null;
                        for (int i = 0; i < accounts.length(); i++) {
                            JSONStringer accountStringer = new JSONStringer();
                            accountStringer.object().key("encrypt_mobile").value(true).key("mobileNumber")
                                    .value(MobileAccount.encode(phoneNumber)).key("mobilePin").value(MobileAccount.encode(pin))
                                    .key("mobileNickname").value(nickname).key("mobileOs")
                                    .value(Build.VERSION.RELEASE).key("mobileApp").value(versionName)
                                    .key("mdtaccount").value(accounts.getString(i)).key("mobileOsType")
                                    .value("Android").key("deviceModel").value(Build.MODEL).endObject();
                            Log.i("CommonUtils", "checkAccount in account list: " + accountStringer.toString());
                            HttpRequest accountRequest = new HttpRequest(url);
                            accountRequest.setBody(accountStringer.toString());
                            handleJsonStringer(accountStringer);
                            accountRequest.execute();
                            int accountResponseCode = accountRequest.getResponseCode();
                            if (accountResponseCode == 200) {
                                String accountResponse = accountRequest.getResponseBody();
                                if (!CommonHelper.isEmpty(accountResponse)) {
                                    JSONObject candidateJson = new JSONObject(accountResponse);
                                    Log.i("CommonUtils", "jsonRes2 :" + candidateJson.toString());
                                    if (candidateJson.has("MobileAppVersion")) {
                                        String latestVersion = candidateJson.getString("MobileAppVersion");
                                        Log.i("CommonUtils", "Latest Mobile App Version " + latestVersion);
                                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(appCtx)
                                                .edit();
                                        int versionIndex = ServerPreferences.VERSION_INDEX;
                                        editor.putString("latest_mobile_app_ver", latestVersion);
                                        editor.commit();
                                    }
                                    if (candidateJson.has("MobileKey")) {
                                        Log.i("CommonUtils",
                                                "checkAccount in account list: current mobile key: ***");
                                        Log.i("CommonUtils",
                                                "checkAccount in account list: mobile key: ***");
                                        if (mobileKey.equals(candidateJson.getString("MobileKey"))) {
                                            matchedJson = candidateJson;
                                            break;
                                        }
                                    }
                                    AccountSession.getInstance().accountInfo = candidateJson;
                                }
                            } else {
                                if (accountResponseCode == 404) {
                                    throw new SocketTimeoutException();
                                }
                                if (accountResponseCode == 500) {
                                    throw new Exception("reponse code 500");
                                }
                                if (accountResponseCode != 900) {
                                    throw new Exception("reponse code:" + accountResponseCode);
                                }
                            }
                        }
                        if (matchedJson == null) {
                            return 900;
                        }
                        try {
                            if (settings != null) {
                                if (matchedJson.has("mb_header_color")) {
                                    settings.put("mb_header_color", matchedJson.get("mb_header_color"));
                                } else if (matchedJson.has("baner_mobile_background_color")) {
                                    settings.put("baner_mobile_background_color",
                                            matchedJson.get("baner_mobile_background_color"));
                                }
                                if (matchedJson.has("smartphone_branding_text")) {
                                    settings.put("smartphone_branding_text", matchedJson.get("smartphone_branding_text"));
                                }
                                if (matchedJson.has("smartphone_branding_text_color")) {
                                    settings.put("smartphone_branding_text_color",
                                            matchedJson.get("smartphone_branding_text_color"));
                                }
                                if (matchedJson.has("mobile_logo_image")) {
                                    settings.put("mobile_logo_image", matchedJson.get("mobile_logo_image"));
                                }
                                if (accountJson.has("Nickname")) {
                                    settings.put("Nickname", accountJson.get("Nickname"));
                                }
                                ServerSettingsApplier.apply(accountJson, settings);
                            }
                            if (matchedJson.has("DemoPaidStatus")) {
                                Log.i("CommonUtils", "setDemoPaidStatus: " + matchedJson.getString("DemoPaidStatus"));
                                String demoPaidStatus = matchedJson.getString("DemoPaidStatus");
                                setDemoPaidStatus(appCtx, demoPaidStatus);
                            }
                            if (matchedJson.has("accountFlavors")) {
                                String accountFlavors = matchedJson.getString("accountFlavors");
                                Log.i("CommonUtils", "setAccountFlavor: " + accountFlavors);
                                setAccountFlavor(appCtx, accountFlavors);
                            }
                            if (matchedJson.has("show_dispatch_btn")) {
                                Log.i("CommonUtils", "setShowingDispatchButton: " + matchedJson.getString("show_dispatch_btn"));
                                String showDispatch = matchedJson.getString("show_dispatch_btn");
                                setShowDispatchButton(appCtx, showDispatch);
                            }
                            if (matchedJson.has("show_get_data_btn")) {
                                Log.i("CommonUtils", "setShowingGetDataButton: " + matchedJson.getString("show_get_data_btn"));
                                String showGetData = matchedJson.getString("show_get_data_btn");
                                setShowGetDataButton(appCtx, showGetData);
                            }
                        } catch (Exception ignored) {
                        }
                        return 200;
                    }
                    Log.i("CommonUtils", "checkAccount current mobile key: ***");
                    Log.i("CommonUtils", "checkAccount mobile key: ***");
                    if (!mobileKey.equals(accountJson.getString("MobileKey"))) {
                        return 900;
                    }
                    if (settings != null) {
                        if (accountJson.has("mb_header_color")) {
                            settings.put("mb_header_color", accountJson.get("mb_header_color"));
                        } else if (accountJson.has("baner_mobile_background_color")) {
                            settings.put("baner_mobile_background_color",
                                    accountJson.get("baner_mobile_background_color"));
                        }
                        if (accountJson.has("smartphone_branding_text")) {
                            settings.put("smartphone_branding_text", accountJson.get("smartphone_branding_text"));
                        }
                        if (accountJson.has("smartphone_branding_text_color")) {
                            settings.put("smartphone_branding_text_color",
                                    accountJson.get("smartphone_branding_text_color"));
                        }
                        if (accountJson.has("mobile_logo_image")) {
                            settings.put("mobile_logo_image", accountJson.get("mobile_logo_image"));
                        }
                        if (accountJson.has("Nickname")) {
                            settings.put("Nickname", accountJson.get("Nickname"));
                        }
                        ServerSettingsApplier.apply(accountJson, settings);
                    }
                    if (accountJson.has("DemoPaidStatus")) {
                        Log.i("CommonUtils", "setDemoPaidStatus: " + accountJson.getString("DemoPaidStatus"));
                        String demoPaidStatus = accountJson.getString("DemoPaidStatus");
                        setDemoPaidStatus(appCtx, demoPaidStatus);
                    }
                    if (accountJson.has("accountFlavors")) {
                        String accountFlavors = accountJson.getString("accountFlavors");
                        Log.i("CommonUtils", "setAccountFlavor: " + accountFlavors);
                        setAccountFlavor(appCtx, accountFlavors);
                    }
                    if (accountJson.has("show_dispatch_btn")) {
                        Log.i("CommonUtils",
                                "setShowingDispatchButton: " + accountJson.getString("show_dispatch_btn"));
                        String showDispatch = accountJson.getString("show_dispatch_btn");
                        setShowDispatchButton(appCtx, showDispatch);
                    }
                    if (accountJson.has("show_get_data_btn")) {
                        Log.i("CommonUtils",
                                "setShowingGetDataButton: " + accountJson.getString("show_get_data_btn"));
                        String showGetData = accountJson.getString("show_get_data_btn");
                        setShowGetDataButton(appCtx, showGetData);
                    }
                    if (accountJson.has("mobileNoticeActive")) {
                        Log.i("CommonUtils",
                                "setMobileNoticeActive: " + accountJson.getString("mobileNoticeActive"));
                        String noticeActive = accountJson.getString("mobileNoticeActive");
                        setMobileNoticeActive(appCtx, noticeActive);
                    }
                    if (accountJson.has("mobileRetrieveIsReadOnly")) {
                        String retrieveReadOnly = accountJson.getString("mobileRetrieveIsReadOnly");
                        setMobileRetrieveReadOnly(appCtx, retrieveReadOnly);
                    }
                    AccountSession.getInstance().accountInfo = accountJson;
                    MobileAccount.current.update(accountJson);
                } else {
                    if (responseCode == 404) {
                        throw new SocketTimeoutException();
                    }
                    if (responseCode == 500) {
                        throw new Exception("reponse code 500");
                    }
                    if (responseCode != 971 && responseCode != 984 && responseCode != 981 && responseCode != 900
                            && responseCode != 992 && responseCode != 991) {
                        if (responseCode == 941) {
                            return 941;
                        }
                        if (responseCode != 918) {
                            throw new Exception("reponse code:" + responseCode);
                        }
                        return 918;
                    }
                }
                return responseCode;
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }
}
