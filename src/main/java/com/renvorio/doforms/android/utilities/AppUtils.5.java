package com.renvorio.doforms.android.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.NavBarStyleMainActivity;
import com.renvorio.doforms.android.tablet.activities.FormEntryTabletActivity;
import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;
import javax.xml.parsers.DocumentBuilderFactory;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.json.JSONObject;
import org.json.JSONStringer;
import org.raltalor.collect.android.preferences.ServerPreferences;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Shared helpers for form files, signatures, network access, UI tweaks and Firebase token handling.
 */
public final class AppUtils {
    public static final AppUtils INSTANCE = new AppUtils();
    public static String THEME_COLOR_HEX;
    public static boolean initialized;
    public static final AtomicBoolean busy2;
    public int count;
    public SensorManager sensorManager;
    public DownloadDispatchEntriesTask downloadTask;

    public final ElapseTime elapsedTimer = new ElapseTime("");
    public final LocationListener locationListener = new LocationChangeHandler();

    public class LocationChangeHandler implements LocationListener {
        public LocationChangeHandler() {
        }

        @Override
        public void onLocationChanged(Location location) {
        }

        @Override
        public void onProviderDisabled(String str) {
        }

        @Override
        public void onProviderEnabled(String str) {
        }

        @Override
        public void onStatusChanged(String str, int i, Bundle bundle) {
        }
    }

    /**
     * Returns "true" when any of the space separated field names has an empty value in the given
     * instance file, otherwise an empty string.
     */
    public static String needsReBulk(File file, String fieldNames) {
        Log.i("CommonUtils", "isNeedToReBulk " + file.getAbsolutePath() + ", [" + fieldNames + "]");
        AppUtils appUtils = INSTANCE;
        appUtils.elapsedTimer.start("isNeedToReBulk");
        Document document = null;
        Vector<String> names;
        if (fieldNames != null) {
            names = new Vector<>(Arrays.asList(fieldNames.split(" ")));
        } else {
            names = null;
        }
        String result = "";
        if (names != null && names.size() > 0) {
            try {
                document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (document != null) {
                result = "";
                for (String name : names) {
                    NodeList elementsByTagName = document.getElementsByTagName(name);
                    for (int i = 0; i < elementsByTagName.getLength(); i++) {
                        Node node = elementsByTagName.item(i);
                        int length = node.getChildNodes().getLength();
                        String value = "";
                        if (length > 0) {
                            for (int j = 0; j < node.getChildNodes().getLength(); j++) {
                                value = android.device.a.n(value).append(node.getChildNodes().item(j).getNodeValue())
                                        .toString();
                            }
                        }
                        android.device.a.w("isNeedToReBulk ", name, "=", value, "CommonUtils");
                        if (value == null || value.trim().equals("")) {
                            result = "true";
                            break;
                        }
                    }
                    if (result.equals("true")) {
                        break;
                    }
                }
            }
        }
        appUtils.elapsedTimer.end();
        Log.i("CommonUtils", "isNeedToReBulk ret:'" + result + "'");
        return result;
    }

    public static String queryJson(String url, String[][] params) {
        String query = "?";
        if (url.contains("?")) {
            query = "&";
        }
        for (int i = 0; i < params.length; i++) {
            if (i != 0) {
                query = android.device.a.f(query, "&");
            }
            query = android.device.a.n(query).append(params[i][0]).append("=").append(params[i][1]).toString();
        }
        String fullUrl = android.device.a.f(url, query);
        Log.d("CommonUtils", "queryJSON url=" + fullUrl);
        MultipartRequest request = new MultipartRequest(fullUrl, HttpConnUtil.METHOD.GET);
        request.execute();
        return request.responseCode == 200 ? request.getResponseText() : "";
    }

    public static void adjustTabTextViews(Activity activity, TabWidget tabWidget) {
        int width = activity.getWindowManager().getDefaultDisplay().getWidth();
        for (int i = 0; i < tabWidget.getChildCount(); i++) {
            RelativeLayout relativeLayout = (RelativeLayout) tabWidget.getChildAt(i);
            final TextView textView = (TextView) relativeLayout.getChildAt(1);
            textView.setTextSize(21.0f);
            textView.setTextAppearance(activity, R.style.tabTextStyle);
            textView.setGravity(17);
            int dimension = (int) activity.getResources().getDimension(R.dimen.tab_button_paddingTop);
            int dimension2 = (int) activity.getResources().getDimension(R.dimen.tab_button_paddingBottom);
            textView.setPadding(10, dimension, 10, dimension2);
            String charSequence = textView.getText().toString();
            Paint paint = new Paint();
            paint.setTextSize(textView.getTextSize());
            paint.setTypeface(textView.getTypeface());
            Rect rect = new Rect();
            paint.getTextBounds(charSequence, 0, charSequence.length(), rect);
            relativeLayout.setBackgroundResource(R.drawable.tab_bg_selector);
            int childCount = width / tabWidget.getChildCount();
            if (childCount < rect.width() + 50) {
                childCount = rect.width() + 50;
            }
            Log.i("CommonUtils",
                    android.device.a.q("adjustTabTextView text: ", charSequence, ", bounds.width()+50:")
                            .append(rect.width() + 50).append(",--> width: ").append(childCount).toString());
            relativeLayout.setLayoutParams(new LinearLayout.LayoutParams(childCount, -2));
            textView.setLayoutParams(new RelativeLayout.LayoutParams(childCount, -2));
        }
    }

    public static String getRetrieveTypeOfRecord(Context context, String str) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("RECORD_RETRIEVE_TYPE_PREFS_NAME", 0);
        Log.i("CommonUtils", android.device.a.q("getRetrieveTypeOfRecord key:", str, ", ")
                .append(sharedPreferences.getString(str, "")).toString());
        return sharedPreferences.getString(str, "");
    }

