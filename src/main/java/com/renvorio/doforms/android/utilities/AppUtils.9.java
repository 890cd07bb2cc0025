package com.renvorio.doforms.android.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import com.renvorio.doforms.android.R;
import app.config.DataCenterConfig;
import java.io.File;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;
import org.elrovex.core.model.data.BigDecimalData;
import org.elrovex.core.model.data.DateData;
import org.elrovex.core.model.data.DateTime;
import org.elrovex.core.model.data.DateTimeData;
import org.elrovex.core.model.data.LongData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.data.TimeData;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.utils.DateUtils;
import org.elrovex.xpath.expr.XPathFuncExpr;
import org.raltalor.collect.android.database.FileDbAdapter;

public final class AppUtils {
    public static final AppUtils INSTANCE = new AppUtils();

    public static final String DEFAULT_BRANDING_TEXT_COLOR;

    public static boolean initialized;
    public static final String logTag;
    public Context appContext;
    public int count;
    public SensorManager sensorManager;
    public boolean directionReady = false;

    /**
     * Returns null for a malformed URL or an empty host, otherwise the lowercased host. Only one
     * rewrite rule applies, so "beta.backend.example" becomes "backend.example" and is not mapped
     * any further.
     */
    public static String getNormalizedHost(String str) {
        String host;
        try {
            host = new URL(str).getHost();
        } catch (MalformedURLException e) {
            return null;
        }

        if (StringUtils.isEmpty(host)) {
            return null;
        }

        // Locale.US keeps the lowercasing independent of the device locale, so hosts with an 'I'
        // still match the literals below.
        final String lowercaseHost = host.toLowerCase(Locale.US);

        // The backend host and its versioned hosts are normalized to the main host
        if (lowercaseHost.equals("backend.example") || lowercaseHost.endsWith("-dot-backend.example")) {
            return "app.example";
        }
        // ..and replace beta with the main version
        if (lowercaseHost.startsWith("beta.")) {
            // Removes exactly the five characters of "beta.", e.g. "beta.app.example" becomes
            // "app.example".
            return lowercaseHost.substring(5);
        }
        return lowercaseHost;
    }

    /**
     * Refreshes the token unless the stored expiry is strictly in the future, then builds the
     * header value from whatever token is stored afterwards. A missing or unreadable expiry counts
     * as 0, and 0 always counts as expired.
     */
    public static String getFirebaseAuthentication(Context context) {
        Date tokenExpiredDT = null;
        boolean expired = true;
        try {
            long tokenExpire;
            try {
                SharedPreferences preferences = context.getSharedPreferences("layout pref name", Context.MODE_PRIVATE);
                if (preferences.contains("firebaseTokenExpire")) {
                    tokenExpire = preferences.getLong("firebaseTokenExpire", 0L);
                } else {
                    tokenExpire = 0L;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A failed read of the expiry is treated like a missing one, which forces a
                // refresh.
                tokenExpire = 0L;
            }
            Log.i("CustomLayoutUtils", "getFirebaseTokenExpire: " + tokenExpire);

            // expiration timestamp in SECONDS since epoch.
            if (tokenExpire > 0) {
                // Converts seconds to milliseconds, e.g. 1700000000 becomes 1700000000000. The
                // long multiply does not overflow for any realistic expiry.
                tokenExpiredDT = new Date(tokenExpire * 1000L);
                if (tokenExpiredDT.after(Calendar.getInstance().getTime())) {
                    Log.i("CommonUtils", "isFirebaseTokenExpired: FALSE:" + tokenExpiredDT);
                    expired = false;
                }
            }
        } catch (Exception e) {
            // Any failure here leaves expired true, so a refresh is still requested.
            e.printStackTrace();
        }
        if (expired) {
            Log.i("CommonUtils", "isFirebaseTokenExpired: TRUE: " + tokenExpiredDT);
            Log.i("CommonUtils", "getFirebaseToken: Firebase Token is expired. Refresh Firebase Token");
            // The refresh is requested before the token is read below.
            refreshFirebaseToken(context);
        }

        String authToken = android.device.a.A("Token ", PreferenceUtils.getFirebaseToken(context));
        Log.i("CommonUtils", "getFirebaseAuthentication: ".concat(authToken));
        return authToken;
    }

    /**
     * Auto-send is off only when the retry interval is exactly "0". An unset interval defaults to
     * "2", so auto-send is on by default.
     */
    public static boolean isAutoSendPendingData(Context context) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String autoSendInterval = sharedPreferences.getString("guaranteed_delivery_retry_interval", "2");
        boolean isAutoSendPendingData = (!autoSendInterval.equals("0"));
        android.device.a.x("isAutoSendPendingData ret: ", "CommonUtils", isAutoSendPendingData);
        return isAutoSendPendingData;
    }

