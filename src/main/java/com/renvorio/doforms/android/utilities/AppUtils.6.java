package com.renvorio.doforms.android.utilities;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ForegroundServiceStartNotAllowedException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.location.LocationListener;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.content.ContextCompat;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.NavBarStyleMainActivity;
import com.renvorio.doforms.android.activities.RequestLocationActivity;
import com.renvorio.doforms.android.services.TrackingService;
import com.renvorio.doforms.android.tablet.activities.FormEntryHSActivity;
import com.renvorio.doforms.android.tablet.activities.FormEntryTabletActivity;
import app.config.DataCenterConfig;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;
import org.apache.commons.text.h_2;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.utils.DateUtils;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.form.api.FormEntryPrompt;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.raltalor.collect.android.preferences.ServerPreferences;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class AppUtils {

    public static final AppUtils INSTANCE = new AppUtils();
    public static boolean traceIsRestart;

    public int count;
    public CommonUtils$DownloadDispatchEntriesTask downloadTask;
    public boolean controlsSoftkey = false;
    public final LocationListener locationListener = new CommonUtils$13(this);

    public static String getCaregiverId(Context context) {
        String string = context.getSharedPreferences("CAREGIVERID", 0).getString("CAREGIVERID", "");
        return string;
    }

    /**
     * Walks the whole form from the beginning and returns the display text of the first question
     * named "store_id" (ignoring case) that has an answer. Returns "" when there is none.
     */
    public static String getStoreIdValue(FormEntryController mFormController) {
        String str = "";
        FormEntryModel formEntryModel = mFormController.a;
        FormIndex currentIndex = formEntryModel.b;
        try {
            // This moves the controller's position. The index saved above is restored after the
            // try block, so callers keep their place even when the scan fails.
            mFormController.jumpToIndex(FormIndex.createBeginningOfFormIndex());
            FormIndex nextIdx = formEntryModel.b;
            do {
                nextIdx = formEntryModel.a.incrementIndex(nextIdx);
                formEntryModel.c(nextIdx);
                if (formEntryModel.getEvent(nextIdx) == 4 && getTemplateElement(nextIdx, formEntryModel).getName().equalsIgnoreCase("store_id")) {
                    FormEntryPrompt questionPrompt = formEntryModel.getQuestionPrompt(nextIdx);
                    if (questionPrompt.getAnswerValue() != null) {
                        str = questionPrompt.getAnswerValue().getDisplayText();
                        break;
                    }
                }
            } while (nextIdx.isInForm());
        } catch (OutOfMemoryError e) {
            Log.i("CommonUtils", "getStoreIdValue OutOfMemoryError");
        } catch (StackOverflowError e) {
            e.printStackTrace();
            Log.i("CommonUtils", "getStoreIdValue StackOverflowError");
        } catch (Exception e) {
            e.printStackTrace();
        }
        mFormController.jumpToIndex(currentIndex);
        Log.i("CommonUtils", "getStoreIdValue: " + str);
        return str;
    }

    public static boolean isPortraitMode(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        int marker = ServerPreferences.loadMarker;
        // Portrait mode is assumed unless the preference has been set to false.
        return pref.getBoolean("portraitmode", true);
    }

    /**
     * Only the first symbol in list order that starts or ends str is removed. replace then removes
     * every occurrence of it, not just the one at the edge. "10 kr" becomes "10 " with the space
     * kept, and a null str throws.
     */
    public static String stripCurrencySymbol(String str) {
        String[] listCcurrencySymbol = {"$", "\u00a5", "\u20ac", "\u00a3", "\u0192", "P", "\u00a2", "Q", "L", "kr", "p.", "R$", "Ft", "Rp", "J$", "Lt", "C$", "$U", "Z$", "TT$", "R", "S/"};
        String result = str;
        for(int i = 0; i < listCcurrencySymbol.length; ++i) {
            if (str.startsWith(listCcurrencySymbol[i]) || str.endsWith(listCcurrencySymbol[i])) {
                result = str.replace(listCcurrencySymbol[i], "");
                break;
            }
        }
        return result;
    }

    public static void showCustomToast(Context context, String str, int gravity, int yOffset) {
        View inflate = ((LayoutInflater) context.getSystemService("layout_inflater")).inflate(R.layout.toast_view, null);
        ((TextView) inflate.findViewById(R.id.message)).setText(str);
        Toast toast = new Toast(context);
        toast.setView(inflate);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setGravity(gravity, 0, yOffset);
        toast.show();
    }

    public static String getConnectionMode(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        int marker = ServerPreferences.loadMarker;
        String mode = pref.getString("account_connection_mode", "0");

        // "0" means both connection types. Every other value is logged as wifi only.
        Log.i("CommonUtils", "getConnectionMode: " + (mode.equals("0") ? "both" : "wifi only"));
        return mode;
    }

    /**
     * Cuts str so that the text plus "..." fits maxWidth pixels, with 30 pixels held back. For
     * example, maxWidth 200 and an ellipsis 12 wide leave 158 pixels for the text. Null and empty
     * strings are returned unchanged.
     */
    public static String truncateTextToWidth(String str, TextView textView, int maxWidth) {
        if (str != null && !str.equals("")) {
            StringBuilder sb = new StringBuilder();
            Paint paint = new Paint();
            paint.setTextSize(textView.getTextSize());
            paint.setTypeface(textView.getTypeface());
            Rect bounds = new Rect();
            int endIndex = str.length();
            paint.getTextBounds("...", 0, 3, bounds);
            int ellipsisWidth = bounds.width();
            for (int index = 0; index < str.length(); index++) {
                // Measures the first index characters and stops at the first prefix that is too
                // wide, so the cut lands before the character that crossed the limit.
                paint.getTextBounds(str, 0, index, bounds);
                if (bounds.width() > maxWidth - (ellipsisWidth + 30)) {
                    return sb.append(str.substring(0, index)).append("...").toString();
                }
                endIndex = index;
            }
            // If no prefix was too wide, endIndex stopped at length - 1. Adding one returns the
            // whole string.
            endIndex++;
            str = sb.append(str.substring(0, endIndex)).toString();
        }
        return str;
    }

    public static boolean isPrinting(Context context) {
        FormEntryTabletActivity formEntryTabletActivity = context instanceof FormEntryTabletActivity ? (FormEntryTabletActivity) context : null;
        boolean result = false;
        // Non-tablet contexts have no print status and always give false.
        if ((formEntryTabletActivity != null ? formEntryTabletActivity.printStatus : null) == FormEntryTabletActivity.PrintStatus.PRINTING) {
            result = true;
        }
        return result;
    }

    public static boolean isShowIncompleteTab(Context context) {
        boolean promptForEmail = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_incomplete_tab", true);
        StringBuilder sb = new StringBuilder();
        sb.append("showIncompleteTab: ");
        sb.append(promptForEmail);
        Log.i("CommonUtils", sb.toString());
        return promptForEmail;
    }

    /**
     * Returns true when location permission is held. From API 29 the background location
     * permission is required; below that, fine or coarse location is enough. Only
     * NavBarStyleMainActivity also opens RequestLocationActivity; any other context just gets
     * false.
     */
    public static boolean checkRuntimePermission(Context context) {
        boolean canSendSms = context instanceof NavBarStyleMainActivity;
        traceLocationPerms(context);
        boolean checkFlag = true;

        if (Build.VERSION.SDK_INT >= 29) {
            if (ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_BACKGROUND_LOCATION") == 0) {
                Log.i("CommonUtils", "checkRunTimePermission PERMISSION_GRANTED");
            } else {
                if (canSendSms) {
                    Intent intent = new Intent(context, RequestLocationActivity.class);
                    intent.addFlags(268435456);
                    context.startActivity((intent));
                }
                checkFlag = false;
            }
        } else if (ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") == 0
                || ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION") == 0) {
            Log.i("CommonUtils", "checkRunTimePermission 2 PERMISSION_GRANTED");
        } else {
            if (canSendSms) {
                Intent intent = new Intent(context, RequestLocationActivity.class);
                intent.addFlags(268435456);
                context.startActivity((intent));
            }
            checkFlag = false;
        }

        Log.i("CommonUtils", "checkRunTimePermission " + context.getClass().getSimpleName() + ", ret:" + checkFlag);
        return checkFlag;
    }

    public static String getCrashedRecordId(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("CRASHED_PREFS_NAME", 0);
        String mCrashedRecordId = "";
        if (prefs.contains("CRASHED_RECORD_ID")) {
            mCrashedRecordId = prefs.getString("CRASHED_RECORD_ID", "");
        }

        return mCrashedRecordId;
    }

    /**
     * Writes a DOM node back out as XML text by hand. Text and attribute values are passed through
     * h_2.a.translate, and every attribute is followed by a space, e.g. <a x="1" >.
     */
    public static String nodeToXmlString(Node node) {
        StringBuilder stringBuilder = new StringBuilder();

        if (node.getNodeType() == Node.TEXT_NODE) {
            stringBuilder.append(h_2.a.translate(node.getNodeValue()));
            return stringBuilder.toString();
        } else {  // if node not text node
            String enclosingElementStr = "";
            if (node.getNodeType() == Node.DOCUMENT_NODE) {
                // A document node gets the XML declaration and its children, but no enclosing tag.
                stringBuilder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            } else {
                if (node.getAttributes() != null) {
                    StringBuffer nodeAttributes = new StringBuffer();
                    for (int i = 0; i < node.getAttributes().getLength(); i++) {
                        nodeAttributes.append(" ");
                        nodeAttributes.append(
                                node.getAttributes().item(i).getNodeName());
                        nodeAttributes.append("=\"");
                        nodeAttributes.append(
                                h_2.a.translate(node.getAttributes().item(i).getNodeValue()));
                        nodeAttributes.append("\" ");
                    }

                    stringBuilder.append("<").append(node.getNodeName()).append("").append(nodeAttributes).append(">");
                    // Keeps a snapshot of the opening tag. If no child adds anything, the builder
                    // still equals this snapshot, and the element is closed as self-closing below.
                    enclosingElementStr = stringBuilder.toString();
                }
            }

            NodeList children = node.getChildNodes();
            int j = 0;
            for (int len = children.getLength(); j < len; ++j) {
                stringBuilder.append(nodeToXmlString(children.item(j)));
            }

            // CDATA content is appended as its value, run through the same translation, without a
            // CDATA wrapper.
            if (node.getNodeType() == Node.CDATA_SECTION_NODE) {
                if (node.getNodeValue() != null) {
                    stringBuilder.append(h_2.a.translate(node.getNodeValue()));
                }
            } else {
                if (node.getNodeType() == Node.DOCUMENT_NODE) {
                    return stringBuilder.toString();
                }

                if (enclosingElementStr.equals(stringBuilder.toString())) {
                    // Turns the first ">" into "/>", so an element with no content comes out as <a
                    // x="1" />.
                    stringBuilder.replace(stringBuilder.indexOf(">"),
                            stringBuilder.indexOf(">") + 1, "/>");
                } else {
                    stringBuilder.append("</").append(node.getNodeName()).append(">");
                }
            }
        }
        return stringBuilder.toString();
    }

    public static boolean isTriggerPending(Context context, String str) {
        return context.getSharedPreferences("NeedToTrigger", 0).contains(str);
    }

    public static boolean validateRequiredFields(Context context, Vector vector, Toast toast) {
        View focusView = null;
        boolean isValid = true;
        String errValue = "";
        // Each element is an Object[] holding the view at index 0 and its label at index 1. Labels
        // of blank EditTexts, where whitespace-only counts as blank, are joined by newlines, and
        // focus goes to the first one.
        Iterator iterator = vector.iterator();

        while (iterator.hasNext()) {

            Object[] tagValue = (Object[])iterator.next();
            Object v = tagValue[0];

            if (v instanceof EditText && ((EditText)v).getText().toString().trim().equals("")) {
                if (!errValue.equals("")) {
                    errValue = errValue.concat("\n");
                }

                errValue = (new StringBuilder(errValue)).append((String)tagValue[1]).toString();

                if (focusView == null) {
                    focusView = (View)tagValue[0];
                    focusView.requestFocus();
                }

                isValid = false;
            }
        }


        if (!isValid) {
            showCustomToast(context, toast, errValue);
        }

        return isValid;
    }

    public static void showSoftInput(Activity activity) {
        if (isSoftkeyControlNeeded()) {
            ((InputMethodManager) activity.getSystemService("input_method")).toggleSoftInput(2, 1);
            Log.i("CommonUtils", "showSoftInput");
        }
    }

    public static void nullifyJsonArray(JSONArray jsonArr) throws JSONException {
        if (jsonArr == null) {
            return;
        }
        for (int i = 0; i < jsonArr.length(); i++) {

            Object value = jsonArr.get(i);
            if (value instanceof JSONObject) {
                nullifyJsonObject((JSONObject) value);
            } else if (value instanceof JSONArray) {
                nullifyJsonArray((JSONArray) value);
            } else {
                // Replaces the value in place at the same index, so the array keeps its length.
                jsonArr.put(i, JSONObject.NULL);
            }
        }
    }

    public static String getCurrentPackageName(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService("activity");
        // Reads the top activity of the most recent task. An empty task list throws here.
        ActivityManager.RunningTaskInfo runningTaskInfo = (ActivityManager.RunningTaskInfo) activityManager.getRunningTasks(1).get(0);
        ComponentName cn = runningTaskInfo.topActivity;
        Log.i("CommonUtils", "getCurrentPackageName :" + cn.getPackageName());
        return cn.getPackageName();
    }

    public static boolean isRememberMode(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        int marker = ServerPreferences.loadMarker;
        StringBuilder sb = new StringBuilder();
        sb.append("isRememberMode ");
        sb.append(pref.contains("remember_mode"));
        sb.append(", ");
        sb.append(pref.getBoolean("remember_mode", true));
        Log.i("CommonUtils", sb.toString());
        // Remember mode defaults to true when the preference was never set.
        return pref.getBoolean("remember_mode", true);
    }

    /**
     * Scales to fit inside maxWidth x maxHeight while keeping the aspect ratio. For example,
     * 2000x1000 into 800x800 uses min(0.4, 0.8) = 0.4 and gives 800x400. Smaller images are scaled
     * up. Returns null if creation throws, including on out-of-memory errors.
     */
    public static Bitmap resizeBitmap(Bitmap rawBitmap, int maxWidth, int maxHeight) {
        float ratioX = (float)maxWidth / (float)rawBitmap.getWidth();
        float ratioY = (float)maxHeight / (float)rawBitmap.getHeight();
        float ratio = Math.min(ratioX, ratioY);
        Matrix matrix = new Matrix();
        matrix.postScale(ratio, ratio);

        try {
            return Bitmap.createBitmap(rawBitmap, 0, 0, rawBitmap.getWidth(), rawBitmap.getHeight(), matrix, true);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * The returned intent is the one that was sent, even when the start failed and was handled by
     * the catch blocks.
     */
    public static Intent startTrackingService(Context ctx, String action) {
        Intent intent = new Intent(ctx, TrackingService.class);
        intent.putExtra("com.renvorio.doforms.android.services.trackingevent", true);
        if (!StringUtils.isNullOrEmpty(action)) {
            intent.putExtra("action_from", action);
        }

        try {
            ctx.startForegroundService(intent);
        } catch (ForegroundServiceStartNotAllowedException e) {
            androidx.core.app.i.m(e);
        } catch (NoSuchMethodError e) {
            e.printStackTrace();
            Log.e("CommonUtils", "startForegroundService restart due to NoSuchMethodError");
            ctx.startService(intent);
        }

        StringBuilder sb = new StringBuilder();
        sb.append("startForegroundService ctx:");
        sb.append(ctx.getClass().getSimpleName());
        sb.append(", from:");
        sb.append(action);
        Log.i("CommonUtils", sb.toString());
        return intent;
    }

    public static void clearJsonObject(JSONObject jsonObj) {
        if (jsonObj == null) {
            return;
        }
        Iterator iterator = jsonObj.keys();
        while (iterator.hasNext()) {
            iterator.next();
            // Removes through the iterator so the object is emptied in place while it is being
            // iterated.
            iterator.remove();
        }
    }

    /**
     * Only the first five entries of SERVER_URLS are compared, by exact string match, with
     * DATA_CENTER_NAMES read at the same index. An unknown url is returned as it is.
     */
    public static String getDataCenterName(Context context, String url) {
        String dataCenterName = url;
        int i = 0;
        while (true) {
            int dataCenterCount = 5;
            if (i >= dataCenterCount) {
                break;
            }
            if (DataCenterConfig.SERVER_URLS[i].equals(url)) {
                dataCenterName = context.getString(DataCenterConfig.DATA_CENTER_NAMES[i]);
                break;
            }
            i++;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("getDataCenter: url: ");
        sb.append(url);
        sb.append(" dataCenter:");
        sb.append(dataCenterName);
        Log.i("CommonUtils", sb.toString());
        return dataCenterName;
    }

    public static String getTabletBrandingGraphic(Context context) {
        SharedPreferences pref = context.getSharedPreferences("BrandingPref", 0);

        String tabletBrandingGraphic = "";
        if (pref.contains("TabletBrandingGraphic")) {
            tabletBrandingGraphic = pref.getString("TabletBrandingGraphic", "");
        }

        return tabletBrandingGraphic;
    }

    public static boolean isRemovePageOptionFromMenu(FormEntryHSActivity activity) {
        SharedPreferences pref = (SharedPreferences)PreferenceManager.getDefaultSharedPreferences(activity);
        int marker = ServerPreferences.loadMarker;
        boolean removePageOptionFromMenu = pref.getBoolean("remove_page_option_from_menu", false);
        StringBuilder sb = new StringBuilder();
        sb.append("isRemovePageOptionFromMenu: ");
        sb.append(removePageOptionFromMenu);
        Log.i("CommonUtils", sb.toString());
        return removePageOptionFromMenu;
    }

    public static String convertAmPm(String strTime) {
        // Only lowercase "am" and "pm" are changed, anywhere in the string, so "9:05 am" becomes
        // "9:05 AM" and "Am" is left as it is.
        String convertedStrTime = strTime.replace("am", "AM").replace("pm", "PM");
        return convertedStrTime;
    }

    /**
     * Keeps the structure of the object but sets every leaf value, at any depth, to
     * JSONObject.NULL. Only existing keys are overwritten, so the key set does not change while it
     * is being iterated.
     */
    public static void nullifyJsonObject(JSONObject jsonObj) throws JSONException {
        if (jsonObj == null) {
            return;
        }
        Iterator iterator = jsonObj.keys();
        while (iterator.hasNext()) {

            String key = (String) iterator.next();
            Object value = (Object) jsonObj.get(key);

            //recursive until not JSONObject
            if (value instanceof JSONObject) {
                nullifyJsonObject((JSONObject) value);
            } else if (value instanceof JSONArray) {
                nullifyJsonArray((JSONArray) value);
            } else {
                jsonObj.put(key, JSONObject.NULL);
            }
        }
    }

    public static String getDataCenterUrl(Context context) {
        String dataCenterUrl = "";
        SharedPreferences pref = context.getSharedPreferences(PreferenceManager.getDefaultSharedPreferencesName(context), 0);
        int marker = ServerPreferences.loadMarker;
        dataCenterUrl = pref.getString("data_center_url", "https://beta.datacenter.example");
        StringBuilder sb = new StringBuilder();
        sb.append("getDataCenterUrl: dataCenterUrl:");
        sb.append(dataCenterUrl);
        Log.i("CommonUtils", sb.toString());
        return dataCenterUrl;
    }

    public static String getTimeZoneForKey(Context context, String key) {
        StringBuilder sb = new StringBuilder();
        sb.append("changeTimeZoneAllQuestions key:");
        sb.append(key);
        Log.i("CommonUtils", sb.toString());
        SharedPreferences pref = (SharedPreferences)context.getSharedPreferences("RECORD_TIMEZONE", 0);
        // Returns "" when no time zone was stored for key.
        String timeZone = pref.getString(key, "");
        return timeZone;
    }

    public static boolean isRemoveSaveAndSendOptionFromMenu(Context context) {
        boolean isRemove = false;
        SharedPreferences pref = (SharedPreferences)PreferenceManager.getDefaultSharedPreferences(context);
        int marker = ServerPreferences.loadMarker;
        isRemove = pref.getBoolean("remove_save_and_send_option_from_menu", false);
        StringBuilder sb = new StringBuilder();
        sb.append("isRemoveSaveAndSendOptionFromMenu: ");
        sb.append(isRemove);
        Log.i("CommonUtils", sb.toString());
        return isRemove;
    }

    /**
     * Moves the minute of rawDate onto a multiple of minuteRounding. "up" and any unrecognised
     * action round up, "down" rounds down, and "updown" rounds to the nearest multiple. A rounding
     * of zero or less is treated as 1, which leaves the minute unchanged.
     */
    public static Date roundDate(int minuteRounding, String roundAction, Date rawDate) {
        int resultMinute, minuteInt;
        if (minuteRounding <= 0) {
            minuteRounding = 1;

        }
        Calendar calDate = Calendar.getInstance();
        calDate.setTime(rawDate);
        minuteInt = calDate.get(Calendar.MINUTE); // Get minutes
        resultMinute = minuteInt;
        // remainder block
        int remainder = minuteInt % minuteRounding;

        if ("up".equals(roundAction)) {
            if (remainder > 0) {
                resultMinute = (minuteInt / minuteRounding) * minuteRounding + minuteRounding;
            }
        } else {
            if (("down").equals(roundAction)) {
                if (remainder > 0) {
                    resultMinute = minuteInt - remainder;
                }
            } else if ("updown".equals(roundAction)) {
                if (remainder > 0) {
                    // A remainder of exactly half the rounding, such as 5 with rounding 10, falls
                    // to the else branch and rounds up.
                    if (remainder < (minuteRounding / 2.0f)) {
                        resultMinute = minuteInt - remainder;
                    } else {
                        resultMinute = minuteInt + (minuteRounding - remainder);
                    }
                }
            } else {
                if (remainder > 0) {
                    resultMinute = (minuteInt / minuteRounding) * minuteRounding + minuteRounding;
                }
            }
        }

        // Apply result minute to the Calendar
        int hourInt = calDate.get(Calendar.HOUR);
        // Rounding up can reach 60, for example minute 50 with rounding 15. Calendar takes 0 plus
        // one extra hour instead. Only 60 is handled here, so a rounding above 30 can give a
        // minute above 60.
        if (resultMinute == 60) {
            resultMinute = 0;
            ++hourInt;
        }

        calDate.set(Calendar.MINUTE, resultMinute);
        calDate.set(Calendar.HOUR, hourInt);

        if (DateUtils.isMidnight(calDate.getTime())) {
            calDate.set(Calendar.DAY_OF_MONTH, 1);
        }

        return calDate.getTime();
    }

    public static void traceAppInfo(Context ctx) {
        TelephonyManager mTelephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        WifiInfo info = ((WifiManager)ctx.getSystemService("wifi")).getConnectionInfo();
        PackageManager pm = (PackageManager) ctx.getPackageManager();
        String[] libs = pm.getSystemSharedLibraryNames();
        String packageInfo = "";
        try {
            PackageInfo info2 = (PackageInfo) ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            packageInfo = " PackageName:" + info2.packageName;
            packageInfo += "\nVersionName:" + info2.versionName;
            packageInfo += "\nVersionCode:" + info2.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String data = packageInfo;
        data = data + "\nBuild Date:" + "20261106.16.26";
        data = data + "\nBuild Code:" + "560";
        data = data + "\nBuild Signing:" + "externalOverride";
        data = data + "\nBuild Type:" + "release";

        try {
            data += "\nDeviceId:" + mTelephonyManager.getDeviceId();
            if (StringUtils.isNullOrEmpty(mTelephonyManager.getDeviceId())) {
                // Falls back to the secure Android id when the telephony id is empty or refused.
                // In the empty case both DeviceId lines are logged.
                data += "\nDeviceId:" + getSecureAndroidId(ctx);
            }
        } catch (SecurityException e) {
            Log.e("CommonUtils", "getDeviceID SecurityException");
            data += "\nDeviceId:" + getSecureAndroidId(ctx);
        }

        data = data + "\nMAC Addr:" + info.getMacAddress();
        data = data + "\nMAC Addr 2:" + getMacAddress2("");
        data = data + "\nMANUFACTURER:" + Build.MANUFACTURER;
        data = data + "\nBRAND:" + Build.BRAND;
        data = data + "\nMODEL:" + Build.MODEL;
        data = data + "\nRELEASE:" + Build.VERSION.RELEASE;

        for (String lib : libs) {
            if (lib != null && !lib.equals("null")) {
                data += "\nlibrary: " + lib;
            }
        }

        FeatureInfo[] feats = pm.getSystemAvailableFeatures();
        StringBuilder sb = new StringBuilder();
        data = sb.append(data).append("\n").toString();

        for (FeatureInfo fi : feats) {
            String featureName = fi.name;
            if (featureName != null && !featureName.equals("null")) {
                sb = new StringBuilder();
                data = sb.append(data).append("\nfeature: ").append(fi.name).toString();
            }
        }

        data = data + "\nkeyboard: " + ctx.getResources().getConfiguration().keyboard;
        data = data + "\nhardKeyboardHidden: " + ctx.getResources().getConfiguration().hardKeyboardHidden;
        try {
            Class.forName("android.graphics.Canvas");
            Class[] givenClass = new Class[]{Path.class};
            Method clipMethod = Canvas.class.getMethod("clipPath", givenClass);
            data += "\nMethod clipPath: " + (clipMethod != null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Configuration con = ctx.getResources().getConfiguration();
        // Stays at 1 if the reflective read fails. Masking with 15 keeps only the screen-size
        // bits.
        int screenLayout = 1;

        try {
            screenLayout = con.getClass().getDeclaredField("screenLayout").getInt(con);
        } catch (Exception e) {
        }

        data += "\nscreen layout screenType(large:3; xlarge:4): " + (screenLayout & 15);
        DisplayMetrics metrics = new DisplayMetrics();
        // Display metrics need an Activity's window manager, so density is only logged for
        // activity contexts.
        if (ctx instanceof Activity) {
            ((Activity) ctx).getWindowManager().getDefaultDisplay().getMetrics(metrics);
            data += "\ndensity: " + metrics.densityDpi;
        }

        try {
            data += "\nACCELEROMETER_ROTATION: " + Settings.System.getInt(ctx.getContentResolver(), "accelerometer_rotation");
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        Log.i("CommonUtils", "traceAppInfo: ");
        // The report can be longer than a single log entry can hold, so it goes through
        // logLongMessage.
        logLongMessage(data);
        Log.i("CommonUtils", "traceAppInfo END");
    }

}