    public static boolean isNeedToRemoveSignature(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        int i = ServerPreferences.g;
        boolean z = sharedPreferences.getBoolean("remove_signature", false);
        android.device.a.x("isNeedToRemoveSignature: ", "CommonUtils", z);
        return z;
    }

    /**
     * Copies the signature image and its thumbnail of the prompt to the new storage location and
     * returns the relocated path.
     */
    public static String reLocateSignature(String path, org.elrovex.form.api.d_2 prompt) {
        String directory = path.substring(0, path.lastIndexOf("/") + 1);
        org.raltalor.collect.android.utilities.a.j(directory.replace(AppPaths.Paths.OLD_PREFIX, AppPaths.Paths.NEW_PREFIX));
        String binaryName = prompt.z();
        String result = "";
        if (binaryName != null) {
            String oldPath = android.device.a.B(directory, "/", binaryName);
            File oldFile = new File(oldPath);
            String newPath = oldPath.replace(AppPaths.Paths.OLD_PREFIX, AppPaths.Paths.NEW_PREFIX);
            File newFile = new File(newPath);
            if (oldFile.exists() && !newFile.exists()) {
                result = "jpg:" + org.raltalor.collect.android.utilities.a.f(oldFile, newFile);
            }
            String absolutePath = oldFile.getAbsolutePath();
            int i1 = org.raltalor.collect.android.widgets.y_2.I;
            String oldThumbPath = absolutePath + ".thumb";
            File oldThumb = new File(oldThumbPath);
            String newThumbPath = newFile.getAbsolutePath() + ".thumb";
            File newThumb = new File(newThumbPath);
            if (oldThumb.exists() && !newThumb.exists()) {
                result = result + ", thumb:" + org.raltalor.collect.android.utilities.a.f(oldThumb, newThumb);
            }
        }
        String relocatedPath = path.replace(AppPaths.Paths.OLD_PREFIX, AppPaths.Paths.NEW_PREFIX);
        com.obvovan.ptouch.sdk.printdemo.a.B(TextUtils2.buildString("reLocationSignature path:", relocatedPath,
                ", binaryName:", binaryName, ", result: "), result, "CommonUtils");
        return relocatedPath;
    }

    public static int getContentWidth(Context context) {
        if (context == null) {
            return 0;
        }
        boolean z = context instanceof FormEntryTabletActivity;
        if (z) {
            int i = ((FormEntryTabletActivity) context).currentIndex;
            if (i > 0) {
                return i;
            }
        }
        Resources resources = context.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        int dimensionPixelSize = resources.getDimensionPixelSize(R.dimen.inside_widget_container_padding_left) + resources.getDimensionPixelSize(R.dimen.inside_widget_container_padding_right);
        int min = displayMetrics.widthPixels < displayMetrics.heightPixels ? displayMetrics.widthPixels : displayMetrics.heightPixels;
        int i2 = (min - dimensionPixelSize) / 2;
        if (z) {
            ((FormEntryTabletActivity) context).currentIndex = i2;
        }
        return i2;
    }