    /**
     * The stored flag is consulted only for dispatch accounts, demo-paid status "2" or 30-day
     * accounts. All other accounts get false whatever is stored. If the flag was never stored, the
     * button is shown.
     */
    public static boolean showDispatchButton(Context context) {
        if (!(getAccountFlavor(context).equals("dispatch") ||
                getDemoPaidStatus(context).equals("2") ||
                is30DaysAccount(context))) {
            return false;
        }

        SharedPreferences accountFlavorPreferences = context.getSharedPreferences("AccountFlavorPref", Context.MODE_PRIVATE);
        if (accountFlavorPreferences.contains("show_dispatch_btn") )
            return  accountFlavorPreferences.getBoolean ("show_dispatch_btn", true);
        else
            return true;
    }

    /**
     * Stores the default color instead when Color.parseColor rejects the value, so a later parse
     * of the stored color cannot fail. commit() writes synchronously before the method returns.
     */
    public static void setBrandingTextColor(Context context, String color) {
        boolean isColor = true;
        try {
            Color.parseColor(color);
        } catch (Exception e) {
            isColor = false;
        }
        if (!isColor) {
            Log.e("CommonUtils", "setBrandingTextColor: invalid color ! " + color + " ---> use default color");
            color = DEFAULT_BRANDING_TEXT_COLOR;
        }
        SharedPreferences preferences = context.getSharedPreferences("BrandingPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("BrandingTextColor", color);
        editor.commit();
        android.device.a.v("setBrandingTextColor: ", color, "CommonUtils");
    }

    public static void updateLastTripKilometers(Context context, double lastTripKilometers) {
        Log.i("CommonUtils", "updateLastTripKilometersVariable: " + lastTripKilometers);
        SharedPreferences preferences = context.getSharedPreferences("last_trip_variable_ref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Stored as a float, which keeps about 7 significant digits, e.g. 12345.678 survives but
        // 1234567.891 is rounded.
        editor.putFloat("last_trip_kilometers", (float) lastTripKilometers);
        editor.commit();
    }

    /**
     * Uses 1 to 6 fraction digits with '.' as the separator and no grouping. For example, 3
     * becomes "3.0" and 1234.5678912 becomes "1234.567891".
     */
    public static String formatDecimal(Object object) {
        return formatNumber(1, 6, object);
    }

    /**
     * Returns "" for null. Any other non-number is rejected by NumberFormat.format with an
     * IllegalArgumentException. Rounding is NumberFormat's default HALF_EVEN.
     */
    public static String formatNumber(int minFracionDigits, int maxFracionDigits, Object object) {
        if (object != null) {
            NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.ENGLISH);
            numberFormat.setMaximumFractionDigits(maxFracionDigits);
            numberFormat.setMinimumFractionDigits(minFracionDigits);
            numberFormat.setGroupingUsed(false);
            String value = numberFormat.format(object);
            return value;
        }
        return "";
    }

    public static Boolean isCustomerAutoLogout(Context context) {
        String BAYADA_AUTO_LOGOUT = "BAYADA_AUTO_LOGOUT";
        // The flag lives in a preferences file of the same name as its key. It defaults to false
        // when unset.
        SharedPreferences preferences = context.getSharedPreferences(BAYADA_AUTO_LOGOUT, Context.MODE_PRIVATE);
        Log.d("CommonUtils", "isCustomerAutoLogout:" + preferences.getBoolean(BAYADA_AUTO_LOGOUT, false));
        return preferences.getBoolean(BAYADA_AUTO_LOGOUT, false);
    }

    /**
     * Returns true when accelerometer rotation is off (value 0). A missing setting is also treated
     * as 0. The listed models always get false, whatever the setting.
     */
    public static boolean isSystemAutoLockScreen(Context context) {
        int deviceDefaultValue;
        try {
            deviceDefaultValue = Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
        } catch (Settings.SettingNotFoundException e1) {
            e1.printStackTrace();
            deviceDefaultValue = 0;
        }
        StringBuilder builder = android.device.a.m(deviceDefaultValue, "isSystemAutoLockScreen Device Settings:", ", Build.MODEL:");
        Log.d("CommonUtils", builder.append(Build.MODEL).toString());

        // Models on which the screen is never treated as auto-locked
        Vector deviceNames = new Vector();
        deviceNames.add("VM1A");
        deviceNames.add("FZ-A3");
        deviceNames.add("CC610");
        deviceNames.add(("sdk_gphone64_x86_64"));

        if (deviceNames.contains(Build.MODEL)) {
            android.device.a.D("isSystemAutoLockScreen return false due to:", Build.MODEL, "CommonUtils");
            return false;
        }
        return (deviceDefaultValue == 0) ? true : false;
    }

    public static void saveDispatchRecallRecord(Context context, CommonUtils$DispatchRecallRecord dispatchRecallRecord) {
        SharedPreferences preferences = context.getSharedPreferences("DISPATCH_RECALL_PREFS_NAME", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(dispatchRecallRecord.getRecordKey(), dispatchRecallRecord.toString());
        editor.commit();
    }

    public static void updateLastTripStartTime(Context context, long lastTripStartTime) {
        Log.i("CommonUtils", "updateLastTripStartTimeVariable: " + lastTripStartTime);
        SharedPreferences preferences = context.getSharedPreferences("last_trip_variable_ref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("last_trip_stop_time", lastTripStartTime);
        editor.commit();
    }

    public static void updateLastTripMiles(Context context, double lastTripMiles) {
        Log.i("CommonUtils", "updateLastTripMilesVariable: " + lastTripMiles);
        SharedPreferences preferences = context.getSharedPreferences("last_trip_variable_ref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat("last_trip_miles", (float) lastTripMiles);
        editor.commit();
    }

    /**
     * Falls back to appContext when context is null. Matching is case-sensitive: the model must
     * start with "RJ" or "TD", and the brand must equal the first entry of printer_brand_values.
     */
    public final boolean isBrotherRj_TdPrinter(Context context) {
        if (null == context) {
            context = this.appContext;
        }
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String brand = sharedPreferences.getString("printer_brand", "");
        String model = sharedPreferences.getString("printerModel", "");
        android.device.a.w("isBrotherRJ_TDModel: ", brand, ", model:", model, "CommonUtils");
        String brandArray = context.getResources().getStringArray(R.array.printer_brand_values)[0];
        //support only RJ || TD
        return (model.startsWith("RJ") || model.startsWith("TD")) && (brandArray.equals(brand));
    }

    /**
     * Deletes the database row for the sms key only when its file still exists on disk. Returns
     * true only when that deletion was attempted. The adapter is closed in finally on every path,
     * including Errors.
     */
    public final boolean deleteDispatchRecordDownloaded(String smsKey) {
        FileDbAdapter fda = new FileDbAdapter(appContext);
        fda.openReadOnly();
        boolean deleteSt = false;
        try {
            Cursor cs  = fda.queryFilesBySmsKey(smsKey);
            if (cs.getCount() > 0) {
                String idFile = cs.getString(cs.getColumnIndex("_id"));
                String filePath = cs.getString(cs.getColumnIndex("path"));
                //Check download status NG
                File file_xml = new File(filePath);
                if (file_xml.exists()) {
                    deleteSt = true;
                    fda.deleteFileById(Long.valueOf(idFile));
                    Log.i("CommonUtils", "deleteDispatchRecordDownloaded delete NG status rec: " + filePath + ", smsKey: " + smsKey);
                } else {
                    Log.i("CommonUtils", "deleteDispatchRecordDownloaded NOT delete NG status due to file xml downloaded: " + filePath + ", smsKey: " + smsKey);
                }
                cs.close();
            }
        } catch (Error e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            fda.close2();
        }
        return deleteSt;
    }

    /**
     * Year functions without currency or percent are shown as a whole number. A Double is
     * truncated, e.g. 2023.9 becomes "2023". Anything that fails to parse leaves "".
     */
    public final String getFormatCalculateText(Object object, TreeElement treeElement) {
        if (Config.isOffline)
            System.out.println("XPathFuncExpr:getFormatCalculateText:  object = " + object );
        String calculatePath = treeElement.getCalculatePath();
        String showValue = "";
        if (calculatePath != null
                && ((XPathFuncExpr.isYearNumberAsTextFunction(treeElement.getCalculatePath())  //formula
                && !treeElement.bUseCurrentcySymbol     //not show currency
                && !treeElement.isPercent()) // not percentage
                || XPathFuncExpr.isYearNameFunction(treeElement.getCalculatePath()))) {
            try {
                if (object instanceof Double) {
                    showValue = Integer.toString(((Double) object).intValue());
                } else {
                    // Precision 0 means unlimited precision, so the string is parsed exactly
                    // before intValue truncates it.
                    MathContext mc = new MathContext(0, RoundingMode.HALF_EVEN);
                    BigDecimal decimal = new BigDecimal((String) object, mc);
                    showValue = Integer.toString(decimal.intValue());
                }
            } catch (Exception e) {
                //show nothing
            }
        } else {
            BigDecimal decimal = null;
            if (object instanceof Date || object instanceof DateTime) {
                if (treeElement.bCalculate) {//show for Calculate
                    Date date = (Date) object;
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(date);
                    int year = cal.get(Calendar.YEAR);
                    SimpleDateFormat dateFormat;
                    // A calculated date in year 1970 is taken to carry only a time of day, so it
                    // is shown with the time format.
                    String strFormat = year == 1970 ? DateUtils.getTimeFormat(appContext, treeElement) :
                            DateUtils.getDateTimeFormat(appContext, treeElement);
                    dateFormat = new SimpleDateFormat(strFormat);
                    showValue = TextUtils2.formatDate(date, dateFormat);
                } else {
                    String strFormat;
                    SimpleDateFormat dateFormat;
                    // Data types other than 4, 6 and 5 leave showValue as "".
                    if (treeElement.dataType == 4) {
                        strFormat = DateUtils.getDateFormat(appContext, treeElement);
                        dateFormat = new SimpleDateFormat(strFormat);
                        showValue = TextUtils2.formatDate((Date) object, dateFormat);
                    } else if (treeElement.dataType == 6) {
                        strFormat = DateUtils.getDateTimeFormat(appContext, treeElement);
                        dateFormat = new SimpleDateFormat(strFormat);
                        showValue = TextUtils2.formatDate((Date) object, dateFormat);
                    } else if (treeElement.dataType == 5) {
                        strFormat = DateUtils.getTimeFormat(appContext, treeElement);
                        Object dateTime = object;
                        // In military time, midnight is shown as fixed midnight text instead of a
                        // formatted value.
                        if (treeElement.isMilitaryTime() && DateUtils.isMidnight((Date) dateTime)) {
                            if (treeElement.isShowSeconds())
                                showValue = DateUtils.MIDNIGHT_TEXT;
                            else
                                showValue = DateUtils.MIDNIGHT_SHORT_TEXT;
                        } else {
                            dateFormat = new SimpleDateFormat(strFormat);
                            showValue = TextUtils2.formatDate((Date) dateTime, dateFormat);
                        }
                    }
                }
            } else {
                if (object instanceof BigDecimal) {
                    decimal = (BigDecimal) object;
                } else if (object instanceof LongData) {
                    LongData longData = (LongData) object;
                    decimal = new BigDecimal((Long) longData.getValue());
                } else if (object instanceof Long) {
                    decimal = new BigDecimal((Long) object);
                } else if (object instanceof Double) {
                    double d = ((Double) object).doubleValue();
                    // NaN is tested first because every comparison with NaN is false and would
                    // skip the branches below.
                    if (Double.isNaN(d)) {
                        showValue = "NaN";
                    } else if (Math.abs(d) < 1E-12D) {
                        decimal = new BigDecimal(0);
                    } else if (Double.isInfinite(d)) {
                        if (d < 0.0D) {
                            showValue += '-';
                        }
                        showValue += "Infinity";
                    } else if (Math.abs((double) ((int) d) - d) < 1E-12D) {
                        decimal = new BigDecimal(d);
                    }
                } else if (object instanceof String) {
                    try {
                        // The raw string is kept as the result when it is not a number and no date
                        // or time parse succeeds below.
                        showValue = (String) object;
                        // Parsing is capped at 100 significant digits, rounded HALF_EVEN.
                        MathContext mc = new MathContext(100, RoundingMode.HALF_EVEN);
                        decimal = new BigDecimal(showValue, mc);
                    } catch (Exception e) {
                        System.out.println("XPathFuncExpr:getFormatCalculateText:  object = " + e.toString() );
                        //not a decimal
                        if (treeElement.getCalcType() == 2) {
                            String s = (String) object;
                            // Check if it is an time
                            if (DateUtils.split(s, ":", false).size() != 2) {
                                Date dateTime = DateUtils.parseTime(s);
                                String dateFormat;
                                if (dateTime == null) {
                                    //It is not a time. Try a dateTime
                                    Date dateTime2 = DateUtils.parseDateTime(s);
                                    if (dateTime2 != null) {
                                        dateFormat = DateUtils.getDateTimeFormat(appContext, treeElement);
                                        SimpleDateFormat sdf2 = new SimpleDateFormat(dateFormat);
                                        showValue = TextUtils2.formatDate(dateTime2, sdf2);
                                    }
                                } else {
                                    //it is a Time
                                    dateFormat = DateUtils.getTimeFormat(appContext, treeElement);
                                    SimpleDateFormat sdf2 = new SimpleDateFormat(dateFormat);
                                    showValue = TextUtils2.formatDate(dateTime, sdf2);
                                }
                            }
                        }
                    }
                }
                //show decimal
                if (null != decimal) {
                    if (Config.isOffline)
                        System.out.println("XPathFuncExpr:getFormatCalculateText:  value = " + decimal );
                    // Hour formats take precedence over decimal places. calcType 3 skips number
                    // formatting altogether, so showValue keeps its earlier value.
                    if (treeElement.isShowAsHM()) {
                        showValue = DateUtils.formatHourAsHM(decimal);

                    } else if (treeElement.isShowAsHMS()) {
                        showValue = DateUtils.formatHourAsHMS(decimal);
                    } else if (treeElement.getCalcType() != 3) {
                        NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.ENGLISH);
                        numberFormat.setMaximumFractionDigits(treeElement.decPlace);
                        // Minimum fraction digits are decPlace when one is set, otherwise 0. With
                        // decPlace 2, 2.355 shows "2.36" under the default HALF_EVEN and "2.35"
                        // with round-down.
                        numberFormat.setMinimumFractionDigits(treeElement.isDecPlaceNull() == false ? treeElement.decPlace : 0);
                        numberFormat.setGroupingUsed(treeElement.isShowComma());
                        if (treeElement.isRoundDown())
                            numberFormat.setRoundingMode(RoundingMode.DOWN);
                        showValue = numberFormat.format(decimal);
                    }
                }
            }
        }
        if (Config.isOffline)
            TextUtils2.printlnConcat("XPathFuncExpr:getFormatCalculateText: return = ", showValue, System.out);
        return showValue;
    }

    /**
     * Same rules as getFormatCalculateText, but the value comes from the prompt. The result also
     * goes through percent handling and AM/PM conversion.
     */
    public final String getFormattedCalculateValue(org.elrovex.form.api.d_2 styledFormEntryPrompt) {

        String calculatePath = styledFormEntryPrompt.e.getCalculatePath();
        TreeElement element = styledFormEntryPrompt.e;
        String showValue = "";
        if (calculatePath != null
                && ((XPathFuncExpr.isYearNumberAsTextFunction(element.getCalculatePath())  //formula
                && !element.bUseCurrentcySymbol     //not show currency
                && !element.isPercent()) // not percentage
                || XPathFuncExpr.isYearNameFunction(element.getCalculatePath()))) {
            try {
                if (styledFormEntryPrompt.z() != null) {
                    String text = styledFormEntryPrompt.z();
                    MathContext mc = new MathContext(0, RoundingMode.HALF_EVEN);
                    BigDecimal decimal = new BigDecimal(text, mc);
                    showValue = Integer.toString(decimal.intValue());
                }
            } catch (Exception e) {
                //show nothing
                e.printStackTrace();
            }
        } else {
            BigDecimal decimal = null;
            if (styledFormEntryPrompt.B() instanceof DateData || styledFormEntryPrompt.B() instanceof DateTimeData) {

                showValue = DateUtils.formatDateTime(appContext, styledFormEntryPrompt);
            } else if (styledFormEntryPrompt.B() instanceof TimeData) {
                showValue = DateUtils.formatDateTime(appContext, styledFormEntryPrompt);
            } else {
                if (styledFormEntryPrompt.B() instanceof BigDecimalData) {
                    decimal = (BigDecimal) ((BigDecimalData) styledFormEntryPrompt.B()).getValue();
                } else if (styledFormEntryPrompt.B() instanceof LongData) {
                    LongData longData = (LongData) styledFormEntryPrompt.B();
                    decimal = new BigDecimal((Long) longData.getValue());
                } else if (styledFormEntryPrompt.B() instanceof StringData) {
                    try {
                        showValue = styledFormEntryPrompt.z();
                        MathContext mc = new MathContext(100, RoundingMode.HALF_EVEN);
                        decimal = new BigDecimal(showValue, mc);
                    } catch (Exception e) {
                        decimal = null;
                        // Check if it is an time
                        String s = styledFormEntryPrompt.z();
                        if (DateUtils.split(s, ":", false).size() != 2) {
                            Date dateTime = DateUtils.parseTime(s);
                            String dateFormat;
                            if (dateTime == null) {
                                //It is not a time. Try a dateTime
                                Date dateTime2 = DateUtils.parseDateTime(s);
                                if (dateTime2 != null) {

                                    Calendar cal = Calendar.getInstance();
                                    cal.setTime(dateTime2);

                                    // The time format is used only for calculated fields whose
                                    // parsed year is 1970.
                                    dateFormat = element.bCalculate && (cal.get(Calendar.YEAR) == 1970) ?
                                            DateUtils.getTimeFormat(appContext, styledFormEntryPrompt) :
                                            DateUtils.getDateTimeFormat(appContext, styledFormEntryPrompt);
                                    SimpleDateFormat sdf2 = new SimpleDateFormat(dateFormat);
                                    showValue = TextUtils2.formatDate(dateTime2, sdf2);
                                }
                            } else {
                                //it is a Time
                                dateFormat = DateUtils.getTimeFormat(appContext, styledFormEntryPrompt);
                                SimpleDateFormat sdf2 = new SimpleDateFormat(dateFormat);
                                showValue = TextUtils2.formatDate(dateTime, sdf2);
                            }
                        }
                    }
                }
                //show decimal
                if (null != decimal) {
                    if (element.isShowAsHM()) {
                        showValue = DateUtils.formatHourAsHM(decimal);

                    } else if (element.isShowAsHMS()) {
                        showValue = DateUtils.formatHourAsHMS(decimal);
                    } else {
                        NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.ENGLISH);
                        if (!element.isShowComma())
                            numberFormat.setGroupingUsed(false);

                        numberFormat.setMaximumFractionDigits(element.decPlace);

                        // Calculated fields other than calcType 2 pad to decPlace, or to 0 when
                        // none is set. Every other case pads to decPlace, or to 6 when none is
                        // set.
                        if (element.bCalculate && element.getCalcType() != 2) {
                            numberFormat.setMinimumFractionDigits(
                                    element.isDecPlaceNull() == false ? element.decPlace : 0);
                        } else {
                            numberFormat.setMinimumFractionDigits(
                                    element.isDecPlaceNull() ? 6 : element.decPlace);
                        }
                        if (element.isRoundDown())
                            numberFormat.setRoundingMode(RoundingMode.DOWN);
                        if (element.isPercent()) {
                            // Percent values are scaled before formatting, e.g. 0.125 with 1
                            // decimal place shows "12.5%". formatNumber always turns grouping off
                            // and uses its own default rounding, so this path never shows commas
                            // and never rounds down.
                            decimal = decimal.multiply(new BigDecimal(100));
                            int minFraction = numberFormat.getMinimumFractionDigits();
                            int maxFraction = numberFormat.getMaximumFractionDigits();
                            showValue = formatNumber(minFraction, maxFraction, decimal) + "%";

                        } else {
                            showValue = numberFormat.format(decimal);
                        }
                    }
                }
            }
        }

        // Applied to every result, including numbers and the empty string.
        showValue = convertAmPm(showValue);
        Log.e("CommonUtils", "getFormatCalculateText: " + showValue);
        return showValue;
    }

    /**
     * Returns the number of downloaded files whose geofence update also succeeded. It returns 0
     * without any network work when feature 0 is disabled.
     */
    public final int downloadDispatchData() {
        boolean[] enabledFeatures = DataCenterConfig.enabledFeatures;
        int totalDownload = 0;
        if (!enabledFeatures[0])
            return 0;
        Context context = this.appContext;
        AppUtils.INSTANCE.traceInfoInAction(context, "Download Dispatch");

        ArrayList statusReturnList = new ArrayList();
        String url = getDataCenterUrl(appContext) + "/recordList2";
        android.device.a.v("downloadDispatchData - ", url, "CommonUtils");
        if (url != null) {
            try {
                AppUtils appUtils = INSTANCE;
                if (url.endsWith("recordList") || url.endsWith("/recordList2")) {
                    // Codes 900 and 3001 from the account check only add a status. The download
                    // still proceeds.
                    int statDemoApi = appUtils.checkAccountDetailed(null, null, false);
                    if (statDemoApi == 900) {
                        statusReturnList.add("6");
                    } else if (statDemoApi == 3001) {
                        statusReturnList.add("34");
                    }
                    int recordCount = 0;
                    totalDownload = 0;
                    // Download pages while the server reports more records
                    while (true) {
                        // Each pass fetches one page. Only a 200 response continues the loop. A
                        // 404 or any other status ends it.
                        int status2 = downloadDispatchList(url, null);
                        if (status2 == 200) {
                            Vector record = getNewRecords(true);
                            ArrayList keys = (ArrayList) record.get(0);
                            ArrayList<String[]> files = (ArrayList<String[]>) record.get(1);

                            recordCount += files.size();

                            // The running record count is published only when the counter is
                            // already active.
                            if (StringUtils.recordCounter > 0) {
                                StringUtils.setRecordCount(recordCount);
                            }

                            for (String[] aNew : files) {
                                if (downloadFile(aNew, url, null)) {
                                    boolean success = updateDispatchedGeofences(appContext, aNew[6]);
                                    if (success)
                                        totalDownload++;
                                }
                            }
                            // Stops once the server reports no further records. Otherwise the next
                            // page is requested.
                            if (!isMoreRecordDispatch()) {
                                break;
                            }
                            continue;
                        }
                        if (status2 == 404) {
                            statusReturnList.add("2");
                            break;
                        }
                        statusReturnList.add("0");
                        break;
                    }
                }
            } catch (OutOfMemoryError memoryError) {
                memoryError.printStackTrace();
                statusReturnList.add("4");
                return totalDownload;
            } catch (SocketTimeoutException ste) {
                statusReturnList.add("2");
                return totalDownload;
            } catch (Exception localException) {
                Log.e("CommonUtils", String.valueOf(localException.getClass()) + " - " + localException.getMessage());
                statusReturnList.add("0");
                return totalDownload;
            }
        }
        statusReturnList.add("1");
        return totalDownload;
    }

    /**
     * Same gating as showDispatchButton. The stored flag matters only for the listed account kinds
     * and defaults to shown.
     */
    public static boolean showGetDataButton(Context context) {
        if (!(getAccountFlavor(context).equals("dispatch") ||
                getDemoPaidStatus(context).equals("2") ||
                is30DaysAccount(context))) {
            return false;
        }
        SharedPreferences accountFlavorPreferences = context.getSharedPreferences("AccountFlavorPref", Context.MODE_PRIVATE);
        if (accountFlavorPreferences.contains("show_get_data_btn") ) {
            return  accountFlavorPreferences.getBoolean("show_get_data_btn", true);
        } else
            return true;
    }

    public static void setDemoPaidStatus(Context context, String status) {
        SharedPreferences preferences = context.getSharedPreferences("DemoPaidStatusPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("DemoPaidStatus", status);
        editor.commit();
        android.device.a.v("setDemoPaidStatus: ", status, "CommonUtils");
    }

    public static boolean isCustomerBrandedApp(Context context) {
        return context.getPackageName().equals("com.renvorio.bayada.android");
    }


    public static String getFormEntryAction(Activity activity) {
        // Large screens get the tablet form-entry action.
        if (isLargeScreen(activity)) {
            return "com.renvorio.doforms.android.tablet.action.FormEntry";
        } else {
            return "com.renvorio.doforms.android.action.FormEntry";
        }
    }

}