    public static double getScreenSizeInInch(Activity activity) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        double sqrt = Math.sqrt(Math.pow(displayMetrics.heightPixels / displayMetrics.ydpi, 2.0d) + Math.pow(displayMetrics.widthPixels / displayMetrics.xdpi, 2.0d));
        double round = Math.round(sqrt * 10.0d) / 10.0d;
        Log.d("CommonUtils", "getScreenSizeInInch : " + round);
        return round;
    }

    public static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            Log.e("CommonUtils", "isNetworkAvailable context null");
            INSTANCE.getClass();
            logStackTrace("isNetworkAvailable");
            return false;
        }
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) context.getSystemService("connectivity")).getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isAvailable();
    }

    public static String reLocateSignaturePath(String str, String str2) {
        int lastIndexOf = str.lastIndexOf("/");
        org.raltalor.collect.android.utilities.a.j(str.substring(0, lastIndexOf + 1).replace(AppPaths.Paths.OLD_PREFIX, AppPaths.Paths.NEW_PREFIX));
        boolean z = Pattern.compile("[a-zA-Z_0-9\\$\\/]*\\$\\$[0-9]{1,}\\$\\$S[0-9]{1,}\\$\\$signature.jpg").matcher(str2).matches() || Pattern.compile("[a-zA-Z_0-9\\$\\/]*\\$\\$[0-9]{1,}\\$\\$S[0-9]{1,}\\$\\$[0-9]{1,}.jpg").matcher(str2).matches();
        if (z) {
            str = str.replace(AppPaths.Paths.OLD_PREFIX, AppPaths.Paths.NEW_PREFIX);
            org.raltalor.collect.android.utilities.a.j(str);
        }
        com.obvovan.ptouch.sdk.printdemo.a.C(TextUtils2.buildString("reLocationSignaturePath path:", str,
                ", fileName:", str2, ", result: "), z, "CommonUtils");
        return str;
    }

    public static boolean shouldShowCompleteTab(Context context) {
        boolean z = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_complete_tab", true);
        android.device.a.x("showCompleteTab: ", "CommonUtils", z);
        return z;
    }

    public static String getBrandingBannerColor(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("BrandingPref", 0);
        return sharedPreferences.contains("BrandingBannerColor") ? sharedPreferences.getString("BrandingBannerColor", THEME_COLOR_HEX) : THEME_COLOR_HEX;
    }

    public static String getSecureAndroidId(Context context) {
        String string = Settings.Secure.getString(context.getContentResolver(), "android_id");
        android.device.a.v("getSecureAndroidID : ", string, "CommonUtils");
        return string;
    }

    public static boolean isNumeric(String str) {
        if (!(str instanceof String) || str == null || str.trim().equals("")) {
            return false;
        }
        try {
            Double.parseDouble(str.trim());
            return true;
        } catch (NumberFormatException unused) {
            return false;
        }
    }

    public static void restartApp(Context context, Intent intent) {
        Activity activity;
        Context context2;
        if (context instanceof Activity) {
            context2 = ((Activity) context).getBaseContext();
            activity = (Activity) context;
        } else {
            activity = null;
            context2 = context;
        }
        Intent launchIntentForPackage = context2.getPackageManager().getLaunchIntentForPackage(context2.getPackageName());
        if (intent != null) {
            launchIntentForPackage.putExtras(intent);
        }
        launchIntentForPackage.addFlags(67108864);
        context.startActivity(launchIntentForPackage);
        if (activity != null) {
            if (activity instanceof NavBarStyleMainActivity) {
                NavBarStyleMainActivity navBarStyleMainActivity = (NavBarStyleMainActivity) activity;
                navBarStyleMainActivity.selectedTabIndex = 0;
                navBarStyleMainActivity.finishWithResult = true;
                return;
            }
            while (true) {
                activity = activity.getParent();
                if (activity == null) {
                    return;
                }
                if (activity instanceof NavBarStyleMainActivity) {
                    NavBarStyleMainActivity navBarStyleMainActivity2 = (NavBarStyleMainActivity) activity;
                    navBarStyleMainActivity2.selectedTabIndex = 0;
                    navBarStyleMainActivity2.finishWithResult = true;
                    return;
                }
            }
        }
    }

    public static void showToastWithView(Context context, Toast toast, String str) {
        if (toast == null) {
            return;
        }
        View inflate = ((LayoutInflater) context.getSystemService("layout_inflater")).inflate(R.layout.toast_view, null);
        ((TextView) inflate.findViewById(R.id.message)).setText(str);
        toast.setView(inflate);
        toast.setDuration(0);
        toast.setGravity(17, 0, 0);
        toast.show();
    }

    public static String getBrandingText(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("BrandingPref", 0);
        return sharedPreferences.contains("BrandingText") ? sharedPreferences.getString("BrandingText", context.getResources().getString(R.string.app_name)) : context.getResources().getString(R.string.app_name);
    }

    public static String upgradeLookupUrl(String str) {
        return !StringUtils.isNullOrEmpty(str) ? str.replace("/client/lookupXml", "/client/lookupXml2").replace("/xmlRecord", "/xmlRecord2") : str;
    }

    public static boolean isPodAtIndex(FormIndex formIndex, org.elrovex.form.api.c_2 model) {
        TreeReference childInstanceRef;
        TreeElement templatePath;
        if (formIndex.isEndOfFormIndex() || (childInstanceRef = model.a.getChildInstanceRef(formIndex)) == null || (templatePath = model.a.getInstance().getTemplatePath(childInstanceRef)).dataType != 18) {
            return false;
        }
        return templatePath.isPOD();
    }

    public static void reconcileDataCenter(Context context) {
        String str = null;
        SharedPreferences sharedPreferences = context.getSharedPreferences(PreferenceManager.getDefaultSharedPreferencesName(context), 0);
        int i = ServerPreferences.g;
        String string = sharedPreferences.getString("data_center_url", null);
        String[] strArr = FeatureToggles.ToggleRegistry.SERVER_URLS;
        if (!StringUtils.isNullOrEmpty(string) && !Arrays.asList(strArr).contains(string)) {
            String normalizedHost = getNormalizedHost(string);
            if (normalizedHost != null) {
                int i2 = 0;
                while (true) {
                    if (i2 >= 5) {
                        break;
                    }
                    String str2 = strArr[i2];
                    if (normalizedHost.equals(getNormalizedHost(str2))) {
                        str = str2;
                        break;
                    }
                    i2++;
                }
            }
            if (str != null) {
                android.device.a.w("reconcileDataCenter: ", string, " -> ", str, "CommonUtils");
                saveDataCenter(context, str);
            }
        }
    }

    public static void showCenteredMessage(Context context, String str) {
        showCustomToast(context, str, 17, 0);
    }

    public static String getBulkSignatureList(File file) {
        Document document;
        AppUtils appUtils = INSTANCE;
        appUtils.elapsedTimer.start("getBulkSignatureList");
        try {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
        } catch (Exception e) {
            e.printStackTrace();
            document = null;
        }
        String str = "";
        if (document != null) {
            NodeList elementsByTagName = document.getElementsByTagName("bind");
            for (int i = 0; i < elementsByTagName.getLength(); i++) {
                NamedNodeMap attributes = elementsByTagName.item(i).getAttributes();
                if (attributes.getNamedItem("isBulkSignature") != null) {
                    String nodeValue = attributes.getNamedItem("nodeset").getNodeValue();
                    if (attributes.getNamedItem("isBulkSignature").getNodeValue().equals("true()")) {
                        str = android.device.a.n(str).append(nodeValue.substring(nodeValue.lastIndexOf("/") + 1))
                                .append(" ").toString();
                    }
                }
            }
        }
        appUtils.elapsedTimer.end();
        Log.i("CommonUtils", "getBulkSignatureList ret:" + str);
        return str;
    }

    public static String getStatusOfRecord(Context context, String str) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("RECORD_STATUS", 0);
        Log.i("CommonUtils", android.device.a.q("getStatusOfRecord key:", str, ", ")
                .append(sharedPreferences.getString(str, "")).toString());
        return sharedPreferences.getString(str, "");
    }

    public static boolean isPackageInstalled(Context context, String str) {
        PackageManager packageManager = context.getPackageManager();
        try {
            packageManager.getPackageInfo(str, 1);
            return true;
        } catch (PackageManager.NameNotFoundException unused) {
            return false;
        }
    }

    /**
     * Asks the server for a new Firebase token; when none is returned, registers the mobile again
     * through the setup call and stores the token from that answer.
     */
    public static void refreshFirebaseToken(Context context) {
        Log.i("CommonUtils", "refreshFirebaseToken: Start");
        try {
            String str2 = getDataCenterUrl(context) + "/firebaseToken?fnId=refresh_firebase_token";
            PreferenceUtils.INSTANCE.getClass();
            String authorization = "Token " + PreferenceUtils.getFirebaseToken(context);
            Log.i("CommonUtils", "refreshFirebaseToken Authorization: Token <hidden>");
            MultipartRequest multipartRequest = new MultipartRequest(str2, HttpConnUtil.METHOD.GET);
            multipartRequest.connection.setRequestProperty("Authorization", authorization);
            multipartRequest.execute();
            int i3 = multipartRequest.responseCode;
            Log.i("CommonUtils", "refreshFirebaseToken Response code:" + i3);
            if (i3 == 200) {
                String responseText = multipartRequest.getResponseText();
                if (!StringUtils.isNullOrEmpty(responseText)) {
                    JSONObject jSONObject = new JSONObject(responseText);
                    if (jSONObject.has("token")) {
                        if (jSONObject.has("token")) {
                            FormEncryption.encryptDefault(jSONObject.getString("token"));
                        }
                        Log.i("CommonUtils", "refreshFirebaseToken Response: token received");
                        PreferenceUtils.setFirebaseToken(context, jSONObject.getString("token"));
                        PreferenceUtils.setFirebaseTokenExpire(context, jSONObject.getLong("expire"));
                    } else {
                        Log.i("CommonUtils", "refreshFirebaseToken Response: " + responseText.replace("\\/", "/"));
                        try {
                            String str3 = getDataCenterUrl(context) + "/clientMobileSetup";
                            String versionName = getVersionName(context);
                            org.raltalor.collect.android.database.b_2 db = new org.raltalor.collect.android.database.b_2(context);
                            db.R1();
                            Cursor cursor = null;
                            String mobileNumber;
                            String mobilePin;
                            String mobileNickname;
                            try {
                                cursor = db.L0();
                                if (cursor.getCount() > 0) {
                                    String string1 = cursor.getString(cursor.getColumnIndex("phonenumber"));
                                    String string2 = cursor.getString(cursor.getColumnIndex("pin"));
                                    String string3 = cursor.getString(cursor.getColumnIndex("nickname"));
                                    String string4 = cursor.getString(cursor.getColumnIndex("mobilekey"));
                                    mobileNumber = KeyStoreCrypto.instance.decrypt(string1);
                                    mobilePin = KeyStoreCrypto.instance.decrypt(string2);
                                    mobileNickname = KeyStoreCrypto.instance.decrypt(string3);
                                    KeyStoreCrypto.instance.decrypt(string4);
                                } else {
                                    mobileNumber = "";
                                    mobilePin = "";
                                    mobileNickname = "";
                                }
                            } finally {
                                // The database is released even when closing the cursor fails.
                                try {
                                    if (cursor != null) {
                                        cursor.close();
                                    }
                                } finally {
                                    db.q();
                                }
                            }
                            MultipartRequest multipartRequest2 = new MultipartRequest(str3, 120000, 120000);
                            JSONStringer jSONStringer = new JSONStringer();
                            JSONStringer value = jSONStringer.object().key("encrypt_mobile").value(true).key("mobileNumber")
                                    .value(FormEncryption.encryptDefault(mobileNumber)).key("mobilePin").value(FormEncryption.encryptDefault(mobilePin))
                                    .key("mobileNickname").value(mobileNickname).key("mobileOs").value(Build.VERSION.RELEASE)
                                    .key("mobileApp").value(versionName).key("mdtaccount");
                            INSTANCE.getClass();
                            value.value(getMdtAccount(context)).key("mobileOsType").value("Android").key("deviceModel")
                                    .value(Build.MODEL).key("mobileOsName").value("ANDROID").key("real_timezone")
                                    .value(String.valueOf(Calendar.getInstance().get(15) / 60000)).key("deviceId")
                                    .value(getDeviceID(context)).key("PN_DEVICE_ID").value(StringUtils.getPnDeviceId());
                            if (context.getPackageName().equals("com.example.branded.android")) {
                                jSONStringer.key("fnId").value("NES");
                            }
                            String encodedCarrierName = getEncodedCarrierName(context);
                            jSONStringer.key("CarrierNetwork").value(encodedCarrierName);
                            jSONStringer.endObject();
                            multipartRequest2.writeRawBody(jSONStringer.toString());
                            multipartRequest2.execute();
                            int i5 = multipartRequest2.responseCode;
                            Log.i("CommonUtils", "refreshFirebaseToken Setup Response code:" + i5);
                            if (i5 == 200) {
                                String responseText2 = multipartRequest2.getResponseText();
                                jSONObject = new JSONObject(responseText2);
                                if (jSONObject.has("firebaseToken")) {
                                    FormEncryption.encryptDefault(jSONObject.getString("firebaseToken"));
                                }
                                Log.i("CommonUtils", "refreshFirebaseToken Setup Response received");
                                PreferenceUtils.setFirebaseToken(context, jSONObject.getString("firebaseToken"));
                                PreferenceUtils.setFirebaseTokenExpire(context, jSONObject.getLong("firebaseTokenExpire"));
                            }
                            clearJsonObject(jSONObject);
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception e3) {
            e3.printStackTrace();
        }
        Log.i("CommonUtils", "refreshFirebaseToken: END ");
    }
}
