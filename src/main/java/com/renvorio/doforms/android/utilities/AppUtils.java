package com.renvorio.doforms.android.utilities;

import paths.StoragePaths;
import com.renvorio.doforms.android.listeners.DownloadListener;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import com.renvorio.doforms.android.R;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Path;
import android.os.Build;
import android.preference.PreferenceManager;
import com.renvorio.doforms.android.activities.TrackingSettings;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;
import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.QuestionDef;
import org.elrovex.core.model.condition.Constraint;
import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.condition.IConditionExpr;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.model.xform.XPathReference;
import org.elrovex.xpath.XPathConditional;
import org.elrovex.xpath.expr.XPathBinaryOpExpr;
import org.elrovex.xpath.expr.XPathBoolExpr;
import org.elrovex.xpath.expr.XPathCmpExpr;
import org.elrovex.xpath.expr.XPathExpression;
import org.elrovex.xpath.expr.XPathFuncExpr;
import org.elrovex.xpath.expr.XPathNumNegExpr;
import org.elrovex.xpath.expr.XPathNumericLiteral2;
import org.elrovex.xpath.expr.XPathPathExpr;
import org.elrovex.xform.parse.XFormParser;
import org.raltalor.collect.android.preferences.ServerPreferences;
import android.text.Html;
import android.text.TextUtils;
import android.text.Spanned;
import android.widget.TextView;
import com.renvorio.doforms.android.services.SendPendingDataService;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import org.elrovex.core.model.utils.DateUtils;
import org.elrovex.form.api.FormEntryModel;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.widgets.SelectDropdown;
import org.elrovex.form.api.StyledFormEntryPrompt;
import org.raltalor.collect.android.database.FileDbAdapter;
import android.app.ListActivity;
import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import app.config.DataCenterConfig;
import com.google.zxing.client.android.CaptureActivity;
import com.renvorio.doforms.android.activities.DispatchCalendarActivity;
import com.renvorio.doforms.android.activities.HoneywellActivity;
import com.renvorio.doforms.android.activities.MyInfoActivity;
import com.renvorio.doforms.android.activities.NavBarStyleMainActivity;
import com.renvorio.doforms.android.activities.NewSketchActivity;
import com.renvorio.doforms.android.activities.ProjectFormChooserList;
import com.renvorio.doforms.android.activities.SearchActivity;
import com.renvorio.doforms.android.activities.SketchActivity;
import com.renvorio.doforms.android.activities.StartUpSignUpActivity;
import com.renvorio.doforms.android.activities.ZebraActivity;
import com.renvorio.doforms.android.tablet.activities.TabletProjectFormChooserList;
import com.renvorio.doforms.android.views.doFormsHeader;
import java.util.Calendar;
import java.util.Set;
import java.util.regex.Matcher;
import org.w3c.dom.Element;
import org.xml.sax.SAXParseException;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TabWidget;
import android.widget.Toast;
import com.renvorio.doforms.android.tablet.activities.FormEntryTabletActivity;
import org.json.JSONObject;
import org.json.JSONStringer;
import android.app.ActivityManager;
import android.app.ForegroundServiceStartNotAllowedException;
import android.content.ComponentName;
import android.content.pm.FeatureInfo;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.net.wifi.WifiInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import androidx.core.content.ContextCompat;
import com.renvorio.doforms.android.activities.RequestLocationActivity;
import com.renvorio.doforms.android.services.TrackingService;
import com.renvorio.doforms.android.tablet.activities.FormEntryHSActivity;
import org.apache.commons.text.StringEscapeUtils;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryPrompt;
import org.json.JSONArray;
import org.json.JSONException;
import android.Manifest;
import androidx.core.view.WindowInsetsCompat;
import com.renvorio.doforms.android.services.DispatchDataService;
import com.renvorio.doforms.android.services.BayadaDeleteSaveSubmService;
import com.renvorio.doforms.android.activities.signup.SignupProcessActivity;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URLEncoder;
import org.w3c.dom.DOMException;
import java.net.HttpURLConnection;
import java.net.URL;
import org.elrovex.xpath.expr.XPathEqExpr;
import org.raltalor.collect.android.utilities.FileUtils;
import java.math.MathContext;
import java.math.RoundingMode;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.text.NumberFormat;
import java.util.Locale;
import org.elrovex.core.model.data.BigDecimalData;
import org.elrovex.core.model.data.DateData;
import org.elrovex.core.model.data.DateTime;
import org.elrovex.core.model.data.DateTimeData;
import org.elrovex.core.model.data.LongData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.data.TimeData;
import android.os.AsyncTask;
import com.renvorio.doforms.android.data.FormInstance2;
import android.view.WindowManager;
import com.renvorio.doforms.android.app.App;
import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Random;
import javax.net.ssl.SSLPeerUnverifiedException;
import org.elrovex.core.model.SelectChoice;
import org.elrovex.core.model.data.EmailReportData;
import org.elrovex.core.model.data.helper.Selection;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContextWrapper;
import android.net.Uri;
import android.widget.RemoteViews;
import com.renvorio.doforms.android.activities.BaseDeviceStatusActivity;
import com.renvorio.doforms.android.tasks.FormSynchronizerTask;
import android.app.AlertDialog;
import android.device.DeviceStringUtils;
import androidx.core.app.NotificationCompat;
import com.renvorio.doforms.android.activities.DispatchRecallActivity;
import org.raltalor.collect.android.preferences.ServerSettingsApplier;
import android.app.Dialog;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.Gravity;
import androidx.core.app.ActivityCompat;
import com.renvorio.doforms.android.tasks.UpdateDispatchStatusTask;
import com.renvorio.doforms.android.services.GeofenceMonitorService;
import org.raltalor.collect.android.activities.FormEntryActivity;

/**
 * Static helpers for preferences, files, validation and connectivity, plus instance state held by
 * the single instance.
 */
public final class AppUtils {
    public static final AppUtils instance = new AppUtils();
    public boolean cancelled = false;
    public boolean busy = false;
    public static final AtomicBoolean busy2 = new AtomicBoolean( false );
    public DownloadDispatchEntriesTask downloadTask;

    public final ElapseTime elapsedTimer = new ElapseTime("");
    public LocationManager locationManager;
    public SensorManager sensorManager;
    public boolean directionReady=false;

    public Location lastLocation = null;
    public float lastAccuracy;

    public int count = 0;
    public boolean controlsSoftkey = false;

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
    public Context appContext;
    public static boolean initialized = false;
    public static final Object lock = new Object();
    public static final String WHITE_COLOR_HEX = "#ffffff";
    public static final String PARTNER_INFO_IN_ACTION = "BayadaInfoInAction";
    public static String THEME_COLOR_HEX = "#3795D7";

    // Pattern of a valid e-mail address
    public static final Pattern EMAIL_PATTERN = Pattern
            .compile("([^\\@\\s]+)\\@([^\\@\\s]+)(\\.([^\\@\\s]+))+");

	public static boolean largeScreenDevice;

    public int value;
    public static boolean traceIsRestart;
    public static final String LOGON_CONFIRM = "BAYADA_LOGON_CONFIRM";
    public static boolean sharedFlag;
    public static String SHARED_TEXT;
    public static final String DEFAULT_BRANDING_TEXT_COLOR = WHITE_COLOR_HEX;

    public static String cachedValue;

	public boolean isImmediatelyDownloadDispatch = false;
    public int accuracy;
    public float direction;
    public final SensorEventListener sensorEvents = new SensorEventListener() {
        // Orientation sensor: values[0] is the azimuth that captureDirection waits for
        public void onSensorChanged(SensorEvent event) {
            direction = event.values[0];
            directionReady = true;
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };
    public boolean pauseCount = false;
    // Screen state the activities share through the instance
    public boolean startUpMode;
    public Activity currentActivity;
    public boolean firstStart = true;
    public boolean demoFormsDownloading;
    public boolean signUpRequested;
    public boolean permissionRequestPending;
    // Tags the action logcat keeps (App starts that watcher only when one is set)
    public static String logcatFilter;
     /**
      * Decodes the first size bytes of data. Undecodable data returns null without retrying.
      */
     public static Bitmap loadBitmapFromBytes(int size, byte[] data) {
        BitmapFactory.Options openSource = new BitmapFactory.Options();
        Bitmap bitmap = null;
        boolean processing = true;
        int idx = 0;
        // Retries with a growing sample size while decoding runs out of memory
        while (processing) {
            try {
                // Android treats sample sizes of 0 and 1 alike as full size, so the first two
                // attempts decode at the same scale. At 2, a 4000x3000 image decodes to 2000x1500.
                openSource.inSampleSize = idx;
                bitmap = BitmapFactory.decodeByteArray(data, 0, size, openSource);
            } catch (Exception e) {
                e.printStackTrace();
                break;
            } catch (Error oom) {
                Log.e("CommonUtils", "decodeByteArray: OutOfMemory with options.inSampleSize: " + idx);
                idx++;
                continue;
            }
            processing = false;
        }
        Log.i("CommonUtils", "decodeByteArray: with options.inSampleSize: " + openSource.inSampleSize + " of len: " + size);
        if (bitmap != null) {
            Log.i("CommonUtils", "decodeByteArray W:" + bitmap.getWidth() + ", H:" + bitmap.getHeight());
        }
        return bitmap;
    }
    /**
     * A missing key and a stored empty string both return "".
     */
    public static String getFormFileValue(Context ctx, String key) {
        SharedPreferences myPrefs = ctx.getSharedPreferences("FormFilePref", Context.MODE_PRIVATE);
        if (myPrefs.contains(key)) {
            return myPrefs.getString(key, "");
        }
        return "";
    }
    /**
     * True unless the scalable layout is on and the bigger-than-five-inches flag is off.
     */
    public static boolean isScalableUiLarge(Context context) {
        return !context.getResources().getBoolean(R.bool.scalable_ui) || context.getResources().getBoolean(R.bool.scalable_ui_bigger_five_inches);
    }
    /**
     * The end-of-form index is rejected before any lookup, and a null reference gives false.
     * Either the element or its direct parent matching counts.
     */
    public static boolean isRepeatIndex(FormIndex formIndex, FormEntryModel formEntryModel) {
        if (formIndex.isEndOfFormIndex()) {
            return false;
        }
        TreeReference reference = formEntryModel.formDef.getChildInstanceRef(formIndex);
        boolean isRepeat = false;
        if (reference != null) {
            TreeElement treeElement = formEntryModel.formDef.getInstance().getTemplatePath(reference);
            if (treeElement.dataType == 18 || treeElement.getParent().dataType == 18) {
                isRepeat = true;
            }
        }
        return isRepeat;
    }
     /**
      * Writes to the FormFilePref file that getFormFileValue reads. The key is first passed
      * through a.f, so reading it back needs the same transformed key.
      */
     public static void saveFormFilePath(Context ctx, String key, String value) {
        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.putSharedPreference(ctx, "FormFilePref", 0, value,
                com.obvovan.ptouch.sdk.printdemo.SharedHelpers.substringAfterLast(1, key, "/"));
    }
    public static boolean isValidFileExtension(String extension) {
        try {
            Arrays.asList(new String[]{".aac", ".bmp", ".csv", ".doc", ".docx", ".gif", ".jpg", ".mp3", ".mpeg", ".png", ".pdf", ".ppt", ".pptx", ".rtf", ".tiff", ".txt", ".vsd", ".xls", ".xlsx", ".kml", ".kmz"});
            Log.e("CommonUtils", "validateFileExtension - Extension: " + extension);
            return extension != null && !extension.equals("");
        } catch (Exception e) {
            Log.e("CommonUtils", "validateUrlFileExtension: " + e.toString());
            return false;
        }
    }
    /**
     * A missing or undecodable file makes decodeFile return null, which ends the loop on the first
     * pass.
     */
    public static Bitmap loadBitmapFromFile(String path) {
        BitmapFactory.Options openSource = new BitmapFactory.Options();
        Bitmap bitmap = null;
        boolean processing = true;
        int idx = 0;
        // Retries with a growing sample size while decoding runs out of memory
        while (processing) {
            try {
                // As above, 0 and 1 both mean full size, and 2 halves each dimension.
                openSource.inSampleSize = idx;
                bitmap = BitmapFactory.decodeFile(path, openSource);
            } catch (Exception e) {
                e.printStackTrace();
                break;
            } catch (Error oom) {
                Log.e("CommonUtils", "decodeFile: OutOfMemory with options.inSampleSize: " + idx);
                idx++;
                continue;
            }
            processing = false;
        }
        Log.i("CommonUtils", "decodeFile: with options.inSampleSize: " + openSource.inSampleSize + " of file: " + path);
        if (bitmap != null) {
            Log.i("CommonUtils", "decodeFile W:" + bitmap.getWidth() + ", H:" + bitmap.getHeight());
        }
        return bitmap;
    }
    /**
     * Stored values start with a comma, so ",a,b" splits into "", "a", "b". A missing key splits
     * "" into a single empty entry, so the vector is never empty.
     */
    public static Vector getFormPathsByLookupTable(Context context, String key) {
        Log.i("CommonUtils", "getFormPathByLookupTable key:" + key);
        SharedPreferences preferences = context.getSharedPreferences("CHECKLIST_LOOOKUP_TABLE_PREFS", Context.MODE_PRIVATE);
        String value = preferences.getString(key, "");
        String[] paths = value.split(",");
        Log.i("CommonUtils", "getFormPathByLookupTable pathArr:" + paths);
        Vector vector = new Vector();
        vector.addAll(Arrays.asList(paths));
        return vector;
    }
    /**
     * Because && short-circuits, the linked element is only read when the checklist flag is set.
     * True only when that element has a lookup with a lookupField.
     */
    public static boolean usesCheckListLookup(FormIndex formIndex, FormEntryModel formEntryModel) {
        TreeReference tr = formEntryModel.formDef.getChildInstanceRef(formIndex);
        TreeElement treeElement = formEntryModel.formDef.getInstance().getTemplatePath(tr);
        boolean useCheckLists = treeElement.bUseCheckList;
        TreeElement linkedTreeElement = treeElement.getCheckListLookup();
        return useCheckLists && linkedTreeElement.getLookup() != null && linkedTreeElement.getLookup().lookupField != null;
    }
     /**
      * Each path is appended with a leading comma, so adding "a" then "b" stores ",a,b". A null
      * value is ignored, and duplicates are detected by substring containment on the joined
      * string.
      */
     public static void addFormPathByLookupTable(Context context, String key, String value) {
        Log.i("CommonUtils", "setFormPathByLookupTable key:" + key + ", path:" + value);
        SharedPreferences preferences = context.getSharedPreferences("CHECKLIST_LOOOKUP_TABLE_PREFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        String existedValue = preferences.getString(key, "");
        if (value != null && !existedValue.contains(value)) {
            existedValue = existedValue + "," + value;
            editor.putString(key, existedValue);
            editor.commit();
        } else {
            Log.i("CommonUtils", "setFormPathByLookupTable path existed");
        }
    }
    /**
     * Null is not accepted. The scheme may appear anywhere in the url, not only at its start.
     */
    public static boolean isValidMediaLink(String url) {
        Log.i("CommonUtils", "validateMediaLink: url: " + url);
        if (!url.trim().equals("") && (url.indexOf("http://") != -1 || url.indexOf("https://") != -1) && isValidFileExtension(getFileExtensionFromUrl(url))) {
            return true;
        }
        return false;
    }
     /**
      * Strips a trailing "_dddd-dd-dd_dd-dd-dd.xml" stamp to get the form's base name. The .xml
      * file wins over .xhtml, and null means neither exists. A name without the stamp is kept
      * whole, including its extension.
      */
     public static String findInstanceFile(String instanceFileName) {
        Pattern pattern = Pattern.compile("\\_[0-9]{4}\\-[0-9]{2}\\-[0-9]{2}\\_[0-9]{2}\\-[0-9]{2}\\-[0-9]{2}\\.xml$");
        String[] pArr = pattern.split(instanceFileName);
        String baseName = com.obvovan.ptouch.sdk.printdemo.SharedHelpers.substringAfterLast(1, pArr[0], "/");
        File fXML = new File(StoragePaths.formsDir + "/" + baseName + ".xml");
        File fXHTML = new File(StoragePaths.formsDir + "/" + baseName + ".xhtml");
        if (fXML.exists()) {
            return fXML.getAbsolutePath();
        }
        return fXHTML.exists() ? fXHTML.getAbsolutePath() : null;
    }
    public static boolean isCameraAvailable(Context context) {
        PackageManager pm = context.getPackageManager();
        boolean ret = pm.hasSystemFeature("android.hardware.camera");
        Log.i("CommonUtils", "isCameraReady ret:" + ret);
        return ret;
    }
    /**
     * Return codes: 0 for null, blank or matching input, 6 for an inner space, 5 for a pattern
     * mismatch, 2 for any other exception. 12 is returned when matching runs out of memory or
     * stack.
     */
    public static int getEmailValidationCode(String email) {
        if (email == null) {
            return 0;
        } else if (email.trim().equals("")) {
            return 0;
        } else {
            try {
                int rst;
                // The input is trimmed first, so only spaces inside the address give 6.
                if (email.trim().contains(" ")) {
                    Log.i("CommonUtils", "isValidEmails email contains space");
                    rst = 6;
                } else if (EMAIL_PATTERN.matcher(email.trim()).matches()) {
                    rst = 0;
                } else {
                    rst = 5;
                }
                return rst;
            } catch (OutOfMemoryError e) {
                Log.i("CommonUtils", "isValidEmails OutOfMemoryError");
            } catch (StackOverflowError e) {
                Log.i("CommonUtils", "isValidEmails StackOverflowError");
            } catch (Exception e) {
                e.printStackTrace();
                return 2;
            }
            return 12;
        }
    }
    /**
     * The stored name is geopointDir + imageName + ".jpg" with no separator added. The preference
     * entry is written even when the bitmap was recycled or the write failed, so getGeoPointImage
     * can later find a path with no file.
     */
    public static void saveGeopointImage(Context context, Bitmap mapImage, String imageName) {
        if (!org.raltalor.collect.android.utilities.FileUtils.isExternalStorageMounted()) {
            return;
        }
        if (org.raltalor.collect.android.utilities.FileUtils.ensureDirectory(StoragePaths.geoDir)) {
            String fileName = StoragePaths.geoDir + imageName + ".jpg";
            try {
                if (!mapImage.isRecycled()) {
                    FileOutputStream out = new FileOutputStream(fileName);
                    mapImage.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.flush();
                    out.close();
                }
            } catch (Exception e) {
                Log.i("CommonUtils", "seteGeoPointImage error :");
                e.printStackTrace();
            }
            com.obvovan.ptouch.sdk.printdemo.SharedHelpers.putSharedPreference(context, "GeopointImage", 0, imageName, fileName);
        }
    }
    /**
     * Only checks for a scheme and a blobName= parameter. The file extension is not examined.
     */
    public static boolean isValidBlobMediaLink(String url) {
        Log.i("CommonUtils", "validateMediaLink: url: " + url);
        return !url.trim().equals("") && (url.indexOf("http://") != -1 || url.indexOf("https://") != -1) && url.indexOf("blobName=") != -1;
    }
    /**
     * Returns only successful deletions. A null filter, or a folder that cannot be listed, lands
     * in the catch and returns 0.
     */
    public static int deleteOldFiles(String logName, File folder, FileFilter filter) {
        int deletedFiles = 0;
        boolean stopped = false;
        try {
            if (folder != null && folder.exists()) {
                long startTime = System.currentTimeMillis();
                // Deletion stops after a 30 second budget and continues on the next run
                long timeout = startTime + 30000L;
                File[] files = folder.listFiles();
                File[] filesArr = files;
                int nfiles = files.length;
                // The time budget is only checked after a file that passes the filter, so a folder
                // of non-matching files is always scanned to the end.
                for(int i = 0; i < nfiles; ++i) {
                    File oldFile = filesArr[i];
                    if (oldFile.isFile() && oldFile.exists() && filter.accept(oldFile)) {
                        // Only the first 20 successful deletions are logged, which keeps the log
                        // bounded for large folders.
                        if (deletedFiles < 20) {
                            Log.i("CommonUtils", logName + " deleted file : " + oldFile.getPath());
                        }
                        if (oldFile.delete()) {
                            ++deletedFiles;
                        }
                        if (System.currentTimeMillis() > timeout) {
                            stopped = true;
                            break;
                        }
                    }
                }
                Log.i("CommonUtils", logName + " deleted " + deletedFiles + " files" + (stopped ? " (budget reached, continue next run)" : ""));
            }
        } catch (Exception e) {
            // Errors end the run; the count deleted so far is returned
        }
        return deletedFiles;
    }
    public static boolean isCellularConnected(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService("connectivity");
        // 0 is ConnectivityManager.TYPE_MOBILE.
        NetworkInfo mobileNetworkInfo = connMgr.getNetworkInfo(0);
        boolean connected = mobileNetworkInfo != null && mobileNetworkInfo.isConnected();
        Log.i("CommonUtils", "isCellularEnabled: " + connected);
        return connected;
    }
    public static int validateEmailList(String emailsAddresses) {
        if (emailsAddresses == null) {
            return 0;
        } else if (emailsAddresses.trim().equals("")) {
            return 0;
        } else {
            emailsAddresses = emailsAddresses.replace(";", ",");
            String[] addressess = emailsAddresses.split(",");
            try {
                Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}");
                for(int i = 0; i < addressess.length; ++i) {
                    if (addressess[i].trim().contains(" ")) {
                        Log.i("CommonUtils", "isValidEmails email contains space");
                        return 6;
                    }
                    if (!addressess[i].trim().equals("") && !EMAIL_PATTERN.matcher(addressess[i].toString().trim()).matches()) {
                        return 5;
                    }
                }
                return 0;
            } catch (OutOfMemoryError e) {
                Log.i("CommonUtils", "isValidEmails OutOfMemoryError");
            } catch (StackOverflowError e) {
                Log.i("CommonUtils", "isValidEmails StackOverflowError");
            } catch (Exception e) {
                e.printStackTrace();
                return 2;
            }
            return 12;
        }
    }
     /**
      * Only the exact string "true" stores true. Any other value, including "TRUE", stores false.
      */
     public static void setPaidStatus(Context context, String key, String value) {
        String keyString = "DemoPaidStatusPref";
        SharedPreferences lod = context.getSharedPreferences(keyString, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = lod.edit();
        if (value.equals("true")) {
            ed.putBoolean(key, true);
        } else {
            ed.putBoolean(key, false);
        }
        ed.commit();
        Log.i("CommonUtils", "setHasPaidCtrl: key:" + key + ":" + value);
    }
    /**
     * Computes HMAC-SHA256 over the UTF-8 bytes of data, keyed by the UTF-8 bytes of secret, and
     * compares it with the Base64-decoded signature. Null arguments or malformed Base64 end in the
     * catch and return false.
     */
    public static boolean isSignatureValid(String data, String signature, String secret) {
        try {
            Log.i("CommonUtils", "validateSignature: data:" + data + " signature:" + signature);
            byte[] byteKey = secret.getBytes(StandardCharsets.UTF_8);
            byte[] dataBytes = data.getBytes(StandardCharsets.UTF_8);
            byte[] signatureBytes = Base64.decode(signature, Base64.DEFAULT);
            Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
            SecretKeySpec keySpec = new SecretKeySpec(byteKey, "HmacSHA256");
            sha256_HMAC.init(keySpec);
            byte[] result = sha256_HMAC.doFinal(dataBytes);
            return Arrays.equals(result, signatureBytes);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    /**
     * Removes ",path" from every stored entry, which matches the leading-comma format written by
     * addFormPathByLookupTable. For example, ",a,b" with path "b" becomes ",a". Every key is
     * rewritten and committed, even when its value did not change.
     */
    public static void removeFormPathByLookupTable(Context context, String path) {
        Log.i("CommonUtils", "deleteFormPathByLookupTable path:".concat(path));
        SharedPreferences preferences = context.getSharedPreferences("CHECKLIST_LOOOKUP_TABLE_PREFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        Iterator<? extends Map.Entry<String, ?>> iterator = preferences.getAll().entrySet().iterator();
        while(iterator.hasNext()) {
            Map.Entry<String, ?> entry = iterator.next();
            Log.d("CommonUtils", "deleteFormPathByLookupTable " + entry.getKey() + ": " + entry.getValue().toString());
            String prevValue = (String)entry.getValue();
            String newValue = prevValue.replace("," + path, "");
            editor.putString(entry.getKey(), newValue);
            editor.commit();
        }
    }
    /**
     * In effect only an element with required="true" and no child nodes at all counts as
     * incomplete. An element holding text has a text child, so it takes the recursive branch, and
     * text nodes carry no attributes.
     */
    public static boolean isCompletedNode(Node nn) {
        boolean isCompletedNode = true;
        int i;
        if (nn.getChildNodes().getLength() > 0) {
            NodeList nodeNodes = nn.getChildNodes();
            i = 0;
            while(i < nodeNodes.getLength()) {
                isCompletedNode = isCompletedNode(nodeNodes.item(i));
                if (!isCompletedNode) {
                    break;
                }
                ++i;
            }
        } else {
            NamedNodeMap nm = nn.getAttributes();
            String value = "";
            if (nm != null && nm.getNamedItem("required") != null && "true".equals(nm.getNamedItem("required").getNodeValue())) {
                // This branch only runs when there are no child nodes, so this loop adds nothing
                // and value stays empty.
                for(i = 0; i < nn.getChildNodes().getLength(); ++i) {
                    value = value + nn.getChildNodes().item(i).getNodeValue();
                }
                if (StringUtils.isNullOrEmpty(value)) {
                    Log.i("CommonUtils", "isCompletedNode [" + nn.getNodeName() + "]:" + value);
                    isCompletedNode = false;
                }
            }
        }
        return isCompletedNode;
    }
    /**
     * Accepts either a valid email address or a digits-only number. "555 1234" passes because
     * spaces are removed before the digit check.
     */
    public static int getForwardValidationCode(String emailList) {
        int rst = getEmailValidationCode(emailList);
        if (rst != 0) {
            rst = getNumericValidationCode(emailList);
        }
        Log.i("CommonUtils", "isValidForward:" + rst);
        return rst;
    }
    public static void setLicenseLocked(Context context, boolean locked) {
        String keyString = "LicenseRefs";
        SharedPreferences lod = context.getSharedPreferences(keyString, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = lod.edit();
        String key = "isLicenseLocked";
        ed.putBoolean(key, locked);
        ed.commit();
    }
    /**
     * An unknown imageName reads "", which fails to open and returns null.
     */
    public static Bitmap getGeoPointImage(Context context, String imageName) {
        String keyString = "GeopointImage";
        SharedPreferences id = context.getSharedPreferences(keyString, Context.MODE_PRIVATE);
        Bitmap image = null;
        try {
            String fullName = id.getString(imageName, "");
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inTempStorage = new byte[8192];
            // The stream is never read. Opening it makes a missing file surface as
            // FileNotFoundException rather than a silent null from decodeFile.
            FileInputStream fs = new FileInputStream(fullName);
            image = BitmapFactory.decodeFile(fullName, options);
            fs.close();
        } catch (OutOfMemoryError e) {
            Log.i("CommonUtils", "getGeoPointImage error :");
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            Log.i("CommonUtils", "getGeoPointImage FileNotFoundException value:" + imageName);
        } catch (Exception e) {
            Log.i("CommonUtils", "getGeoPointImage error :");
            e.printStackTrace();
        }
        return image;
    }
    /**
     * Checks the root's direct children in order and stops at the first incomplete one. An
     * exception during the walk returns false.
     */
    public static boolean isCompletedRecord(String formPath) {
        Log.i("CommonUtils", "isCompletedRecord " + formPath);
        Document doc = null;
        boolean flag = true;
        try {
            DocumentBuilderFactory dbFactory = XFormParser.noExternalEntities(DocumentBuilderFactory.newInstance());
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            doc = dBuilder.parse(new File(formPath));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (doc != null) {
            try {
                NodeList nodeList = doc.getDocumentElement().getChildNodes();
                int i = 0;
                while(i < nodeList.getLength()) {
                    flag = isCompletedNode(nodeList.item(i));
                    if (!flag) {
                        break;
                    }
                    ++i;
                }
            } catch (Exception e) {
                Log.e("CommonUtils", "isCompletedRecord Exception !");
                e.printStackTrace();
                return false;
            }
        }
        Log.i("CommonUtils", "isCompletedRecord ret:" + flag);
        return flag;
    }
    /**
     * Returns 0 for null, blank or digits-only input and 2 otherwise. \d matches ASCII digits
     * only, so "+1 555" fails on the plus sign.
     */
    public static int getNumericValidationCode(String mobile) {
        if (mobile == null) {
            return 0;
        } else if (mobile.trim().equals("")) {
            return 0;
        } else {
            Pattern pattern = Pattern.compile("\\d+");
            int rst = 2;
            try {
                mobile = mobile.replace(" ", "");
                if (pattern.matcher(mobile).matches()) {
                    rst = 0;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return rst;
        }
    }
    public static void markSignatureClearNeeded(Context context, String imageName) {
        String keyString = "LocalNeedToClearSignature";
        SharedPreferences id = context.getSharedPreferences(keyString, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = id.edit();
        ed.putBoolean(imageName, true);
        ed.commit();
    }
     /**
      * Fallback order is device ID, then secure Android ID, then the Wi-Fi MAC. A
      * SecurityException skips the Android ID and goes straight to the MAC. The result may be
      * null.
      */
     public static String getDeviceIdOrMac(Context context) {
        String imeiOrMac = "";
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService("phone");

        try {
            imeiOrMac = telephonyManager.getDeviceId();
            if (StringUtils.isNullOrEmpty(imeiOrMac)) {
                imeiOrMac = getSecureAndroidId(context);
            }
        } catch (SecurityException e) {
            Log.e("CommonUtils", "getIMEIOrMACFForPartnerAccount SecurityException");
        }

        if (imeiOrMac == null || imeiOrMac.equals("")) {
            imeiOrMac = ((WifiManager)context.getSystemService("wifi")).getConnectionInfo().getMacAddress();
            // Recent Android versions return this fixed address instead of the real MAC, so it is
            // treated as unusable.
            if (imeiOrMac != null && imeiOrMac.equals("02:00:00:00:00:00")) {
                imeiOrMac = getMacAddr(imeiOrMac);
            }
        }

        Log.i("CommonUtils", "getIMEIOrMACFForPartnerAccount: " + imeiOrMac);
        return imeiOrMac;
    }
    /**
     * With no network the result is always false. When send-over-Wi-Fi-only is set and cellular is
     * not connected, sending is accepted. Otherwise it is accepted only when the connection mode
     * is "0".
     */
    public static boolean isConnectionAcceptedForSend(Context context) {
        boolean isNetworkAvailable = isNetworkAvailable(context);
        boolean isConnectionAccepted = false;
        if (isNetworkAvailable) {
            boolean isSendOverWifiOnly = isSendOverWifiOnly(context) && !isCellularConnected(context);
            Log.i("CommonUtils", "isConnectionAcceptedForSendOverWifiOnly: " + isSendOverWifiOnly);
            if (!isSendOverWifiOnly) {
                boolean isSendOverCellularWifi = getConnectionMode(context).equals("0");
                Log.i("CommonUtils", "isSendOverCellularWifi: " + isSendOverCellularWifi);
                if (isSendOverCellularWifi) {
                    isConnectionAccepted = true;
                }
            } else {
                isConnectionAccepted = true;
            }
        }

        Log.i("CommonUtils", "isConnectionAcceptedForSend: " + isConnectionAccepted);
        return isConnectionAccepted;
    }
    /**
     * A null or blank value, or a null or empty format, always passes. Otherwise the lengths must
     * match and each format character is checked in turn. With format "AA-99", chChar "A" and
     * numChar "9", "ab-12" passes and "ab_12" fails.
     */
    public static boolean isValidStringFormat(String value, String format, String chChar, String numChar) {
        if (value != null && !value.trim().equals("") && format != null && !format.equals("")) {
            if (value.length() != format.length()) {
                return false;
            } else {
                for(int i = 0; i < format.length(); ++i) {
                    Log.i("CommonUtils", "isValidString idx : " + i + " ; Format: " + format.charAt(i) + " ; Value: " + value.charAt(i));
                    // numChar is tested first and case-sensitively, while chChar is tested
                    // ignoring case. Any other format character must appear literally in value.
                    if (String.valueOf(format.charAt(i)).equals(numChar)) {
                        if (!Character.isDigit(value.charAt(i))) {
                            return false;
                        }
                    } else if (String.valueOf(format.charAt(i)).equalsIgnoreCase(chChar)) {
                        if (!Character.isLetter(value.charAt(i))) {
                            return false;
                        }
                    } else if (format.charAt(i) != value.charAt(i)) {
                        return false;
                    }
                }

                return true;
            }
        } else {
            return true;
        }
    }
    public static void markLoggedOut(Context context) {
        SharedPreferences lod = context.getSharedPreferences("Logout", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = lod.edit();
        ed.putBoolean("Logout", true);
        ed.commit();
    }
    public static AppUtils getInstance() {
        return instance;
    }

	/**
	 * Returns the last saved location as latitude, longitude, altitude and
	 * accuracy.
	 */
	public static double[] getSavedLocation(Context context) {

		SharedPreferences sharedPref = context.getSharedPreferences(
				"LocationPrefsFile", Context.MODE_PRIVATE);

		// Values are stored as strings. A missing key reads as 0, and a non-numeric value throws
		// NumberFormatException. The key names must match the ones used when the location was
		// saved.
		float accuracy = Float.valueOf(sharedPref.getString(
				"lastAccuracy", "0"));
		double alti = Double.valueOf(sharedPref.getString(
				"lastAltitute", "0"));
		double lati = Double.valueOf(sharedPref.getString(
				"lastLatitude", "0"));
		double longi = Double.valueOf(sharedPref.getString(
				"lastLongitude", "0"));

		// The order returned differs from the read order: latitude, longitude, altitude, accuracy.
		return new double[] { lati, longi, alti, accuracy };
	}

	public static boolean isDuplicateInSameColumn(
			FormEntryModel fem, FormIndex index,
			TreeReference ref, IAnswerData _answer) {

		logStackTrace("isDupplicatedInSameColumn");
		// if no reference or answer is given, use the current question's own

		TreeReference questionRef = ref != null ? ref
				: index.getReference();

		TreeElement ele = fem.formDef.getInstance()
				.resolveReference(questionRef);
		boolean invalid = false;

		IAnswerData answer = _answer != null ? _answer : ele.getValue();
		// only answers in a list column (data type 18) that checks for duplicates
		if (answer != null
				&& ele.getParent().dataType == 18
				&& ele.getParent().containsColumnDuplicate(
						questionRef.genericize().toString())) {

			// Every row of the column is checked, including rows that have no answer yet; those
			// are passed over below.
			Vector<TreeReference> expandedRefs = fem.formDef.getInstance()
					.expandReference(questionRef.genericize());

			for (int i = 0; i < expandedRefs.size(); i++) {
				TreeReference expandedRef = expandedRefs.elementAt(i);
				// The question's own row is skipped, otherwise every answer would match itself.
				// The first equal display text ends the search.
				if (!expandedRef.equals(questionRef)) {
					TreeElement node = fem.formDef.getInstance()
							.resolveReference(expandedRef);
					
					IAnswerData compareData = node.getValue();
					String expandAns = compareData != null ? compareData.getDisplayText() : "";
					if (node.isEncrypt() && expandAns != null && !expandAns.equals("")){
						expandAns = FormEncryption.instance.encrypt(expandAns);
					}
					Log.i("CommonUtils", "isDupplicatedInSameColumn :" + expandedRef
							+ ", ans:" + expandAns);

					if (compareData != null) {
						if (compareData.getDisplayText().equals(
								answer.getDisplayText())) {

							invalid = true;
							break;
						}
					} 
				}
			}
		}

		Log.i("CommonUtils", com.obvovan.ptouch.sdk.printdemo.SharedHelpers.newBuilderAround("isDupplicatedInSameColumn ", ", ans:", questionRef)
				.append(answer != null ? answer.getDisplayText() : "").append(":")
				.append(invalid).toString());

		return invalid;
	}

	/**
	 * Checks the answer against every instance of the duplicate check field
	 * in the form.
	 */
	public static boolean isDuplicateInAllForm(
			FormEntryModel fem, FormIndex index,
			TreeReference ref, IAnswerData _answer) {
		logStackTrace("isDupplicatedInAllForm");
		// if no reference or answer is given, use the current question's own
		TreeReference questionRef = ref != null ? ref
				: index.getReference();
		FormDef form = fem.formDef;
		TreeElement ele = form.getInstance().resolveReference(questionRef);
		boolean invalid = false;
		IAnswerData answer = _answer != null ? _answer : ele.getValue();
		if (answer != null && ele.isDuplicateCheck()) {

			String xpathQuestion = ele.getDuplicateCheckField();
			try {
				XPathPathExpr pathExpr = XPathReference.getPathExpr(xpathQuestion);
				// The duplicate check field may be relative, so it is resolved against the
				// question's own reference before it is expanded to every matching node.
				TreeReference fullXpathRef = pathExpr.getReference()
						.contextualize(questionRef);

				TreeElement template = form.getInstance().getTemplatePath(
						fullXpathRef);

				Vector<TreeReference> expandedRefs = form.getInstance()
						.expandReference(fullXpathRef);
				Log.i("CommonUtils", "isDupplicatedInAllForm v:" + expandedRefs);
				for (int i = 0; i < expandedRefs.size(); i++) {
					TreeReference ref_check = expandedRefs.elementAt(i);
					IAnswerData node = form.getInstance()
							.resolveReference(ref_check).getValue();
					if (!ref_check.equals(questionRef)) {
						String expandAns = node != null ? node.getDisplayText() : "";
						// Whether to encrypt follows the template node, not each instance. The
						// encrypted text only goes to the log; the match below compares plain
						// display text.
						if (template.isEncrypt() && expandAns != null && !expandAns.equals("")){
							expandAns = FormEncryption.instance.encrypt(expandAns);
						}
						Log.i("CommonUtils", "isDupplicatedInAllForm in form:"
								+ ref_check + ", ans:" + expandAns);

						if (node != null) {
							if (node.getDisplayText().equals(
									answer.getDisplayText())) {

								invalid = true;
								break;
							}
						} 
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		Log.i("CommonUtils", com.obvovan.ptouch.sdk.printdemo.SharedHelpers.newBuilderAround("isDupplicatedInAllForm ", ", ans:", questionRef)
				.append(answer != null ? answer.getDisplayText() : "").append(":")
				.append(invalid).toString());

		return invalid;
	}

	
	public static boolean isVariableCountRepeatAt(FormIndex index,
			FormEntryModel fem) {

		TreeReference pathRef = fem.formDef.getChildInstanceRef(index);
		// The repeat counts as variable when the first child of its template is marked bCalculate.
		// A template with no children throws here.
		boolean isVariable = fem.formDef.getInstance()
				.getTemplatePath(pathRef).getChildAt(0).bCalculate;
		android.device.StringHelpers.logInfoValueLast("isVariableCountRepeat ret: ", "CommonUtils", isVariable);
		return isVariable;
	}
	
	/**
	 * Check a repeat is variable count ({0..n}) or not.
	 */
	public static boolean isVariableCountRepeat(
			FormEntryModel fem, TreeReference pathRef) {

		boolean isVarRep = fem.formDef.getInstance()
				.getTemplatePath(pathRef).getChildAt(0).bCalculate;

		Log.i("CommonUtils", "isVariableCountRepeat ref:" + pathRef + ", ret: "
				+ isVarRep);

		return isVarRep;
	}

	public static void setMaxMediaIndex(Context context, String key, int index) {
		Log.i("CommonUtils", "setMaxMediaIndex " + key + " - index:" + index);
		SharedPreferences.Editor editor = context.getSharedPreferences(
				"MaxMediaIndex", Context.MODE_PRIVATE).edit();
		editor.putInt(key, index);
		editor.commit();
	}

	public static int getMaxMediaIndex(Context context, String key) {
		SharedPreferences sharedPref = context.getSharedPreferences(
				"MaxMediaIndex", Context.MODE_PRIVATE);
		// Media indexes start at 1 when nothing has been stored for the key.
		int index = 1;
		if (sharedPref.contains(key)) {
			index = sharedPref.getInt(key, 1);
		}
		Log.i("CommonUtils", "getMaxMediaIndex " + key + " - index:" + index);
		return index;
	}

	public static void setNeedToTrigger(Context c, String uuid, boolean b) {

		SharedPreferences sharedPref = c.getSharedPreferences(
				"NeedToTrigger", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		// False removes the key instead of storing false, so a later contains check reports it as
		// absent.
		if (b) {
			editor.putBoolean(uuid, b);
		} else {
			editor.remove(uuid);
		}
		editor.commit();
	}
	
	/**
	 * Tracking is on if a tracking value is set and the tracking settings
	 * allow it now
	 */
	public static boolean isGPSTrackingOn(Context context) {
		try {
			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(context);
			// A tracking value that is not a number ends in the catch block and reports tracking
			// as off.
			int user_value = Integer.parseInt(settings.getString(
					"tracking", "0"));
			if (user_value > 0 && 
					TrackingSettings.isTrackOnScheduleOrUserValue(context)) {
				Log.i("CommonUtils", "isGPSTrackingOn: TRUE");
				return true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		Log.i("CommonUtils", "isGPSTrackingOn: FALSE");
		return false;
	}


	public static String getLocationString(final Location location) {
		// Each field carries a leading "&", so the result can be appended to a URL that already
		// has parameters. A null location gives "".
		String lat_lon_str = "";
		if (location != null) {
				lat_lon_str = new StringBuilder()
				.append("&latitude=").append(location.getLatitude())
				.append("&longitude=").append(location.getLongitude())
				.append("&accuracy=").append(location.getAccuracy())
				.append("&altitude=").append(location.getAltitude())
				.append("&Speed=").append(location.getSpeed())
				.append("&Bear=").append(location.getBearing()).toString();
		}
		android.device.StringHelpers.logDebug("getLocationStringForStatus ret:", lat_lon_str, "CommonUtils");
		return lat_lon_str;
	}
	
	public static boolean isLocationEnabled(Context context) {
		LocationManager service = (LocationManager) context
				.getSystemService(context.LOCATION_SERVICE);
		if (service != null) {
			boolean isgps = service
					.isProviderEnabled(LocationManager.GPS_PROVIDER);
			boolean isnetwork = service
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			// Either the GPS or the network provider is enough.
			if (isgps || isnetwork) {
				return true;
			} else
				return false;
		} else
			return false;
	}

	public static String md5Hash(String message) {
	    String m = null;

	    try {
	        MessageDigest md = MessageDigest.getInstance("MD5");
	        // getBytes() uses the platform default charset, so the same text hashed under a
	        // different default charset gives a different hash.
	        byte[] data = message.getBytes();
	        m = new BigInteger(1, md.digest(data)).toString(16);
	        // BigInteger.toString(16) drops leading zero digits, so a digest whose first byte is
	        // 0x0A prints only 31 characters. Padding restores the fixed 32-character hex form
	        // that comparisons expect.
	        while (m.length() < 32)
	            m = "0" + m;
	    } catch (NoSuchAlgorithmException e) {
	        Log.e("MD5", e.getMessage());
	        return null;
	    }

	    return m;
	}
	
	public static void setMdtAccount(Context context, String account) {
		com.obvovan.ptouch.sdk.printdemo.SharedHelpers.putSharedPreference(context, "AccountFlavorPref", Context.MODE_PRIVATE, "mdtaccount", account);

	}
	
	public static String getMdtAccount(Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences("AccountFlavorPref",
				Context.MODE_PRIVATE);
		if (sharedPref.contains("mdtaccount")) {
			return sharedPref.getString("mdtaccount", "");
		}
		else return "";

	}

	public static void setMobileNoticeActive(Context context, String active) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				"AccountFlavorPref", Context.MODE_PRIVATE).edit();
		// Only the exact, case-sensitive string "true" stores true. Null or any other text stores
		// false.
		if (active != null && active.equals("true")) {
			editor.putBoolean("mobileNoticeActive", true);
		} else {
			editor.putBoolean("mobileNoticeActive", false);
		}
		editor.commit();
	}

	public static void setMobileRetrieveIsReadOnly(Context context, String readOnly) {
		com.obvovan.ptouch.sdk.printdemo.SharedHelpers.putSharedPreference(context, "AccountFlavorPref", Context.MODE_PRIVATE,
				"mobileRetrieveIsReadOnly", readOnly);
	}
	
	public static boolean hasPaidForm(Context context, String formId) {
		 String demoPaidStatus = getDemoPaidStatus(context);
		 boolean isValid = false;
		 // the per-form paid flag is only looked up for other demo paid statuses than "1" and "2"
		 if (!demoPaidStatus.equals("1") && !demoPaidStatus.equals("2")) {
			 SharedPreferences sharedPref = context.getSharedPreferences(
			 "DemoPaidStatusPref",
			 Context.MODE_PRIVATE);
			 if (sharedPref.contains(formId)) isValid = sharedPref.getBoolean(formId, false);

			 // This one form id always counts as paid, whatever flag is stored for it. It is only
			 // reached when the status is not "1" or "2".
			 if (formId.equals("aglteWRvZm9ybXNyDQsSBEZvcm0Y0pnoMww")) {
				
				 isValid = true;
			 }
			 com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfo("getHasPaidCtrl: key:", formId, ":", isValid, "CommonUtils");
		 }
		 com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfo("isExpiredForm: key:", formId, ":", isValid, "CommonUtils");
		 // For demo paid status "1" or "2" the result is always false.
		 return isValid;
	}

	public static boolean isWhiteLabel(Context context) {
		return context.getResources().getBoolean(R.bool.white_label);
	}

	public static boolean isWhiteLabelPinRequired(Context context) {
		// A stored flag takes precedence; the resource value applies only when nothing has been
		// stored.
		boolean pinRequired = context.getSharedPreferences("WHITE_LABEL_PREFS_NAME", Context.MODE_PRIVATE)
				.getBoolean("WHITE_LABEL_PIN_REQUIRED",
						context.getResources().getBoolean(R.bool.white_label_pin_required_default));
		android.device.StringHelpers.logInfoValueLast("isWhiteLabelPinRequired:", "CommonUtils", pinRequired);
		return pinRequired;
	}

	public static Class findPdf417Class() {
		// Null means the class is not on the classpath, so callers can test for it without linking
		// against it.
		try {
			Class clazz = Class
					.forName("com.microblink.PDF417");
			return clazz;
		} catch (ClassNotFoundException e) {
			return null;
		} catch (RuntimeException e) {
			android.util.Log.w("CommonUtils", "Unexpected error while finding class com.microblink.PDF417", e);
			return null;
		}
	}
	
	public static boolean needsFirebaseToken (String url) {
		// Paths are matched as substrings anywhere in the URL, query string included.
		if (!StringUtils.isNullOrEmpty(url) && 
				(   url.contains("/client/lookupXml2") ||
					url.contains("/imageViewer") ||
					url.contains("/recordList2") ||
					url.contains("/formList2") ||
					url.contains("/xmlRecord2")
					|| url.contains("/getDataRecordList2") || url.contains("/ClientVariableServlet2"))
				) {
			Log.i("CommonUtils", "needFirebaseToken: TRUE");
			return true;
		}
		
		Log.i("CommonUtils", "needFirebaseToken: false");
		return false;
	}
	
	public static String getMacAddr (String macAdress) {
	    try {
	        List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
	        for (NetworkInterface intf : interfaces) {
	            if (intf.getName().equalsIgnoreCase("wlan0")) {
	                // With no wlan0 interface, no hardware address, or an error, the caller's
	                // fallback is returned unchanged.
	                byte[] mac = intf.getHardwareAddress();
	                if (mac == null) {
	                    return macAdress;
	                }

	                StringBuilder buf = new StringBuilder();
	                for (byte aMac : mac)
	                    buf.append(String.format("%02X:", aMac));
	                if (buf.length() > 0)
	                    buf.deleteCharAt(buf.length() - 1);
	                macAdress = buf.toString().toLowerCase();
	            }
	        }
	    } catch (Exception ex) {
	        ex.printStackTrace();
	    }
	    android.device.StringHelpers.logDebug("getMacAddr: ", macAdress, "CommonUtils");
	    return macAdress;
	}
	
	public static boolean isClipPathSupported() {
		try {
		    // getMethod throws NoSuchMethodException when the method is absent and never returns
		    // null, so reaching this point means supported.
		    Method clipPathMethod = Canvas.class.getMethod("clipPath", new Class[]{ Path.class });
		    Log.i("CommonUtils", "isFlipViewReady clipPath : " + (clipPathMethod != null));
		    return true;
		} catch (Exception ignored) {
			ignored.printStackTrace();
		    return false;
		}
	}

	public static void setPrinterSettingFile(Context context, String fileName, String key) {
		com.obvovan.ptouch.sdk.printdemo.SharedHelpers.putSharedPreference(context, "PrinterSettingFilePref", Context.MODE_PRIVATE, key,
				com.obvovan.ptouch.sdk.printdemo.SharedHelpers.substringAfterLast(1, fileName, "/"));
	}

	public static boolean isZebraPrinting(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		String printerBrand = settings.getString("printer_brand", "");
		Log.i("CommonUtils", "isZebraPrinting: " + printerBrand);
		// Entry 1 of printer_brand_values is the brand compared against, so that array's order
		// must stay fixed.
		String zebraBrand = context.getResources().getStringArray(R.array.printer_brand_values)[1];
		return isPrintingEnabled(context) && zebraBrand.equals(printerBrand);
	}

	public static boolean isGarminDevice() {
		String manufacturer = Build.MANUFACTURER;
		Log.i("CommonUtils", "isGarminDevice MANUFACTURER:" + manufacturer + "\nBRAND:" + Build.BRAND);
		return "Garmin".equalsIgnoreCase(manufacturer);
	}

	/**
	 * Logs a long text in chunks of 2000 characters.
	 */
	public static void logLongString(String text) {
		// Each chunk holds at most 2000 characters, e.g. 4500 characters log as 2000, 2000 and
		// 500. A null text throws.
		if (text.length() > 2000) {
			Log.i("CommonUtils", " " + text.substring(0, 2000));
			logLongString(text.substring(2000));
		} else {
			Log.i("CommonUtils", " ".concat(text));
		}
	}
	
	public static void setScreenOrientationLocked(Activity activity, boolean locked) {
		
		// Large screens keep their current orientation setting, whether locking or unlocking.
		if (locked) {
			if (isLargeScreen(activity)) {
				return;
			}
			
			activity.setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		else  {
				if (isLargeScreen(activity)) {
				return;
			}
			
			activity.setRequestedOrientation(activity.getResources().getConfiguration().orientation);
			
		}
	}
	
	public static String getStoredPhoneNumber(Context context) {
		
		String number = null;
		FileDbAdapter dbHelper;
		Cursor cursor = null;
		dbHelper = new FileDbAdapter(context);
		dbHelper.openReadOnly();
		try {
	        cursor = dbHelper.fetchMobiles();
	      
			// With no rows the result is null. The stored number is encrypted and is decrypted
			// before it is returned.
			if (cursor.getCount() > 0) {
				int phoneNumberIndex = cursor.getColumnIndex("phonenumber");
				number = cursor.getString(phoneNumberIndex);
				number = KeyStoreCrypto.instance.decrypt(number);
				
			} 
		} finally {
			// The nested finally closes the helper even when closing the cursor throws.
			try {
				cursor.close();
			} finally {
				dbHelper.release();
			}
		}
		
		return number;
	}

	public static boolean isInJLLGridTable(FormIndex currentFormIndex, FormEntryModel fem) {
		// An end-of-form index is rejected before its child reference is looked up.
		if (currentFormIndex.isEndOfFormIndex()) return false;

		
	boolean isJLLGrid = false;
    TreeReference pathRef = fem.formDef.getChildInstanceRef(currentFormIndex);
        if (pathRef != null) {
            TreeElement node = fem.formDef.getInstance().getTemplatePath(pathRef);
            // The question counts as inside the grid when either its own template node or that
            // node's parent is flagged.
            if (node.isJLLGridTable() || node.getParent().isJLLGridTable()) isJLLGrid = true;
        }
    

    return isJLLGrid;
}

	public static void setRefreshLookupDestination(Context context, String uuid, boolean b) {
		com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfo("setRefreshLookupDestination key:", uuid, ", value:", b, "CommonUtils");
		SharedPreferences sharedPref = context.getSharedPreferences(
				"RECORD_REFRESH_LOOKUP_DESTINATION_PREFS_NAME", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		
		editor.putBoolean(uuid, b);
		
		editor.commit();
	}
	

	public static void setRetrieveTypeOfRecord(Context context, String key,
			String chosenType) {
		
		android.device.StringHelpers.logInfo("setRetrieveTypeOfRecord key:", key, ", value:", chosenType, "CommonUtils");

		com.obvovan.ptouch.sdk.printdemo.SharedHelpers.putSharedPreference(context, "RECORD_RETRIEVE_TYPE_PREFS_NAME",
				Context.MODE_PRIVATE, key, chosenType);
		
	}

	/**
	 * Reads the bounds of the current question's constraint into minMax
	 * (minMax[0] is the minimum, minMax[1] the maximum).
	 */
	public static void getMinMaxOfConstraint(FormEntryPrompt prompt,
			FormEntryModel fem, String[] minMax) {
		// minMax needs at least two entries holding non-null strings ("" for unknown), because
		// later steps call contains and equals on them. Any exception is swallowed, and bounds
		// already written are kept.
		try {
			int dataType = prompt.mTreeElement.dataType;
			if (dataType == 3 || dataType == 2 || dataType == 1 || dataType == 21
					|| dataType == 20 || dataType == 11) {
				Constraint constraint = fem.formDef.getInstance()
						.resolveReference(fem.currentIndex.getReference()).getConstraint();
				if (constraint == null) {
					return;
				}
				IConditionExpr condition = constraint.constraint;
				if (condition instanceof XPathConditional) {
					XPathConditional conditional = (XPathConditional) condition;
					if (conditional.getExpr() instanceof XPathBoolExpr) {
						XPathBinaryOpExpr boolExpr = (XPathBoolExpr) conditional.getExpr();
						// Only one level of and/or is read, and each side counts only if it is
						// itself a comparison. Nested groups add no bound, and a later comparison
						// of the same kind overwrites an earlier one.
						XPathExpression left = boolExpr.a;
						if (left instanceof XPathCmpExpr) {
							collectConstraintBounds((XPathCmpExpr) left, minMax, dataType, fem);
						}
						XPathExpression right = boolExpr.b;
						if (right instanceof XPathCmpExpr) {
							collectConstraintBounds((XPathCmpExpr) right, minMax, dataType, fem);
						}
					} else if (conditional.getExpr() instanceof XPathCmpExpr) {
						collectConstraintBounds((XPathCmpExpr) conditional.getExpr(), minMax, dataType, fem);
					}
				}
				Log.i("CommonUtils", "getMinMaxOfConstraint min: " + minMax[0] + ", max: " + minMax[1]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void collectConstraintBounds(XPathCmpExpr xpathCmpr,
			String[] minMax, int dataType, FormEntryModel fem) {
		if (xpathCmpr != null) {
			// operators 0 and 2 give the upper bound
			if (xpathCmpr.op == 0 || xpathCmpr.op == 2) {
				if (xpathCmpr.b instanceof XPathNumericLiteral2 || 
						xpathCmpr.b instanceof XPathNumNegExpr ||
						xpathCmpr.b instanceof XPathPathExpr) 
				{
					if (xpathCmpr.b instanceof XPathNumericLiteral2) {
						minMax[1] = ((XPathNumericLiteral2) xpathCmpr.b).d.toPlainString();
					} else if(xpathCmpr.b instanceof XPathNumNegExpr) {
						// This is evaluated with an empty EvaluationContext, unlike the path case,
						// which uses the current question's reference.
						Object min = ((XPathNumNegExpr) xpathCmpr.b).eval(
								fem.formDef.getInstance(), new EvaluationContext());
						minMax[1] = String.valueOf(min);
					} else if (xpathCmpr.b instanceof XPathPathExpr) {
						XPathPathExpr pathexp = (XPathPathExpr) xpathCmpr.b;
						EvaluationContext ec = new EvaluationContext(fem.formDef.exprEvalContext, fem.currentIndex.getReference());
						Object xlist = pathexp.eval (fem.formDef.getInstance(), ec);
						 // The referenced value is truncated with intValue, so an answer of 7.9
						 // gives the bound "7". With dataType 3 that bound then becomes "7.0".
						 Double min = XPathFuncExpr.toNumeric(xlist);
						 minMax[1] = String.valueOf(min.intValue());
					}
				}
			}
			
			// operators 1 and 3 give the lower bound
			if (xpathCmpr.op == 1 || xpathCmpr.op == 3) {
				if (xpathCmpr.b instanceof XPathNumericLiteral2 || 
						xpathCmpr.b instanceof XPathNumNegExpr ||
						xpathCmpr.b instanceof XPathPathExpr) {
					if (xpathCmpr.b instanceof XPathNumericLiteral2) {
						minMax[0] = ((XPathNumericLiteral2) xpathCmpr.b).d.toPlainString();
					} else if (xpathCmpr.b instanceof XPathNumNegExpr) {
						Object max = ((XPathNumNegExpr) xpathCmpr.b).eval(
								fem.formDef.getInstance(), new EvaluationContext());
						minMax[0] = String.valueOf(max);
					} else if (xpathCmpr.b instanceof XPathPathExpr) {
						XPathPathExpr pathexp = (XPathPathExpr) xpathCmpr.b;
						EvaluationContext ec = new EvaluationContext(fem.formDef.exprEvalContext, fem.currentIndex.getReference());
						Object xlist = pathexp.eval (fem.formDef.getInstance(), ec);
						 Double max = XPathFuncExpr.toNumeric(xlist);
						 minMax[0] = String.valueOf(max.intValue());
					}
				}
			}
			
			com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppended(android.device.StringHelpers.newBuilderAround(dataType, "getMinMaxOfConstraint dataType: ", 
					", xpathCmp:")
					.append(xpathCmpr.b.getClass().getName())
					.append(", minMax[0]:").append(minMax[0]).append(", minMax[1]:"), 
					minMax[1], "CommonUtils");
			// whole number types drop the fraction, decimals get ".0" appended
			if (dataType == 2 ||
					dataType == 21) {
				// Everything from the first dot on is cut, not rounded: "12.75" becomes "12" and
				// "-5.0" becomes "-5". Both entries must be non-null here, since contains is
				// called on each.
				if (minMax[0].contains(".")) {
					String firstPart = minMax[0].substring(0, minMax[0]
							.indexOf("."));
					minMax[0] = firstPart;
				}
				if (minMax[1].contains(".")) {
					String firstPart = minMax[1].substring(0, minMax[1]
							.indexOf("."));
					minMax[1] = firstPart;
				}
				
			} else if (dataType == 3) {

				// Empty bounds stay empty. A whole value such as "5" becomes "5.0", and "5.5" is
				// left as it is.
				if (!minMax[0].equals("") && !minMax[0].contains(".")) {
					minMax[0] = android.device.StringHelpers.appendToString(new StringBuilder(), minMax[0], ".0");
				}
				if (!minMax[1].equals("") && !minMax[1].contains(".")) {
					minMax[1] = android.device.StringHelpers.appendToString(new StringBuilder(), minMax[1], ".0");
				}
			}
		}
	}

	public static boolean isHubTruckApp(Context context) {		
		return context.getPackageName().equals("com.renvorio.hubtruck.android");
	}

	/**
	 * Matches exactly and is case-sensitive, with no leading dot. "jpg" matches, but "JPG" or
	 * ".jpg" do not. The list is rebuilt on every call, and duplicate entries have no effect on
	 * the result.
	 */
	public static boolean isImageExtension(String fileExt) {
		Vector<String> imagesxt = new Vector<String>();
		imagesxt.add("001");

        imagesxt.add("2bp");

        imagesxt.add("411");

        imagesxt.add("8pbs");

        imagesxt.add("8xi");
        TextUtils2.addFourToList(imagesxt, "abm", "acr", "adc", "afx");
        TextUtils2.addFourToList(imagesxt, "agif", "agp", "aic", "ais");
        TextUtils2.addFourToList(imagesxt, "albm", "apd", "apm", "apng");
        TextUtils2.addFourToList(imagesxt, "arr", "art", "artwork", "arw");
        TextUtils2.addFourToList(imagesxt, "arw", "asw", "avatar", "awd");
        TextUtils2.addFourToList(imagesxt, "awd", "blkrt", "blz", "bm2");
        TextUtils2.addFourToList(imagesxt, "bmc", "bmf", "bmp", "brk");
        TextUtils2.addFourToList(imagesxt, "brt", "c4", "cal", "cals");
        TextUtils2.addFourToList(imagesxt, "cam", "can", "cd5", "cdc");
        TextUtils2.addFourToList(imagesxt, "cdg", "ce", "cimg", "cin");
        TextUtils2.addFourToList(imagesxt, "cit", "cpc", "cpd", "cpg");
        TextUtils2.addFourToList(imagesxt, "cps", "cpt", "cpx", "cr2");

        TextUtils2.addFourToList(imagesxt, "crw", "csf", "ct", "cut");
        TextUtils2.addFourToList(imagesxt, "dcm", "dcr", "dcx", "ddb");
        TextUtils2.addFourToList(imagesxt, "dds", "dib", "djv","djvu");
        TextUtils2.addFourToList(imagesxt, "dng", "dpx", "dt2", "dtw");
        TextUtils2.addFourToList(imagesxt, "dvl", "ecw", "erf", "exr");
        TextUtils2.addFourToList(imagesxt, "fac", "face", "fal", "fax");
        TextUtils2.addFourToList(imagesxt, "fbm", "fil", "fits", "fpg");
        TextUtils2.addFourToList(imagesxt, "fpx", "frm", "gbr", "gfb");
        TextUtils2.addFourToList(imagesxt, "gif", "gih", "gim", "gmbck");
        TextUtils2.addFourToList(imagesxt, "gp4", "gpd", "gro", "grob");
        TextUtils2.addFourToList(imagesxt, "gry", "hdp", "hdr", "hf");
        TextUtils2.addFourToList(imagesxt, "hpi", "hr", "hrf", "ic1");
        TextUtils2.addFourToList(imagesxt, "ic2", "ic3", "ica", "icb");
        TextUtils2.addFourToList(imagesxt, "icn", "icon", "ilbm", "img");
        TextUtils2.addFourToList(imagesxt, "imj", "info", "ink", "int");
        TextUtils2.addFourToList(imagesxt, "ipx", "itc2", "ithmb", "ivr");
        TextUtils2.addFourToList(imagesxt, "j", "j2c", "j2k", "jas");
        TextUtils2.addFourToList(imagesxt, "jb2", "jbf", "jbig", "jbmp");
        TextUtils2.addFourToList(imagesxt, "jbr", "jfi", "jfif", "jia");
        TextUtils2.addFourToList(imagesxt, "jif", "jiff", "jng", "jp2");
        TextUtils2.addFourToList(imagesxt, "jpc", "jpd", "jpe", "jpeg");
        TextUtils2.addFourToList(imagesxt, "jpf", "jpg", "jps", "jpx");
        TextUtils2.addFourToList(imagesxt, "jtf", "jwl", "jxr", "kdc");
        TextUtils2.addFourToList(imagesxt, "kdk", "kfx", "kic", "kodak");
        TextUtils2.addFourToList(imagesxt, "kpg", "lbm", "mac", "mat");
        TextUtils2.addFourToList(imagesxt, "max", "mbm", "mcs", "mef");
        TextUtils2.addFourToList(imagesxt, "met", "mic", "mip", "mix");
        TextUtils2.addFourToList(imagesxt, "mng", "mnr", "mos", "mpf");

        TextUtils2.addFourToList(imagesxt, "mrb", "mrw", "msk", "msp");
        TextUtils2.addFourToList(imagesxt,"ncd","ncr","nct","nef");
        TextUtils2.addFourToList(imagesxt,"neo","nrw","odi","omf");
        TextUtils2.addFourToList(imagesxt,"orf","ota","otb","oti");

        TextUtils2.addFourToList(imagesxt,"pac","pal","pap","pat");
        TextUtils2.addFourToList(imagesxt,"pbm","pc1","pc2","pc3");

        TextUtils2.addFourToList(imagesxt,"pcd","pcx","pdd","pdn");
        TextUtils2.addFourToList(imagesxt,"pe4","pe4","pef","pfr");
        TextUtils2.addFourToList(imagesxt,"pgm","pi1","pi2","pi2");
        TextUtils2.addFourToList(imagesxt,"pi3","pi4","pi5","pi6");
        TextUtils2.addFourToList(imagesxt,"pic","pic","pic","picnc");
        TextUtils2.addFourToList(imagesxt,"pict","pictclippi","pix","pix");
        TextUtils2.addFourToList(imagesxt,"pm","pm3","pmg","png");
        TextUtils2.addFourToList(imagesxt,"pni","pnm","pnt","pntg");

        TextUtils2.addFourToList(imagesxt,"pov","pov","pp4","pp5");

        TextUtils2.addFourToList(imagesxt,"ppf","ppm","prw","psb");
        TextUtils2.addFourToList(imagesxt,"psd","psf","psp","pspbrush");

        TextUtils2.addFourToList(imagesxt,"pspimage","ptg","ptx","ptx");
        TextUtils2.addFourToList(imagesxt,"pvr","pwp","px","pxm");
        TextUtils2.addFourToList(imagesxt,"pxr","pzp","qif","qti");
        TextUtils2.addFourToList(imagesxt,"qtif","raf","ras","raw");
        TextUtils2.addFourToList(imagesxt,"rgb","rgb","ric","rif");

        TextUtils2.addFourToList(imagesxt,"riff","rix","rle","rsb");

        TextUtils2.addFourToList(imagesxt,"rsr","rw2","s2mv","sar");

        TextUtils2.addFourToList(imagesxt,"scg","sci","scp","sct");
        TextUtils2.addFourToList(imagesxt,"scu","sdr","sff","sfw");
        TextUtils2.addFourToList(imagesxt,"sgi","shg","sid","sig");
        TextUtils2.addFourToList(imagesxt,"sim","skitch","sld","smp");
        TextUtils2.addFourToList(imagesxt,"spc","spe","spiff","spp");

        TextUtils2.addFourToList(imagesxt,"spr","spu","sr","sr2");

        TextUtils2.addFourToList(imagesxt,"srf","ste","sumo","sun");

        TextUtils2.addFourToList(imagesxt,"suniff","sup","sva","t2b");
        TextUtils2.addFourToList(imagesxt,"taac","tb0","tex","tg4");
        TextUtils2.addFourToList(imagesxt,"tga","thm","thm","thumb");
        TextUtils2.addFourToList(imagesxt,"tif","tif","tiff","tjp");
        TextUtils2.addFourToList(imagesxt,"tn1","tn2","tn3","tny");

        TextUtils2.addFourToList(imagesxt,"tpi","trif","u","ufo");
        TextUtils2.addFourToList(imagesxt,"urt","v","vda","vff");
        TextUtils2.addFourToList(imagesxt,"vic","viff","vna","vss");
        TextUtils2.addFourToList(imagesxt,"vst","wb1","wbc","wbd");
        TextUtils2.addFourToList(imagesxt,"wbm","wbmp","wbz","wdp");

        TextUtils2.addFourToList(imagesxt,"web","wi","wic","wmp");
        TextUtils2.addFourToList(imagesxt,"wvl","x3f","xbm","xcf");
        TextUtils2.addFourToList(imagesxt,"xpm","xwd","y","yuv");

		imagesxt.add("zif");

        if(imagesxt.contains(fileExt))
            return  true;
        return false;
    }



    /**
     * Pads a whitespace-separated location to four numbers. "lat lon" gains " 0.0 0.0" and "lat
     * lon alt" gains " 0.0". With four values the input is returned only if all four parse. Any
     * other count returns "". The original spacing of the input is kept.
     */
    public static String normalizeLocationString(String location) {
        String retVal = "";

        String[] latLongAlt = location.trim().split("\\s+");

        if (latLongAlt.length == 4) {
            try {
                Double.parseDouble(latLongAlt[0]);
                Double.parseDouble(latLongAlt[1]);
                Double.parseDouble(latLongAlt[2]);
                Double.parseDouble(latLongAlt[3]);

                retVal = location;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (latLongAlt.length == 3) {
            try {
                Double.parseDouble(latLongAlt[0]);
                Double.parseDouble(latLongAlt[1]);
                Double.parseDouble(latLongAlt[2]);
            } catch (Exception e) {
                e.printStackTrace();
            }

            retVal = location.concat(" 0.0");
        } else if (latLongAlt.length == 2) {
            try {
                Double.parseDouble(latLongAlt[0]);
                Double.parseDouble(latLongAlt[1]);
            } catch (Exception e) {
                e.printStackTrace();
            }

            retVal = location.concat(" 0.0 0.0");
        }

        Log.i("CommonUtils", "parseLocationString from:" + location + " to: " + retVal);
        return retVal;
    }

    /**
     * Only the exact string "true" turns the button on. Null, "TRUE" or any other text turns it
     * off. commit writes synchronously.
     */
    public static void setShowDispatchButton(Context context, String show) {
        SharedPreferences prefs = context.getSharedPreferences("AccountFlavorPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        if (show != null && show.equals("true")) {
            editor.putBoolean("show_dispatch_btn", true);
        } else {
            editor.putBoolean("show_dispatch_btn", false);
        }

        editor.commit();
    }

    /**
     * Reads the first row of fetchMobiles and Base64-decodes its mobilekey column. It returns null
     * when there are no rows.
     */
    public static String getMobileKey(Context context) {
        String mobileKey = null;

        FileDbAdapter fda = new FileDbAdapter(context);
        fda.openReadOnly();
        Cursor cursor = null;

        try {
            cursor = fda.fetchMobiles();

            if (cursor.getCount() > 0) {
                String enMobileKey =cursor.getString(cursor
                        .getColumnIndex("mobilekey"));
                mobileKey = KeyStoreCrypto.instance.decrypt(enMobileKey);
            }
        } finally {
            // The cursor is closed before the adapter is released, and release still runs if close
            // throws.
            try {
                cursor.close();
            } finally {
                fda.release();
            }
        }

        return mobileKey;
    }

    public static boolean isImmediatelyDownloadDispatch(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to true when the preference has never been set.
        boolean isDownload = sp.getBoolean("immediately_download_dispatch", true);

        Log.i("CommonUtils", "isImmediatelyDownloadDispatch: " + isDownload);
        return isDownload;
    }

    public static Date parseLogDate(String logDateStr, String dateTimeFmt) {
        if(StringUtils.isNullOrEmpty(logDateStr))
            return null;
        Date logDate = null;
        try {
            SimpleDateFormat formatter =
                    new SimpleDateFormat("MM/dd/yyyy hh:mm:ss");
            // The suffix is appended to the trimmed input before parsing. The pattern uses "hh",
            // so hours are 12-hour values. An empty input or a parse failure returns null.
            logDate = formatter.parse(logDateStr.trim()+dateTimeFmt);
        } catch (Exception e) {
            Log.e("CommonUtils", "parseLogDate:" + logDateStr);
        }

        return logDate;
    }

    /**
     * Only the exact string "true" turns the button on. Null or any other text turns it off.
     */
    public static void setShowGetDataButton(Context context, String show) {
        SharedPreferences prefs = context.getSharedPreferences("AccountFlavorPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        if (show != null && show.equals("true")) {
            editor.putBoolean("show_get_data_btn", true);
        } else {
            editor.putBoolean("show_get_data_btn", false);
        }

        editor.commit();
    }

    /**
     * Clears the pending-records flag first, so anything reading it during the five-second pause
     * sees false. killProcess ends this process, so no code after it runs.
     */
    public static void exitApp() {
        Log.i("CommonUtils", "EXIT doForms - START !!");

        Log.i("CommonUtils", "Set isSendingPendingRecords = FALSE");

        SendPendingDataService.isSendingPendingRecords = false;

        System.runFinalization();
        try {
            Thread.sleep(5 * 1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Same pattern as getMobileKey, but for the nickname column. It returns null when there are no
     * rows.
     */
    public static String getNickname(Context context) {
        String cellPhoneName = null;

        FileDbAdapter fda = new FileDbAdapter(context);
        fda.openReadOnly();
        Cursor cursor = null;

        try {
            cursor = fda.fetchMobiles();

            if (cursor.getCount() > 0) {
                String nickName =cursor.getString(cursor
                        .getColumnIndex("nickname"));
                cellPhoneName = KeyStoreCrypto.instance.decrypt(nickName);
            }
        } finally {
            try {
                cursor.close();
            } finally {
                fda.release();
            }
        }

        return cellPhoneName;
    }

    /**
     * Looks only at the child at position 1 of the template. A lookup counts only when its field,
     * aisle column and aisle value are all set.
     */
    public static boolean hasLookupInfo(FormIndex index, FormEntryModel model) {
        boolean hasLookup = false;

        TreeReference ref = model.formDef.getChildInstanceRef(index);
        TreeElement template = model.formDef.getInstance().getTemplatePath(ref);

        int numGroupField = template.getNumChildren();

        if (numGroupField > 0) {
            TreeElement treeElement = template.getChildAt(1);

            if (treeElement.getLookup() != null) {
                if (treeElement.getLookup().lookupField != null
                        && treeElement.getLookup().aisleColumn != null
                        && treeElement.getLookup().aisleValue != null) {
                    hasLookup = true;
                }
            }
        }

        return hasLookup;
    }

    public static String parseMediaFileNameFromLink(String mediaLink) {
        Log.i("CommonUtils", "parseMediaFileNameFromLink mediaLink:" + mediaLink);
        String fileName;

        // "blobName=" is 9 characters long. Everything after it becomes the file name, including
        // any text that follows in the link.
        if (mediaLink.contains("blobName=")) {
            fileName = mediaLink.substring(mediaLink.indexOf("blobName=") + 9);
        } else {
            String extension = getFileExtensionFromUrl(mediaLink);
            String newFileName = md5Hash(mediaLink);
            fileName = newFileName + extension;
        }

        Log.i("CommonUtils", "parseMediaFileNameFromLink fileName = " + fileName);
        return fileName;
    }

    /**
     * Stored under the instance file name, so a later status replaces the earlier one.
     */
    public static void setRecordStatus(Context context, String instanceFilename, String status) {
        Log.i("CommonUtils", "setStatusOfRecord key:" + instanceFilename + ", value:" + status);
        SharedPreferences.Editor editor = context.getSharedPreferences("RECORD_STATUS", Context.MODE_PRIVATE).edit();
        editor.putString(instanceFilename, status);
        editor.commit();
    }

    public static TreeElement getTemplateElement(FormIndex index, FormEntryModel formEntryModel) {
        TreeReference ref = formEntryModel.formDef.getChildInstanceRef(index);
        TreeElement template = formEntryModel.formDef.getInstance().getTemplatePath(ref);
        return template;
    }

    /**
     * Same pattern as getMobileKey, but for the phonenumber column. It returns "" rather than null
     * when there are no rows.
     */
    public static String getPhoneNumber(Context context) {
        String phonenumber = "";
        FileDbAdapter fda = new FileDbAdapter(context);
        fda.openReadOnly();
        Cursor cursor = null;

        try {
            cursor = fda.fetchMobiles();

            if (cursor.getCount() > 0) {
                String enPhoneNumber =cursor.getString(cursor
                        .getColumnIndex("phonenumber"));
                phonenumber = KeyStoreCrypto.instance.decrypt(enPhoneNumber);
            }
        } finally {
            try {
                cursor.close();
            } finally {
                fda.release();
            }
        }

        return phonenumber;
    }

    public static boolean isLargeScreen(Context context) {
        return context.getResources().getBoolean(R.bool.large_screen);
    }

    /**
     * Walks an element tree depth-first. It stores each element's direct non-blank text under its
     * node name, and records in linkNames the key of every element marked linkDownload="true".
     * Child text is joined without trimming or separators.
     */
    public static void collectDownloadLinks(Node linkNode, String childPath, Hashtable<String, String> result, ArrayList<String> linkNames) {
        if (linkNode.getNodeType() == Node.ELEMENT_NODE) {
            int numOfChildren = linkNode.getChildNodes().getLength();
            String simpleValue = "";

            if (numOfChildren > 0) {
                for (int i = 0; i < linkNode.getChildNodes().getLength(); i++) {
                    Node childNode = linkNode.getChildNodes().item(i);

                    if (childNode.getNodeType() == Node.ELEMENT_NODE) {
                        collectDownloadLinks(childNode, childPath + "[" + i + "] ", result, linkNames);
                    } else {
                        if (childNode.getNodeValue() != null && !childNode.getNodeValue().trim().equals("")) {
                            simpleValue += childNode.getNodeValue();
                        }
                    }
                }
            }

            boolean isDownloadLink = false;

            if (linkNode.hasAttributes()) {
                Node lkMakeSame = linkNode.getAttributes().getNamedItem("linkDownload");

                if (lkMakeSame != null) {
                    String lmValue = lkMakeSame.getNodeValue();

                    if (lmValue != null && lmValue.equals("true")) {
                        isDownloadLink = true;
                    }
                }
            }

            String linkName = "";
            // The first element with a given name keeps the bare name as its key. Later ones get
            // the path of child positions appended, for example "photo[1] [3] ", trailing space
            // included, so they do not overwrite it.
            if (result.get(linkNode.getNodeName()) != null) {
                result.put(linkNode.getNodeName() + childPath, simpleValue);
                linkName = linkNode.getNodeName() + childPath;
            } else {
                result.put(linkNode.getNodeName(), simpleValue);
                linkName = linkNode.getNodeName();
            }

            // A key is listed at most once, even if several elements resolve to it.
            if (isDownloadLink && !linkNames.contains(linkName)) {
                linkNames.add(linkName);
            }
        }
    }

    /**
     * A non-empty display format from the prompt takes precedence over every appearance value.
     * Only appearances 4, 6 and 5 choose a pattern here, and any other value keeps the empty
     * format.
     */
    public static String formatDateTime(Date date, StyledFormEntryPrompt sfep, int appearance) {
        String format = "";

        if(date == null) {
            Log.e("CommonUtils", "formatDateTime return due to null");
            return "";
        }

        if (sfep.getDisplayFormat() != null && !sfep.getDisplayFormat().equals("")) {
            format = sfep.getDisplayFormat();
        } else {
            TreeElement te = sfep.mTreeElement;

            if (appearance == 4) {
                format = "MM/dd/yyyy";
            } else if (appearance == 6) {
                format = te.isMilitaryTime() ? DateUtils.DATE_TIME_FORMAT_24H : DateUtils.DATE_TIME_FORMAT_12H;
            } else if (appearance == 5) {
                format = te.isMilitaryTime() ? DateUtils.TIME_FORMAT_24H : DateUtils.TIME_FORMAT_12H;

                if (!te.isShowSeconds()) {
                    // Drops any ":ss" from the chosen pattern when seconds are hidden.
                    format = format.replace(":ss", "");
                }

                // For 24-hour time, midnight returns fixed text instead of a formatted value. This
                // check runs only for appearance 5.
                if (te.isMilitaryTime() && DateUtils.isMidnight(date)) {
                    if (te.isShowSeconds()) {
                        return DateUtils.MIDNIGHT_TEXT;
                    } else {
                        return DateUtils.MIDNIGHT_SHORT_TEXT;
                    }
                }
            }
        }

        return DateUtils.formatDate(date, format);
    }

    /**
     * Sets placeholder text to see whether this TextView throws a NullPointerException from
     * setText. The original text is put back in the finally block whether or not it threw. Devices
     * whose brand is "Xiaomi" always get true.
     */
    public static boolean isLayoutParamsNeeded(TextView tv) {
        boolean res;

        CharSequence bak = tv.getText();

        try {
            tv.setText("dummyText");
            res = false;
        } catch (NullPointerException e) {
            res = true;
        } finally {
            tv.setText(bak);
        }

        Log.i("CommonUtils","isLayoutParamsNeeded ret: " + res + ", bak:" + bak);

        return res || "Xiaomi".equals(Build.BRAND);
    }

    /**
     * Reads "key=value" pairs from the text between the first '{' and the last '}'. For example
     * "x{a=1, b = 2}" gives {a=1, b=2}. Pairs are split on every comma, so a value holding a comma
     * is cut there. A pair with no '=' or an empty key is dropped, and a repeated key keeps its
     * last value. Without a brace pair the map is empty.
     */
    public static HashMap parseBracedMap(String str) {
        HashMap result = new HashMap();
        int startOfBracedMap = str.indexOf('{');
        int endOfBracedMap = str.lastIndexOf('}');

        if (startOfBracedMap >= 0 && endOfBracedMap > startOfBracedMap) {
            String mapContent = str.substring(startOfBracedMap + 1, endOfBracedMap);
            String[] pairs = mapContent.split(",");

            for (String pair : pairs) {
                int equalityIndex = pair.indexOf('=');
                if (equalityIndex > 0) {
                    String key = pair.substring(0, equalityIndex).trim();
                    String value = pair.substring(equalityIndex + 1).trim();
                    result.put(key, value);
                }
            }
        }

        return result;
    }

    /**
     * Stored under the instance file name, so a later timezone replaces the earlier one.
     */
    public static void setTimezoneOfRecord(Context context, String instanceFilename, String tz) {
        Log.i("CommonUtils", "setTimezoneOfRecord key:" + instanceFilename + ", value:" + tz);
        SharedPreferences.Editor editor = context.getSharedPreferences("RECORD_TIMEZONE", Context.MODE_PRIVATE).edit();
        editor.putString(instanceFilename, tz);
        editor.commit();
    }

    /**
     * Converts a signed decimal degree value to degrees, minutes and seconds, all truncated rather
     * than rounded. For example 12.5 gives "N 12°30'0\"" and -12.5 as "lon" gives "W 12°30'0\"".
     * The sign is dropped from the number because the leading letter carries it. Any axis name
     * other than "lon", in any case, gets N or S.
     */
    public static String formatCoordinate(String geocoordinate, double doubleValue) {
        String cord = Double.toString(doubleValue);
        String degree = cord.substring(0, cord.indexOf(".")) + "\u00b0";

        String decimalValue = cord.substring(cord.indexOf(".")+1);
        // The fractional digits are rebuilt as "0.<digits>" and scaled by 60. For 12.5 that is 0.5
        // * 60 = 30.0, so the minute part is "30".
        String minutes = Double.toString(Double.valueOf("0." + decimalValue) * 60);
        String minute = minutes.substring(0, minutes.indexOf(".")) + "'";

        decimalValue = minutes.substring(minutes.indexOf(".")+1);
        String seconds = Double.toString(Double.valueOf("0."+decimalValue) * 60);
        String second = seconds.substring(0, seconds.indexOf(".")) + "\"";

        if(geocoordinate.equalsIgnoreCase("lon")){
            if(degree.startsWith("-")){
                return "W "+degree.replace("-", "") + minute + second;
            }
            return "E "+degree.replace("-", "") + minute + second;
        } else {
            if(degree.startsWith("-")){
                return "S "+degree.replace("-", "") + minute + second;
            }

            return "N "+degree.replace("-", "") + minute + second;
        }
    }

    /**
     * Expects newMediaName to contain "$$". Everything up to the last "$$" is kept and the index
     * after it is replaced. For example ".../inst$$7$$image$$0.jpg" with counter 5 becomes
     * ".../inst$$7$$image$$5.jpg". The extension is everything after the last dot.
     */
    public static String getNewMediaFilePath(Context context, String newMediaName, String type) {
        Log.i("CommonUtils", "getNewMediaName 2 " + newMediaName + " - mediaType:" + type);

        String directory = newMediaName.substring(0, newMediaName.lastIndexOf("/") + 1);
        int maxIndex = AppUtils.getMaxMediaIndex(context, directory + "_" + type);

        String extension = newMediaName.substring(newMediaName.lastIndexOf(".") + 1);
        int indexOfDelimiter = newMediaName.lastIndexOf("$$") + 2;

        File newGuy = new File(
            newMediaName.substring(0, indexOfDelimiter) + String.valueOf(maxIndex)
            + "." + extension);

        while (newGuy.exists()) {
            maxIndex++;
            newGuy = new File(
                newMediaName.substring(0, indexOfDelimiter) + String.valueOf(maxIndex)
                + "." + extension);
        }

        AppUtils.setMaxMediaIndex(context, directory + "_" + type, maxIndex);
        return newGuy.getAbsolutePath();
    }

    /**
     * Returns false when the key was never stored.
     */
    public static boolean isLicenseLocked(Context context) {
        SharedPreferences settings = context.getSharedPreferences(
            "LicenseRefs", Context.MODE_PRIVATE);

        return settings.contains("isLicenseLocked") ?
            settings.getBoolean("isLicenseLocked",
            false) :
                false;
    }

    public static String formatDecimal(BigDecimal value) {
        return formatNumber(0, 6, value);
    }

    public static void setTryWithoutSigningUp(Context context, boolean isTry) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean("TryWithoutSigningUpRef", isTry);
        editor.commit();
    }

    public static Spanned toSpanned(String formText) {
        formText = formText == null ? "" : formText;
        // Escapes "<=" and "<>?" so Html.fromHtml does not read them as the start of a tag. Null
        // text becomes an empty Spanned.
        formText = formText.replace("<=","&lt;=");
        formText = formText.replace("<>?","&lt;&gt;?");
        return Html.fromHtml(formText);
    }

    /**
     * Builds "<directory>/<instanceFolderName>$$<recordId>$$<type>$$<index>". It then adds either
     * "$$<oldName>" or "." plus the part of oldName after its first dot. The index starts from the
     * counter stored for this directory and type, and is raised until no file has the name.
     */
    public static String getNewMediaFilePathForRecord(Context context, String type, String originalPath, String oldName, String instanceFolderName, boolean isKeepOldName) {
        Log.i("CommonUtils", "getNewMediaName 1 " + originalPath + " - mediaType:" + type);

        String directory = originalPath.substring(0, originalPath.lastIndexOf("/") + 1);
        int maxIndex = AppUtils.getMaxMediaIndex(context, directory + "_" + type);

        String extension = oldName.substring(oldName.lastIndexOf(".") + 1);
        String index = String.valueOf(maxIndex);

        // use the record's id if it is stored already, else the next free id
        String recordId;
        FileDbAdapter fda = new FileDbAdapter(context);
        fda.openReadOnly();

        try {
            Cursor cursor = fda.queryFileDetails(originalPath, null);

            try {
                if (cursor.getCount() > 0) {
                    recordId = cursor.getString(cursor.getColumnIndex("_id"));
                } else {
                    // A path with no stored details gets the next id after the current maximum.
                    recordId = String.valueOf(Integer.valueOf(fda.getMaxFileId()).intValue() + 1);
                }
            } finally {
                cursor.close();
            }
        } finally {
            fda.release();
        }

        String newMediaName = directory + "/" + instanceFolderName + "$$";
        newMediaName += recordId + "$$" + type + "$$" + index;

        if (isKeepOldName)
            newMediaName = newMediaName + "$$" + oldName;
        else
            newMediaName = newMediaName + "." + extension;

        File newGuy = new File(newMediaName);

        while (newGuy.exists()) {
            maxIndex++;

            newMediaName = directory + "/" + instanceFolderName + "$$";
            newMediaName += recordId + "$$" + type + "$$" + String.valueOf(maxIndex);

            if (isKeepOldName)
                newMediaName = newMediaName + "$$" + oldName;
            else
                newMediaName = newMediaName + "." + extension;
            newGuy = new File(newMediaName);
        }

        // The stored counter is the index actually used, not the next one. The next call starts
        // there and steps past it only once that file exists.
        AppUtils.setMaxMediaIndex(context, directory + "_" + type, maxIndex);
        return newGuy.getAbsolutePath();
    }

    /**
     * Only the presence of the key matters, not its stored value.
     */
    public static boolean hasLocalSignatureToClear(Context context, String fullPath) {
        return context.getSharedPreferences("LocalNeedToClearSignature", Context.MODE_PRIVATE)
                .contains(fullPath);
    }

    /** Logs the app's own frames of the current stack trace. */
    public static void logStackTrace(String callerMsg) {
        try {
            StackTraceElement[] ste = Thread.currentThread().getStackTrace();
            StringBuffer sb = new StringBuffer();
            String tmpClsName = "";
            for (StackTraceElement eachElm : ste) {
                String clsName = eachElm.getClassName();
                // keep only frames of the app's own packages
                if ((clsName.contains("com.renvorio.doforms.android")
                    || clsName.contains("org.raltalor.collect.android")|| clsName.contains("org.elrovex"))
                    && !eachElm.getMethodName().contains("printStackTrace")) {
                    if (clsName.equals(tmpClsName)) {
                        sb.append("\n" + "at " + eachElm.toString().replace(tmpClsName, ""));
                    } else {
                        sb.append("\n" + "at " + eachElm);
                    }
                    tmpClsName = clsName;
                }
            }

            Log.d("CommonUtils", "printStackTrace:" + sb.toString());
        } catch (Error e) {
            Log.e("CommonUtils", "printStackTrace Error:" + callerMsg);
            e.printStackTrace();
        } catch (Exception e1) {
            Log.e("CommonUtils", "printStackTrace Exception:" + callerMsg);
            e1.printStackTrace();
        }
    }

    public static void setWhiteLabelAccountName(Context context, String accountName){
		android.device.StringHelpers.logDebug("setWhiteLabelAccountName value:", accountName, "CommonUtils");
                                		
		SharedPreferences preferences = context.getSharedPreferences("WHITE_LABEL_PREFS_NAME", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = preferences.edit();
        edit.putString("WHITE_LABEL_ACCOUNT_NAME", accountName);
        // commit writes synchronously and blocks the caller until the preference is stored.
        edit.commit();	
	}
	
    public static boolean isLocalTriggerPending(Context context, String formId) {
    	SharedPreferences prefs = context.getSharedPreferences("LocalNeedToTrigger", Context.MODE_PRIVATE);
    	// Only the key's presence is checked. The stored value is ignored.
    	return prefs.contains(formId);
    }
    
    /**
     * Escapes stray angle brackets so the text can be parsed as html: complete
     * tags are swapped for their hashes, every remaining "<" and ">" is escaped,
     * then the tags are put back.
     */
    public static String escapeAngleTags(String html) {
    	// A null input is returned as null.
    	if ( html == null )
    		return html;
    	
    	// Quoted attribute values are matched whole, so a ">" inside quotes, as in <a
    	// title="x>y">, stays part of the tag instead of ending it.
    	Pattern p = Pattern.compile("<(\"[^\"]*\"|'[^']*'|[^'\">])*>");
    	Matcher m = p.matcher(html);	    
    	HashMap<String, String> map = new HashMap<String, String>(); 
    	while (m.find()) {
    		try {
    			String value = m.group(0); 
    			String key = md5Hash(value);
    			map.put(key, value);
    	        // String.replace swaps every copy of the tag, not just this match. The matcher
    	        // still walks the unmodified input, so a repeated tag maps to the same key and its
    	        // second replace changes nothing.
    	        html = html.replace(value, key);
    		} catch (ArrayIndexOutOfBoundsException e) { 
    		}
    	}
    	
    	//tags are hashed at this point, so any angle bracket left is escaped
        html = html.replace("<=", "&lt;=");
        html = html.replace("<>?", "&lt;&gt;?");
        html = html.replace("<", "&lt;");
        html = html.replace(">", "&gt;");
        
        Set<String> keys = map.keySet();
    	for (String key : keys) {
    		String value = map.get(key);
    		html = html.replace(key, value);
    	}
    	
        return html;
    }
    
    public static void setWhiteLabelLanguages(Context context, String languages){
    	android.device.StringHelpers.logDebug("setWhiteLabelLanguages value:", languages, "CommonUtils");
                                		
		SharedPreferences preferences = context.getSharedPreferences("WHITE_LABEL_PREFS_NAME", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = preferences.edit();
        edit.putString("WHITE_LABEL_LANGUAGE", languages);
        edit.commit();	
	}
	
	public static String getAccountFlavor(Context context){
    	SharedPreferences prefs = context.getSharedPreferences("AccountFlavorPref", Context.MODE_PRIVATE);
    	if (prefs.contains("accountFlavors"))
    		return prefs.getString("accountFlavors", "basic");
    	return "basic";
    }
    
    public static boolean isLogout(Context context) {
    	SharedPreferences prefs = context.getSharedPreferences("Logout", Context.MODE_PRIVATE);
    	Log.i("CommonUtils", "isLogout : " + prefs.contains("Logout"));
    	// Logout is detected by the presence of the key, whatever value it holds.
    	return prefs.contains("Logout");
    }    
    
    /**
     * delete backup files after X time to save space
     * @param context
     * @param forceToRun delete all backups now
     * @return number of deleted backups
     */
    public static int purgeBackupData(Context context, boolean forceToRun){
    	// Purges that run on the same Context object are serialized.
    	synchronized(context) {
	        SharedPreferences sharedPref = 
	    	        PreferenceManager.getDefaultSharedPreferences(context);
			// The setting is stored as a string. A non-numeric value throws NumberFormatException
			// here, outside the try blocks, so it reaches the caller.
			long purgeExpiration = Long.valueOf(sharedPref.getString("auto_backup_purge_schedule", "60"));	
			Log.i("CommonUtils", "purgeBackupData schelduled in: " + purgeExpiration + " days");
			
			int numDeleted = 0;

	    	// -1 means purge at midnight, and any positive value is an age in days. Zero or any
	    	// other negative disables purging unless forceToRun is set. isPurgeBackupEnabled
	    	// applies the same rule without the force flag.
	    	if(purgeExpiration > 0L || forceToRun || purgeExpiration == -1){
	    		if(forceToRun){
					Log.i("CommonUtils", "purgeBackupData delete all immediately!");
					// With an expiration of 0, every backup whose age in whole days is 0 or more
					// qualifies. A createdate later than the device clock gives a negative age and
					// is kept.
					purgeExpiration = 0L;
	    		}
	    		
				FileDbAdapter fda = new FileDbAdapter(context);
				try {
					fda.open();
					try {
						Cursor curosr = fda.queryFilesByTypeAndStatus("backup", null, "createdate DESC");
						try{
							curosr.moveToFirst();
							while (!curosr.isAfterLast()) {
								try{
									String createDate = curosr.getString(curosr.getColumnIndex("createdate"));
									
									// createdate is stored as 14 digits in yyyyMMddHHmmss form. A
									// row that fails to parse is logged and skipped by the per-row
									// catch.
									SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");					
									Date date1 = sdf.parse(createDate);
									boolean canDelete = false;
									long diff = 0;
									/*
									 * -1 = purge at midnight
									 * otherwise purge backups older than x days
									 */
									if(purgeExpiration == -1){ 
										Log.i("CommonUtils", "purgeBackupData Purge at Midnight!");
										Calendar cal = Calendar.getInstance();
								        cal.set(Calendar.HOUR_OF_DAY, 0);
								        cal.set(Calendar.MINUTE, 0);
								        cal.set(Calendar.SECOND, 0);
										// Milliseconds are not cleared, so the cutoff is today's
										// 00:00:00 plus the current millisecond. Anything created
										// before today is deleted.
										canDelete = date1.compareTo(cal.getTime()) < 0;							
										// diff is only logged on this branch. canDelete does not
										// depend on it.
										diff = (cal.getTime().getTime() - date1.getTime()) / (24 * 60 * 60 * 1000);								
									}else{									
										Date date2 = new Date();		
										//difference in milliseconds
										diff = date2.getTime() - date1.getTime();	
										//difference in days
										diff = diff / (24 * 60 * 60 * 1000);	
										canDelete = purgeExpiration <= diff;
									}
									
									if(canDelete){
										String path = curosr.getString(curosr.getColumnIndex("path"));
										// The parent directory of the backup file. A path with no
										// "/" throws here, and that row is skipped.
										String newpath = path.substring(0, path.lastIndexOf("/"));									
										fda.updateFileStatus(path, "", curosr.getString(curosr.getColumnIndex("sms_key")));
										org.raltalor.collect.android.utilities.FileUtils.deleteDirectory(newpath);									
										String keyId = curosr.getString(curosr.getColumnIndex("_id"));
										fda.deleteFile(Long.valueOf(keyId));
										
									   Log.i("CommonUtils", "purgeBackupData path: " + path 
									   		+ ", " + diff
											+ ", keyId:" + keyId);
										numDeleted++;
									}					
								} catch (Exception e) {
									Log.i("CommonUtils", "purgeBackupData error: ");
									e.printStackTrace();
								}
								
								// The cursor is advanced outside the per-row try, so a failing row
								// cannot stall the loop.
								curosr.moveToNext();
							}
						} finally {
							curosr.close();
						}
					} finally {
						// Runs even when the query or the loop throws.
						fda.close2();
					}
					
				} catch (Exception e) {
					Log.i("CommonUtils", "purgeBackupData error: ");
					e.printStackTrace();
				}
	    	}else
	    		Log.i("CommonUtils", "purgeBackupData not purge backup!");
			
			// Returns 0 when purging is disabled or the database step fails before any row is
			// handled.
			return numDeleted;
    	}
    }    
    
    public static void setWhiteLabelPinRequired(Context context, boolean required){
    	android.device.StringHelpers.logInfoValueLast("setWhiteLabelPinRequired value:", "CommonUtils", required);
                                		
		SharedPreferences preferences = context.getSharedPreferences("WHITE_LABEL_PREFS_NAME", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean("WHITE_LABEL_PIN_REQUIRED", required);
        edit.commit();	
    }
    
    public static String getVersionName(Context context)	{
    	String ret = "";
    	
    	try {
			PackageInfo info = context.getPackageManager().getPackageInfo( context.getPackageName(), 0);

			if ( DataCenterConfig.activeFlags[0] ) {
				ret = info.versionName;  
			}
			else {
				ret = info.versionName;
			}

		} catch (NameNotFoundException e) {
			e.printStackTrace();
			ret = "";
		}
    	
		return ret;	
    }
    
    /**
     * Returns the data scanned into the intent by the optional PDF417 library,
     * or an empty string if the library or its getPDF417Data method is missing.
     *
     * @param intent the android intent
     * @return the string of data returned from the pdf417.
     */
    public static String getPdf417Data(Intent intent) {
        Class pdf417 = findPdf417Class();
        if (pdf417 != null) {
            Class[] types = { Intent.class };
            Method method = null;
            try {
                method = pdf417.getMethod("getPDF417Data", types);
            } catch (NoSuchMethodException e) {
            } catch (RuntimeException e) {
                Log.w("CommonUtils", "Unexpected error while finding method ".concat("getPDF417Data"), e);
            }
            if (method != null) {
                // The library method is looked up by name at run time, so the app still works when
                // the PDF417 library is absent.
                return (String) invokeReflective(method, intent);
            }
        }
        
        return "";
    }
    
    public static boolean isMoreRecordDispatch(){
    	File synclist = new File(android.device.StringHelpers.appendToString(new StringBuilder(), StoragePaths.formlistDir, "dispatch_synclist.xml"));
    	boolean ret = false;
    	
    	if(synclist.exists()){
    		AppUtils utils = AppUtils.instance;
    		utils.elapsedTimer.start("isMoreRecordDispatch");
    		
	    	Document doc = null;
	        try {
	            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	            DocumentBuilder db = dbf.newDocumentBuilder();
	            doc = db.parse(synclist);
	        } catch (SAXParseException e) {
	        	Log.e("CommonUtils","isMoreRecordDispatch SAXParseException");
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	
	        // A parse failure leaves doc null, and the result stays false.
	        if(doc != null) {
	            NodeList nl = doc.getElementsByTagName("records");
	            for(int xx = 0; xx < nl.getLength(); xx++) {
	                Element e = (Element)nl.item(xx);
	                
	                String moreRecords = e.getAttribute("moreRecords");
	                android.device.StringHelpers.logDebug("isMoreRecordDispatch moreRecords = ", moreRecords, "CommonUtils");
	                
	                // Any value containing "true" counts. The first records element that has it
	                // ends the search. A missing attribute yields "" from the DOM and counts as
	                // false.
	                if ( moreRecords != null 
	                		&& moreRecords.contains("true") ) {
	                	ret = true;
	                	break;
	                }
	                else {
	                	ret = false;
	                }
	            }
	        }
	        
	        utils.elapsedTimer.end();
    	}

        Log.i("CommonUtils","isMoreRecordDispatch "
                    +synclist.getAbsolutePath()
                    +", ret:"+ret);
        return ret;
    }
    
    public static void setActivityContentView(Activity activity, int layoutId) {
    	try {
    		if(isLargeScreen(activity)){
    			boolean isMainMenu = false;
    			
    			if(activity.getParent() instanceof NavBarStyleMainActivity)
    				isMainMenu = true;
    			
    			// && binds tighter than ||. SearchActivity qualifies only under the nav-bar main
    			// menu, and the sketch activities only with the two sketch layouts. Everything
    			// else is wrapped in the base layout.
    			if(activity instanceof ListActivity 
    			||activity instanceof TabActivity 
        		||(activity instanceof StartUpSignUpActivity && layoutId == R.layout.start_up_layout_2)
                || activity instanceof ServerPreferences
                || activity instanceof ProjectFormChooserList 
                || activity instanceof TabletProjectFormChooserList 
                || activity instanceof MyInfoActivity
                || activity instanceof DispatchCalendarActivity
                || activity instanceof SearchActivity && isMainMenu
                || (activity instanceof SketchActivity || activity instanceof NewSketchActivity) 
        		&& (layoutId == R.layout.new_sketch_layout || layoutId == R.layout.new_sketch_layout2)){
    				
    				activity.setContentView(layoutId);
    		    }else{
    		    	activity.setContentView(R.layout.doforms_base_layout);
    		        View item = View.inflate(activity, layoutId, null);
    		        final LinearLayout linearLayout = (LinearLayout) 
    		        activity.findViewById(R.id.doforms_contents);
    		        
    		        // Without a doforms_contents container, the plain layout is used. Orientation
    		        // and system-bar handling are then skipped.
    		        if ( linearLayout == null ) {
    		            // fall back
    		            activity.setContentView(layoutId);
    		            return;
    		        }
    		        
    		        // inflate sub-layout
    		        linearLayout.addView(item);
    		    }
    			
    			// Portrait is forced when the app setting asks for it or the system rotation lock
    			// is on. Otherwise the sensor decides.
    			if (isPortraitMode(activity) || isSystemAutoLockScreen(activity))
    				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    			else
    				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    	    	hideSystemBars(activity);
    		} else {
            	// Android requires window features to be requested before setContentView, and the
            	// custom title layout can only be set after it. Keep these three calls in this
            	// order.
            	activity.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
                activity.setContentView(layoutId);
                activity.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.main_menu_title);            
    		}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    public static Context getAppContext(AppUtils utils) {
    	return utils.appContext;
    }
    
    public static Intent getBarcodeCaptureIntent(Context context){
    	Intent intent=null;
    	// Zebra and Honeywell hardware scanners take priority over the user's scanner preference.
    	if(ZebraActivity.isZebraDevice(context))
        	intent = new Intent(context,ZebraActivity.class);
    	else if(HoneywellActivity.isHoneywellDevice())
        	intent = new Intent(context,HoneywellActivity.class);
    	else {
			SharedPreferences settings =
			        PreferenceManager.getDefaultSharedPreferences(context);
			
			 String[] choices = context.getResources().getStringArray(R.array.barcode_scanner_types_values);
			 //get the first one, "Using ZXing"
			 String defaultChoice = choices[0];
            
            String currentChoice = settings.getString("barcode_scanner", defaultChoice);
            
            if(currentChoice.equals(defaultChoice)){
            	intent = new Intent(context,CaptureActivity.class);
            }else{
				intent = new Intent();
				
	            if(findPdf417Class() != null){
	            	Class pdf417 = findPdf417Class();
	            	if (pdf417 != null) {
	            		Class[] types = { Context.class };
	            		Method method;
	            		try {
	            			method = pdf417.getMethod("getPDF417Intent", types);
	            		} catch (NoSuchMethodException e) {
	            			method = null;
	            		} catch (RuntimeException e) {
	            			Log.w("CommonUtils", "Unexpected error while finding method ".concat("getPDF417Intent"), e);
	            			method = null;
	            		}
	            		if (method != null) {
	            			intent = (Intent) invokeReflective(method, context);
	            		} else {
	            			intent = null;
	            		}
	            	} else {
	            		intent = null;
	            	}
	            } else {
					Log.i( "CommonUtils", "getBarcodeCaptureIntent isPDF417LibExist FALSE: init ZXing");
					intent = new Intent(context,CaptureActivity.class);
	            }
            }
    	}
        
        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppended(new StringBuilder("getBarcodeCaptureIntent ret:"),
        		(intent.getComponent() != null ? intent.getComponent().getClassName() : ""), "CommonUtils");
        return intent;
    }
    
    /**
     * Returns the device id (IMEI), falling back to the secure android id and
     * then to the wifi MAC address.
     */
    public static String getPhoneNumberForPartnerAccount(Context context) {
    	String phoneNumber = "";
    	TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService("phone");
    	String imei = "";
    	String ret;
    	try {
    		imei = telephonyManager.getDeviceId();
    		if (StringUtils.isNullOrEmpty(imei)) {
    			ret = getSecureAndroidId(context);
    		} else {
    			ret = imei;
    		}
    	} catch (SecurityException e) {
    		e.printStackTrace();
    		// If getDeviceId threw, imei is still "", so the MAC address fallback below runs.
    		ret = imei;
    	}
    	if (ret == null || ret.equals("")) {
    		String macAddress = ((WifiManager) context.getSystemService("wifi")).getConnectionInfo().getMacAddress();
    		// On recent Android versions, WifiInfo.getMacAddress returns the fixed placeholder
    		// "02:00:00:00:00:00" instead of the real address. In that case the address is
    		// obtained another way.
    		ret = macAddress != null && macAddress.equals("02:00:00:00:00:00") ? getMacAddr(macAddress) : macAddress;
    		phoneNumber = null;
    	}
    	com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppended(new StringBuilder("getPhoneNumberForPartnerAccount ret:").append(ret).append(", IMEI:").append(imei).append(", phone#:"),
    			phoneNumber, "CommonUtils");
    	return ret;
    }
    
    public static boolean isPurgeBackupEnabled(Context context) {
    	SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
    	long purgeExpiration = Long.valueOf(sharedPref.getString("auto_backup_purge_schedule", "60"));
    	// Must stay in step with the condition in purgeBackupData.
    	return 0L < purgeExpiration | -1L == purgeExpiration;
    }

	public static void applyBrandingBanner(Activity activity){
    	try {
	    	View topHeader = activity.findViewById(R.id.top_header);
	    	
	    	if(topHeader!=null){
		    	Class<doFormsHeader> header = doFormsHeader.class;
		    	
				if(header.isInstance(topHeader)){
					header.getMethod("setBrandingBanner").invoke(topHeader);
					Log.i("CommonUtils", "setdoFormsHeader: setBrandingBanner");
				}
			}
    	} catch (OutOfMemoryError e) {
    		e.printStackTrace();
    	}catch (Exception e) {
    		e.printStackTrace();
		}
    }
    
    public static String formatWithThousandsSeparators(String original){ 
    	if (!StringUtils.isNullOrEmpty(original)) {
			// The dot is quoted so it splits on a literal "."; an unquoted dot would be a regex
			// wildcard. Only the text between the first and second dot is kept as the fraction, so
			// "1.2.3" yields "1.2".
			String []split=original.split(Pattern.quote("."));
			String fractional = split.length>1?split[1]:"";		
			String numberFormat =split[0];
	    	StringBuilder digits = new StringBuilder();
	    	// Only digits survive, so signs and existing separators are lost. For example,
	    	// "-1,000" becomes "1,000".
	    	if ( numberFormat != null && numberFormat.length() > 0 ) {
		    	for( int i = 0; i < numberFormat.length(); i++ ) {     
		            char c = numberFormat.charAt(i);
		            if( Character.isDigit(c) ) {
		                digits.append(c);
		            }
		        }       
	    	}
	    	numberFormat = digits.toString();
	    	
	    	//	add comma
	    	StringBuilder builder = new StringBuilder(numberFormat);
	    	char separator = ",".charAt(0);
	    	// Worked example: "1234567.89" keeps digits "1234567", so prefixLen is 2. Inserting at
	    	// 4 gives "1234,567", then inserting at 1 gives "1,234,567", and ".89" is appended.
	    	// Offsets use the unchanged length and go right to left, so earlier inserts do not
	    	// shift later ones.
	    	int prefixLen = numberFormat.length() / 3;
	        for( int i = 0; i < prefixLen; i++ ) {           
	            builder.insert(
	                    numberFormat.length() - 3*(i+1), 
	                    separator);
	        }    
	        if(!StringUtils.isNullOrEmpty(fractional)){
		        builder.append(".");
		        builder.append(fractional);
	        }
	               
            String newString = builder.toString();
	                
            // When the digit count is a multiple of 3, the last insert lands at index 0. For
            // example, "123456" becomes ",123,456", so that leading comma is dropped.
            if(newString.startsWith(","))
            	newString = newString.substring(1);
            
            original = newString;
    	}
    	
        return original;
    }
 
    public static int getPrintWidth(Context context) {
    	float minHeight = context.getResources().getDimension(R.dimen.formview_edit_text_min_height) * 2.0F;
        // By default the width is 18 times the minimum edit-text height in pixels. Zebra printing
        // overrides it with its own dimension.
        int newWidth = (int)(9.0F * minHeight);

    	if ( isZebraPrinting(context) ) {
    		newWidth = (int)context.getResources().getDimension(R.dimen.zebra_print_width);
    		StringBuilder builder = android.device.StringHelpers.newBuilderAround(newWidth, "getPrintWidth zebra_print_width: ", ", densityDpi:");
    		com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppendedValueFirst(context.getResources().getDisplayMetrics().densityDpi, "CommonUtils", builder);
    	} else {
	       Log.i("CommonUtils", "getPrintWidth 2 x minH: " + minHeight + ", newWidth:"+newWidth);
    	}
    	
        return newWidth;
    }    
    
    public static boolean isSoftkeyControlNeeded(){
    	boolean ret = false;
    	ArrayList<String> list = new ArrayList<String>();
    	list.add("motorola");    	
    	String MANUFACTURER = Build.MANUFACTURER;    	
    	
    	// The manufacturer name is compared lower-cased and must equal a listed name exactly.
    	ret = list.contains(MANUFACTURER.toLowerCase());
    	com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfo( "isNeedToControlSoftkey MANUFACTURER: ",MANUFACTURER," ", ret, "CommonUtils" );
    	
    	return ret;
    }

	public static void setTitleText(Activity activity, String titleString){
		try {
	    	TextView title = (TextView) activity.findViewById(R.id.title_text);        		        	    	
	    	
	    	if(title==null)
	    		return;
	    	    				    	
	    	boolean largeScreen = activity.getResources().getBoolean(R.bool.large_screen);
	    	// On large screens the title gets no branding prefix and no colors. The header banner
	    	// is refreshed instead.
	    	if(largeScreen){
	    		int screenWidth = activity.getWindowManager().getDefaultDisplay().getWidth();	    		
	    		title.setText(truncateTextToWidth(titleString, title, screenWidth));	    			    		
	    		applyBrandingBanner(activity);
	    		return;
	    	}
	    	
	    	// A blank title shows the branding text alone. Otherwise the title reads "branding >
	    	// title" and is truncated to the screen width.
	    	if(titleString.trim().equals(""))
	    		title.setText(getBrandingText(activity));
	    	else{
	    		String titleBar = getBrandingText(activity) + " > " + titleString;
	    		int screenWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
	    		title.setText(truncateTextToWidth(titleBar, title, screenWidth));	    		
	    	}
	    	
	    	SharedPreferences brandingPrefs = activity.getSharedPreferences("BrandingPref", Context.MODE_PRIVATE);
			String btc = DEFAULT_BRANDING_TEXT_COLOR;
	    	
			if(brandingPrefs.contains("BrandingTextColor"))
				btc = brandingPrefs.getString("BrandingTextColor", btc);
			
			// An unparsable stored color throws here. The outer catch then leaves the text set but
			// the colors unchanged.
			title.setTextColor(Color.parseColor(btc));				
	    	
	    	String bbc = getBrandingBannerColor(activity);	    	    				
				    	
	    	// This grey banner color gets the gradient drawable instead of a flat fill.
	    	if(bbc.equals("#FFA9A9A9")){	    		
	    		title.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.gradient_white));	    		
	    	} else {
	    		title.setBackgroundColor(Color.parseColor(bbc));	    		
	    	}
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Adds to list the paths of non-empty files in dir whose names start with
	 * prefix and end with one of the suffixes and that were modified between
	 * startDate and endDate (either may be null), at most maxCount of them.
	 */
	public static void collectMatchingFiles(File dir, String prefix, int maxCount, Date startDate, Date endDate, ArrayList list, String... suffixes) {
		File[] files;
		if (dir == null) {
			files = null;
		} else {
			files = dir.listFiles();
		}
		// A maxCount of 0 or less adds nothing. The count covers only entries added by this call,
		// not those already in list.
		if (files != null && maxCount > 0) {
			org.raltalor.collect.android.utilities.FileUtils.sortFiles(files);
			int found = 0;
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				// Empty files and names without the prefix are skipped. A file is added at most
				// once, on the first suffix it ends with.
				if (file.isFile() && file.length() != 0L && file.getName().startsWith(prefix)) {
					for (String suffix : suffixes) {
						if (file.getName().endsWith(suffix)) {
							Date modified = new Date(file.lastModified());
							// Modification times equal to startDate or endDate are kept because
							// before and after are strict. A file outside the range is skipped for
							// all suffixes.
							if (startDate != null && modified.before(startDate) || endDate != null && modified.after(endDate)) {
								break;
							}
							list.add(file.getPath());
							if (++found >= maxCount) {
								return;
							}
							break;
						}
					}
				}
			}
		}
	}

    /**
     * Returns "true" when any of the space separated field names has an empty value in the given
     * instance file, otherwise an empty string.
     */
    public static String needsReBulk(File file, String fieldNames) {
        Log.i("CommonUtils", "isNeedToReBulk " + file.getAbsolutePath() + ", [" + fieldNames + "]");
        AppUtils appUtils = instance;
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
                document = XFormParser.noExternalEntities(DocumentBuilderFactory.newInstance()).newDocumentBuilder().parse(file);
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
                                value = android.device.StringHelpers.newBuilder(value).append(node.getChildNodes().item(j).getNodeValue())
                                        .toString();
                            }
                        }
                        android.device.StringHelpers.logInfo("isNeedToReBulk ", name, "=", value, "CommonUtils");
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

    public static String queryJson(String url, String[][] params) throws IOException {
        String query = "?";
        if (url.contains("?")) {
            query = "&";
        }
        for (int i = 0; i < params.length; i++) {
            if (i != 0) {
                query = android.device.StringHelpers.suffixed(query, "&");
            }
            query = android.device.StringHelpers.newBuilder(query).append(params[i][0]).append("=").append(params[i][1]).toString();
        }
        String fullUrl = android.device.StringHelpers.suffixed(url, query);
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
            textView.setGravity(Gravity.CENTER);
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
                    android.device.StringHelpers.newBuilder("adjustTabTextView text: ", charSequence, ", bounds.width()+50:")
                            .append(rect.width() + 50).append(",--> width: ").append(childCount).toString());
            relativeLayout.setLayoutParams(new LinearLayout.LayoutParams(childCount, LinearLayout.LayoutParams.WRAP_CONTENT));
            textView.setLayoutParams(new RelativeLayout.LayoutParams(childCount, RelativeLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    public static String getRetrieveTypeOfRecord(Context context, String str) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("RECORD_RETRIEVE_TYPE_PREFS_NAME", Context.MODE_PRIVATE);
        Log.i("CommonUtils", android.device.StringHelpers.newBuilder("getRetrieveTypeOfRecord key:", str, ", ")
                .append(sharedPreferences.getString(str, "")).toString());
        return sharedPreferences.getString(str, "");
    }

    public static boolean isNeedToRemoveSignature(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean removeSignature = sharedPreferences.getBoolean("remove_signature", false);
        android.device.StringHelpers.logInfoValueLast("isNeedToRemoveSignature: ", "CommonUtils", removeSignature);
        return removeSignature;
    }

    /**
     * Copies the signature image and its thumbnail of the prompt to the new storage location and
     * returns the relocated path.
     */
    public static String reLocateSignature(String path, FormEntryPrompt prompt) {
        String directory = path.substring(0, path.lastIndexOf("/") + 1);
        org.raltalor.collect.android.utilities.FileUtils.ensureDirectory(directory.replace(StoragePaths.externalRoot, StoragePaths.internalRoot));
        String binaryName = prompt.getAnswerText();
        String result = "";
        if (binaryName != null) {
            String oldPath = android.device.StringHelpers.joined(directory, "/", binaryName);
            File oldFile = new File(oldPath);
            String newPath = oldPath.replace(StoragePaths.externalRoot, StoragePaths.internalRoot);
            File newFile = new File(newPath);
            if (oldFile.exists() && !newFile.exists()) {
                result = "jpg:" + org.raltalor.collect.android.utilities.FileUtils.copyFileAndDelete(oldFile, newFile);
            }
            String absolutePath = oldFile.getAbsolutePath();
            String oldThumbPath = absolutePath + ".thumb";
            File oldThumb = new File(oldThumbPath);
            String newThumbPath = newFile.getAbsolutePath() + ".thumb";
            File newThumb = new File(newThumbPath);
            if (oldThumb.exists() && !newThumb.exists()) {
                result = result + ", thumb:" + org.raltalor.collect.android.utilities.FileUtils.copyFileAndDelete(oldThumb, newThumb);
            }
        }
        String relocatedPath = path.replace(StoragePaths.externalRoot, StoragePaths.internalRoot);
        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppended(TextUtils2.buildString("reLocationSignature path:", relocatedPath,
                ", binaryName:", binaryName, ", result: "), result, "CommonUtils");
        return relocatedPath;
    }

    public static int getContentWidth(Context context) {
        if (context == null) {
            return 0;
        }
        boolean isTabletActivity = context instanceof FormEntryTabletActivity;
        if (isTabletActivity) {
            int i = ((FormEntryTabletActivity) context).currentIndex;
            if (i > 0) {
                return i;
            }
        }
        Resources resources = context.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        int dimensionPixelSize = resources.getDimensionPixelSize(R.dimen.inside_widget_container_padding_left) + resources.getDimensionPixelSize(R.dimen.inside_widget_container_padding_right);
        int min = displayMetrics.widthPixels < displayMetrics.heightPixels ? displayMetrics.widthPixels : displayMetrics.heightPixels;
        int contentWidth = (min - dimensionPixelSize) / 2;
        if (isTabletActivity) {
            ((FormEntryTabletActivity) context).currentIndex = contentWidth;
        }
        return contentWidth;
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
            instance.getClass();
            logStackTrace("isNetworkAvailable");
            return false;
        }
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) context.getSystemService("connectivity")).getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isAvailable();
    }

    public static String reLocateSignaturePath(String str, String fileName) {
        int lastIndexOf = str.lastIndexOf("/");
        org.raltalor.collect.android.utilities.FileUtils.ensureDirectory(str.substring(0, lastIndexOf + 1).replace(StoragePaths.externalRoot, StoragePaths.internalRoot));
        boolean isSignatureFile = Pattern.compile("[a-zA-Z_0-9\\$\\/]*\\$\\$[0-9]{1,}\\$\\$S[0-9]{1,}\\$\\$signature.jpg").matcher(fileName).matches() || Pattern.compile("[a-zA-Z_0-9\\$\\/]*\\$\\$[0-9]{1,}\\$\\$S[0-9]{1,}\\$\\$[0-9]{1,}.jpg").matcher(fileName).matches();
        if (isSignatureFile) {
            str = str.replace(StoragePaths.externalRoot, StoragePaths.internalRoot);
            org.raltalor.collect.android.utilities.FileUtils.ensureDirectory(str);
        }
        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logDebugAppended(TextUtils2.buildString("reLocationSignaturePath path:", str,
                ", fileName:", fileName, ", result: "), isSignatureFile, "CommonUtils");
        return str;
    }

    public static boolean shouldShowCompleteTab(Context context) {
        boolean showCompleteTab = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_complete_tab", true);
        android.device.StringHelpers.logInfoValueLast("showCompleteTab: ", "CommonUtils", showCompleteTab);
        return showCompleteTab;
    }

    public static String getBrandingBannerColor(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("BrandingPref", Context.MODE_PRIVATE);
        return sharedPreferences.contains("BrandingBannerColor") ? sharedPreferences.getString("BrandingBannerColor", THEME_COLOR_HEX) : THEME_COLOR_HEX;
    }

    public static String getSecureAndroidId(Context context) {
        String string = Settings.Secure.getString(context.getContentResolver(), "android_id");
        android.device.StringHelpers.logDebug("getSecureAndroidID : ", string, "CommonUtils");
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
        launchIntentForPackage.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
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
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public static String getBrandingText(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("BrandingPref", Context.MODE_PRIVATE);
        return sharedPreferences.contains("BrandingText") ? sharedPreferences.getString("BrandingText", context.getResources().getString(R.string.app_name)) : context.getResources().getString(R.string.app_name);
    }

    public static String upgradeLookupUrl(String str) {
        return !StringUtils.isNullOrEmpty(str) ? str.replace("/client/lookupXml", "/client/lookupXml2").replace("/xmlRecord", "/xmlRecord2") : str;
    }

    public static boolean isPodAtIndex(FormIndex formIndex, FormEntryModel model) {
        TreeReference childInstanceRef;
        TreeElement templatePath;
        if (formIndex.isEndOfFormIndex() || (childInstanceRef = model.formDef.getChildInstanceRef(formIndex)) == null || (templatePath = model.formDef.getInstance().getTemplatePath(childInstanceRef)).dataType != 18) {
            return false;
        }
        return templatePath.isPOD();
    }

    public static void reconcileDataCenter(Context context) {
        String str = null;
        SharedPreferences sharedPreferences = context.getSharedPreferences(PreferenceManager.getDefaultSharedPreferencesName(context), Context.MODE_PRIVATE);
        String string = sharedPreferences.getString("data_center_url", null);
        String[] strArr = DataCenterConfig.SERVER_URLS;
        if (!StringUtils.isNullOrEmpty(string) && !Arrays.asList(strArr).contains(string)) {
            String normalizedHost = getNormalizedHost(string);
            if (normalizedHost != null) {
                int i2 = 0;
                while (true) {
                    if (i2 >= 5) {
                        break;
                    }
                    String serverUrl = strArr[i2];
                    if (normalizedHost.equals(getNormalizedHost(serverUrl))) {
                        str = serverUrl;
                        break;
                    }
                    i2++;
                }
            }
            if (str != null) {
                android.device.StringHelpers.logInfo("reconcileDataCenter: ", string, " -> ", str, "CommonUtils");
                saveDataCenter(context, str);
            }
        }
    }

    public static void showCenteredMessage(Context context, String str) {
        showCustomToast(context, str, 17, 0);
    }

    public static String getBulkSignatureList(File file) {
        Document document;
        AppUtils appUtils = instance;
        appUtils.elapsedTimer.start("getBulkSignatureList");
        try {
            document = XFormParser.noExternalEntities(DocumentBuilderFactory.newInstance()).newDocumentBuilder().parse(file);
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
                        str = android.device.StringHelpers.newBuilder(str).append(nodeValue.substring(nodeValue.lastIndexOf("/") + 1))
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
        SharedPreferences sharedPreferences = context.getSharedPreferences("RECORD_STATUS", Context.MODE_PRIVATE);
        Log.i("CommonUtils", android.device.StringHelpers.newBuilder("getStatusOfRecord key:", str, ", ")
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
            String tokenUrl = getDataCenterUrl(context) + "/firebaseToken?fnId=refresh_firebase_token";
            CustomLayoutUtils.INSTANCE.getClass();
            String authorization = "Token " + CustomLayoutUtils.getFirebaseToken(context);
            Log.i("CommonUtils", "refreshFirebaseToken Authorization: Token <hidden>");
            MultipartRequest multipartRequest = new MultipartRequest(tokenUrl, HttpConnUtil.METHOD.GET);
            multipartRequest.connection.setRequestProperty("Authorization", authorization);
            multipartRequest.execute();
            int responseCode = multipartRequest.responseCode;
            Log.i("CommonUtils", "refreshFirebaseToken Response code:" + responseCode);
            if (responseCode == 200) {
                String responseText = multipartRequest.getResponseText();
                if (!StringUtils.isNullOrEmpty(responseText)) {
                    JSONObject jSONObject = new JSONObject(responseText);
                    if (jSONObject.has("token")) {
                        if (jSONObject.has("token")) {
                            FormEncryption.encryptDefault(jSONObject.getString("token"));
                        }
                        Log.i("CommonUtils", "refreshFirebaseToken Response: token received");
                        CustomLayoutUtils.setFirebaseToken(context, jSONObject.getString("token"));
                        CustomLayoutUtils.setFirebaseTokenExpire(context, jSONObject.getLong("expire"));
                    } else {
                        Log.i("CommonUtils", "refreshFirebaseToken Response: " + responseText.replace("\\/", "/"));
                        try {
                            String setupUrl = getDataCenterUrl(context) + "/clientMobileSetup";
                            String versionName = getVersionName(context);
                            FileDbAdapter db = new FileDbAdapter(context);
                            db.openReadOnly();
                            Cursor cursor = null;
                            String mobileNumber;
                            String mobilePin;
                            String mobileNickname;
                            try {
                                cursor = db.fetchMobiles();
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
                                    db.release();
                                }
                            }
                            MultipartRequest multipartRequest2 = new MultipartRequest(setupUrl, 120000, 120000);
                            JSONStringer jSONStringer = new JSONStringer();
                            JSONStringer value = jSONStringer.object().key("encrypt_mobile").value(true).key("mobileNumber")
                                    .value(FormEncryption.encryptDefault(mobileNumber)).key("mobilePin").value(FormEncryption.encryptDefault(mobilePin))
                                    .key("mobileNickname").value(mobileNickname).key("mobileOs").value(Build.VERSION.RELEASE)
                                    .key("mobileApp").value(versionName).key("mdtaccount");
                            instance.getClass();
                            value.value(getMdtAccount(context)).key("mobileOsType").value("Android").key("deviceModel")
                                    .value(Build.MODEL).key("mobileOsName").value("ANDROID").key("real_timezone")
                                    .value(String.valueOf(Calendar.getInstance().get(15) / 60000)).key("deviceId")
                                    .value(getDeviceID(context)).key("PN_DEVICE_ID").value(GCMUtils.getFirebaseToken());
                            if (context.getPackageName().equals("com.example.branded.android")) {
                                jSONStringer.key("fnId").value("NES");
                            }
                            String encodedCarrierName = getEncodedCarrierName(context);
                            jSONStringer.key("CarrierNetwork").value(encodedCarrierName);
                            jSONStringer.endObject();
                            multipartRequest2.writeRawBody(jSONStringer.toString());
                            multipartRequest2.execute();
                            int setupResponseCode = multipartRequest2.responseCode;
                            Log.i("CommonUtils", "refreshFirebaseToken Setup Response code:" + setupResponseCode);
                            if (setupResponseCode == 200) {
                                String responseText2 = multipartRequest2.getResponseText();
                                jSONObject = new JSONObject(responseText2);
                                if (jSONObject.has("firebaseToken")) {
                                    FormEncryption.encryptDefault(jSONObject.getString("firebaseToken"));
                                }
                                Log.i("CommonUtils", "refreshFirebaseToken Setup Response received");
                                CustomLayoutUtils.setFirebaseToken(context, jSONObject.getString("firebaseToken"));
                                CustomLayoutUtils.setFirebaseTokenExpire(context, jSONObject.getLong("firebaseTokenExpire"));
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

    public static String getCaregiverId(Context context) {
        String string = context.getSharedPreferences("CAREGIVERID", Context.MODE_PRIVATE).getString("CAREGIVERID", "");
        return string;
    }

    /**
     * Walks the whole form from the beginning and returns the display text of the first question
     * named "store_id" (ignoring case) that has an answer. Returns "" when there is none.
     */
    public static String getStoreIdValue(FormEntryController mFormController) {
        String str = "";
        FormEntryModel formEntryModel = mFormController.model;
        FormIndex currentIndex = formEntryModel.currentIndex;
        try {
            // This moves the controller's position. The index saved above is restored after the
            // try block, so callers keep their place even when the scan fails.
            mFormController.jumpToIndex(FormIndex.createBeginningOfFormIndex());
            FormIndex nextIdx = formEntryModel.currentIndex;
            do {
                nextIdx = formEntryModel.formDef.incrementIndex(nextIdx);
                formEntryModel.getElement(nextIdx);
                if (formEntryModel.getElementType(nextIdx) == FormEntryController.EVENT_QUESTION && getTemplateElement(nextIdx, formEntryModel).getName().equalsIgnoreCase("store_id")) {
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

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_BACKGROUND_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                Log.i("CommonUtils", "checkRunTimePermission PERMISSION_GRANTED");
            } else {
                if (canSendSms) {
                    Intent intent = new Intent(context, RequestLocationActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity((intent));
                }
                checkFlag = false;
            }
        } else if (ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
            Log.i("CommonUtils", "checkRunTimePermission 2 PERMISSION_GRANTED");
        } else {
            if (canSendSms) {
                Intent intent = new Intent(context, RequestLocationActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity((intent));
            }
            checkFlag = false;
        }

        Log.i("CommonUtils", "checkRunTimePermission " + context.getClass().getSimpleName() + ", ret:" + checkFlag);
        return checkFlag;
    }

    public static String getCrashedRecordId(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("CRASHED_PREFS_NAME", Context.MODE_PRIVATE);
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
            stringBuilder.append(StringEscapeUtils.ESCAPE_XML10.translate(node.getNodeValue()));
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
                                StringEscapeUtils.ESCAPE_XML10.translate(node.getAttributes().item(i).getNodeValue()));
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
                    stringBuilder.append(StringEscapeUtils.ESCAPE_XML10.translate(node.getNodeValue()));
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
        return context.getSharedPreferences("NeedToTrigger", Context.MODE_PRIVATE).contains(str);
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
            showToastWithView(context, toast, errValue);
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
        ActivityManager.RunningTaskInfo runningTaskInfo = activityManager.getRunningTasks(1).get(0);
        ComponentName cn = runningTaskInfo.topActivity;
        Log.i("CommonUtils", "getCurrentPackageName :" + cn.getPackageName());
        return cn.getPackageName();
    }

    public static boolean isRememberMode(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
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
            e.printStackTrace();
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
        SharedPreferences pref = context.getSharedPreferences("BrandingPref", Context.MODE_PRIVATE);

        String tabletBrandingGraphic = "";
        if (pref.contains("TabletBrandingGraphic")) {
            tabletBrandingGraphic = pref.getString("TabletBrandingGraphic", "");
        }

        return tabletBrandingGraphic;
    }

    public static boolean isRemovePageOptionFromMenu(FormEntryHSActivity activity) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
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
            Object value = jsonObj.get(key);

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
        SharedPreferences pref = context.getSharedPreferences(PreferenceManager.getDefaultSharedPreferencesName(context), Context.MODE_PRIVATE);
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
        SharedPreferences pref = context.getSharedPreferences("RECORD_TIMEZONE", Context.MODE_PRIVATE);
        // Returns "" when no time zone was stored for key.
        String timeZone = pref.getString(key, "");
        return timeZone;
    }

    public static boolean isRemoveSaveAndSendOptionFromMenu(Context context) {
        boolean isRemove = false;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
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
        PackageManager pm = ctx.getPackageManager();
        String[] libs = pm.getSystemSharedLibraryNames();
        String packageInfo = "";
        try {
            PackageInfo info2 = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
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
        data = data + "\nMAC Addr 2:" + getMacAddr("");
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
        logLongString(data);
        Log.i("CommonUtils", "traceAppInfo END");
    }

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
                    AppUtils.instance.getEncodedAccount(AppUtils.instance.getPhoneNumber(context));

            org.raltalor.collect.android.utilities.FileUtils.ensureDirectory(StoragePaths.appPath);

            // Removed first so the file read below holds only this call's response, never a
            // leftover one.
            String path = StoragePaths.appPath + "deletesaved.xml";
            if (new File(path).exists()) {
                new File(path).delete();
            }
            Log.i("CommonUtils", "clearSavedOrSubmisionLog GET flag url:" + flagUrl);
            boolean res = AppUtils.instance.downloadFileToTemp(flagUrl, path, null, 60000);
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
                            AppUtils.instance.getEncodedAccount(AppUtils.instance.getPhoneNumber(context));

                    // Same path as the flag download, so the clear response overwrites the flag
                    // response in place.
                    res = AppUtils.instance.downloadFileToTemp(clearFlagUrl, path, null, 60000);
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
                            FileDbAdapter fda = new FileDbAdapter(context);
                            fda.open();
                            Cursor cursor = fda.querySavedAndSentFiles();
                            try {
                                if (cursor.getCount() > 0) {
                                    Log.i("CommonUtils", "clearSavedOrSubmisionLog count: " + cursor.getCount());
                                    // Reads from the current position with no moveToFirst, so this
                                    // relies on the cursor from p0 already sitting on its first
                                    // row.
                                    while (!cursor.isAfterLast()) {
                                        String instanceID = cursor.getString(cursor.getColumnIndex("_id"));
                                        String instanceUri = cursor.getString(cursor.getColumnIndex("path"));
                                        boolean isExists = fda.deleteFile(Long.valueOf(instanceID));
                                        File file = new File(instanceUri);
                                        boolean resFD = org.raltalor.collect.android.utilities.FileUtils.deleteDirectory(file.getParent());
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
                                // fda.release() called before leaving.
                                if (cursor != null && ! cursor.isClosed()) {
                                    cursor.close();
                                }
                                fda.close2();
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
    public static int getVariableCountRepeat(FormIndex formIndex, FormEntryModel formEntryModel) {
        int maxrep = formEntryModel.getVariableCountRepeat(formIndex);
        int varcount = formEntryModel.getMaxRepeat(formIndex);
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
        String dataCenter = AppUtils.instance.getDataCenterName(context, dataCenterUrl);
        Log.i("CommonUtils", "saveDateCenter: dataCenter: " + dataCenter);

        SharedPreferences.Editor editor = context.getSharedPreferences(
                PreferenceManager.getDefaultSharedPreferencesName(context), Context.MODE_PRIVATE).edit();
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
            if (StringUtils.isNullOrEmpty(deviceID)) {
                deviceID = AppUtils.instance.getSecureAndroidId(context);
            }
        } catch (SecurityException e) {
            Log.e("CommonUtils", "getDeviceID SecurityException");
            deviceID = AppUtils.instance.getSecureAndroidId(context);
        }

        if (deviceID == null || deviceID.equals("")) {
            // Detect connection type and fetch MAC address
            WifiManager wm = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);
            deviceID = wm.getConnectionInfo().getMacAddress();
            // Android reports this fixed MAC to apps instead of the real one, so a second lookup
            // is tried.
            if ("02:00:00:00:00:00".equals(deviceID)) {
                deviceID = AppUtils.instance.getMacAddr(deviceID);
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
            if (StringUtils.isNullOrEmpty(deviceID)) {
                deviceID = AppUtils.instance.getSecureAndroidId(context);
            }
        } catch (SecurityException e) {
            e.printStackTrace();
            deviceID = AppUtils.instance.getSecureAndroidId(context);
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
        collectMatchingFiles(new File(StoragePaths.logcatDir),
                context.getString(R.string.app_name),
                minSize, start, end, retLogs, ".log", ".bak");
        collectMatchingFiles(new File(StoragePaths.startLogPath).getParentFile(),
                "start",
                minSize, start, end, retLogs, ".txt", ".bak");
        if (! StringUtils.isNullOrEmpty(spcifiedPaths)) {
            String[] directories = spcifiedPaths.split("\\|");
            for (String directory : directories) {
                directory = directory.trim();
                if (!directory.equals("")) {
                    File file = new File(directory);
                    if (file.isDirectory()) {
                        // Only non-directory entries returned by a.t are kept.
                        for (String path : org.raltalor.collect.android.utilities.FileUtils.listAllFilePaths(file.getPath())) {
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
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            androidx.core.view.WindowInsetsControllerCompat insetsController = new androidx.core.view.WindowInsetsControllerCompat(activity.getWindow(),
                    activity.getWindow().getDecorView());

            // hide the status bar and navigation bar
            insetsController.hide(WindowInsetsCompat.Type.statusBars());
            insetsController.hide(WindowInsetsCompat.Type.navigationBars());

            insetsController.setSystemBarsBehavior(androidx.core.view.WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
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
                    AppUtils.instance.getEncodedAccount(AppUtils.instance.getPhoneNumber(context)) +
                    "/" + Base64.encodeToString(currentVesion.getBytes(), android.util.Base64.DEFAULT).replace("\n", "");

            Log.d("CommonUtils", "updateApkVersion : url:" + url);
            res = AppUtils.instance.downloadFileToTemp(url, StoragePaths.appPath + "updateapkver.txt",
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
        boolean ret = AppUtils.instance.getConnectionMode(context).equals(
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
                "AccountFlavorPref", Context.MODE_PRIVATE).edit();
        editor.putString("accountFlavors", accountFlavors);
        editor.commit();

        // Apply to current session immediately
        if (!accountFlavors.equals("dispatch")) {
            if (!getDemoPaidStatus(context).equals("2") && !is30DaysAccount(context)) {
                if (accountFlavors.equals("professional")) {
                    DataCenterConfig.activeFlags = DataCenterConfig.FLAGS_ONE;
                } else {
                    DataCenterConfig.activeFlags = DataCenterConfig.FLAGS_TWO;
                }
            } else {
                DataCenterConfig.activeFlags = DataCenterConfig.FLAGS_THREE;
            }
        } else {
            DataCenterConfig.activeFlags = DataCenterConfig.FLAGS_THREE;
        }

        if (!accountFlavors.equals("dispatch")) {
            // Same condition as the flag choice above; dispatch settings are forced off only on
            // the standard or professional path, so keep the two tests in step.
            if (!getDemoPaidStatus(context).equals("2") && !is30DaysAccount(context)) {
                setShowDispatchButton(context, "false");
                saveDispatchSyncEnabled(context, "false");
            }
        }

        // Start or stop sync services
        if (DataCenterConfig.isGcmAllowed(context)) {
            // Restart the sync services
            Intent intentDispatch = new Intent(context, DispatchDataService.class);
            // Stopped before being started so an already running service is really restarted
            // instead of only receiving another start command.
            context.stopService(intentDispatch);
            context.startService(intentDispatch);
            Intent intentSend = new Intent(context, SendPendingDataService.class);
            context.stopService(intentSend);
            context.startService(intentSend);
        } else {
            // Stop the sync services
            context.stopService(new Intent(context, DispatchDataService.class));
            context.stopService(new Intent(context, SendPendingDataService.class));
        }

        boolean flagValue = DataCenterConfig.activeFlags[3];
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
                    Context.MODE_PRIVATE).edit();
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

        res = AppUtils.instance.getDemoPaidStatus(context).equals("1");
        Log.i("CommonUtils", "is30DaysAccount: " + res);
        return res;
    }

    public static boolean isServiceRunning(Context context, String clsName) {
        boolean isRunning = false;

        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Every service is scanned and logged; the loop does not stop at the first match. On
        // recent Android versions this list holds only the calling app's own services.
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo service : services) {
            Log.i("CommonUtils", "isServiceRunning service: " + service.service.getClassName());
            if (clsName.equals(service.service.getClassName()))
                isRunning = true;
        }
        Log.i("CommonUtils", "isServiceRunning clsName:" + clsName + ", ret:" + isRunning);
        return isRunning;
    }
    static public void setAccountViolator(Context context, String val) {
        Log.i("CommonUtils", "setAccountViolator value:" + val);
        // commit writes synchronously, so the value is on disk before this method returns.
        SharedPreferences.Editor ed = context.getSharedPreferences("ACCOUNT_VIOLATOR", Context.MODE_PRIVATE).edit();
        ed.putString("ACCOUNT_VIOLATOR", val);
        ed.commit();
    }

    /**
     * Downloads the device settings and stores the auto-logout flag from them. All failures are
     * caught and only logged.
     */
    public static void updateClientAutoLogout(Context context){
        try {
            FileUtils.ensureDirectory(StoragePaths.appPath);
            String filepath = StoragePaths.appPath + "autologout.xml";
            File f = new File(filepath);
            // Any earlier download is removed first, so a failed download never leaves an old file
            // behind under this name.
            if (f.exists()) {
                f.delete();
            }
            String url = "https://devicesettings.example/api/DeviceSettingApi";
            boolean isDownloadSuccessful  = AppUtils.instance.downloadFileToTemp(url, filepath, null, 60000);
            if (isDownloadSuccessful) {
                try {
                    File file = new File(filepath);
                    FileInputStream fis = null;
                    fis = new FileInputStream(file);
                    StringBuffer fileContent = new StringBuffer("");
                    byte[] buffer = new byte[1024];
                    int n = 0;
                    while ((n = fis.read(buffer)) != -1) {
                        fileContent.append(new String(buffer, 0, n));
                    }
                    String str = fileContent.toString();
                    Log.i("CommonUtils", "updateClientAutoLogout textJson:" +str);
                    // The response body is expected to be a bare JSON array. Wrapping it as the
                    // value of key "aaa" lets JSONObject parse it and hand it back with
                    // getJSONArray. A body that is not an array throws, is caught below, and
                    // leaves the stored preference unchanged.
                    str = "{ \"aaa\" :" +str+ "}";
                    JSONObject jsonobject = new JSONObject(str);
                    JSONArray jsonarray = jsonobject.getJSONArray("aaa");
                    Boolean b = null;
                    for (int i = 0; i < jsonarray.length(); i++) {
                        JSONObject item =  jsonarray.getJSONObject(i);
                        if(! item.isNull("autoLogoutClientTerminal")) {
                            String yesNo =  item.getString("autoLogoutClientTerminal");
                            yesNo = yesNo.trim();
                            Log.d("CommonUtils","updateClientAutoLogout str:" +yesNo);
                            // The first item that has a non-null autoLogoutClientTerminal decides
                            // the value. Only the exact trimmed text "true" enables auto logout,
                            // so "True" or "1" store false.
                            b = "true".equals(yesNo);
                            break;
                        }
                    }
                    // without the setting in the response the stored value is left unchanged
                    if (b == null) {
                        return;
                    }
                    if (b) {
                        SharedPreferences prefs = context.getSharedPreferences("BAYADA_AUTO_LOGOUT", Context.MODE_PRIVATE);
                        SharedPreferences.Editor ed = prefs.edit();
                        ed.putBoolean("BAYADA_AUTO_LOGOUT",  true);
                        ed.commit();
                    }
                    else {
                        SharedPreferences prefs = context.getSharedPreferences("BAYADA_AUTO_LOGOUT", Context.MODE_PRIVATE);
                        SharedPreferences.Editor ed = prefs.edit();
                        ed.putBoolean("BAYADA_AUTO_LOGOUT",  false);
                        ed.commit();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        catch(Exception e){
            Log.e("CommonUtils", "updateClientAutoLogout client error :");
            e.printStackTrace();
        }
    }


    static public String createNewInstanceFolder(String path, String instancesPath) {
        String newIntancesPath = null;
        try {
            if (path == null || path.trim().equals("")) {
                Log.e("CommonUtils", "createNewInstanceFolder instancePath empty !");
            } else {
                // A fresh formatter per call for the same thread-safety reason. The timestamp uses
                // the device's default time zone.
                SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
                Date date = Calendar.getInstance().getTime();
                String timestamp = simpleDateFormat1.format(date);
                // new folder: file name without extension + timestamp
                newIntancesPath = instancesPath + path.substring(path.lastIndexOf('/') + 1, path.lastIndexOf('.')) + "_"+ timestamp;
                boolean createFolder = FileUtils.ensureDirectory(newIntancesPath);
                if (createFolder) {
                    File src = new File(path);
                    // Copies every file in the source file's directory, not only the file at path,
                    // so attachments next to the instance move with it.
                    File[] files = src.getParentFile().listFiles();
                    if (files == null) {
                        Log.e("CommonUtils", "createNewInstanceFolder no file exists: " + src.getParentFile().getName());
                    } else {
                        for (int i = 0; i < files.length; i++) {
                            File f1 = files[i];
                            File f2 = new File(newIntancesPath + "/" + f1.getName());
                            if (!FileUtils.copyFile(f1, f2)) {
                                Log.e("CommonUtils",
                                        "createNewInstanceFolder copy file error: " + f1.getAbsolutePath() + " to file: " + f2.getAbsolutePath());
                            } else {
                                Log.i("CommonUtils",
                                        "createNewInstanceFolder copy file successfully: " + f1.getAbsolutePath() + " to file: " + f2.getAbsolutePath());
                            }
                        }
                    }
                } else {
                    Log.e("CommonUtils", "createNewInstanceFolder createFolder error: " + newIntancesPath);
                }

                // The same copy is repeated under the internal root by swapping EXTERNAL_ROOT for
                // INTERNAL_ROOT in both paths. This runs whether or not the external copy
                // succeeded.
                String newIntancesPathInternalCopy = newIntancesPath.replace(StoragePaths.externalRoot, StoragePaths.internalRoot);
                String intancesPathInternalCopy = path.replace(StoragePaths.externalRoot, StoragePaths.internalRoot);
                boolean createFolderInternal =FileUtils.ensureDirectory(newIntancesPathInternalCopy);
                if (createFolderInternal) {
                    File srcInternalCopy = new File(intancesPathInternalCopy);
                    File[] files = srcInternalCopy.getParentFile().listFiles();

                    if (files == null) {
                        Log.e("CommonUtils", "createNewInstanceFolder INTERNAL no file exists: " + srcInternalCopy.getParentFile().getName());
                    } else {
                        for (int i = 0; i < files.length; i++) {
                            File f1 = files[i];
                            File f2 = new File(newIntancesPathInternalCopy + "/" + f1.getName());
                            if (!FileUtils.copyFile(f1, f2)) {
                                Log.e("CommonUtils", "createNewInstanceFolder INTERNAL copy file error: " + f1.getAbsolutePath() + " to file: "
                                        + f2.getAbsolutePath());
                            } else {
                                Log.i("CommonUtils", "createNewInstanceFolder INTERNAL copy file successfully: "
                                        + f1.getAbsolutePath() + " to file: " + f2.getAbsolutePath());
                            }
                        }
                    }
                } else {
                    Log.e("CommonUtils", "createNewInstanceFolder INTERNAL createFolder error: " + newIntancesPath);
                }
            }
        } catch (Exception e) {
            Log.e("CommonUtils", "createNewInstanceFolder error: ");
            e.printStackTrace();
        }

        // Returns the new folder plus the original file name, e.g.
        // ".../instances/form_1_<timestamp>/form_1.xml". This line runs after the try block, so it
        // is reached even when folder creation or copying failed.
        String ret = newIntancesPath + "/" + path.substring(path.lastIndexOf('/') + 1);

        Log.i("CommonUtils", "createNewInstanceFolder ret: " + ret);
        return ret;
    }

    /**
     * The three branches format numbers differently. A literal gives plain text ("1E+3" becomes
     * "1000"), a negation gives String.valueOf of its result (e.g. "-5.0"), and a path gives a
     * truncated integer. Any other expression type gives "".
     */
    public static String getComparisonValue(XPathEqExpr arg, FormEntryModel mFormEntryModel) {
        XPathExpression compareTo = null;
        Object value;

        compareTo = arg.b;
        String compareValue = "";
        if (compareTo instanceof XPathNumericLiteral2) {
            compareValue = ((XPathNumericLiteral2) compareTo).d.toPlainString();
        } else if (compareTo instanceof XPathNumNegExpr) {
            // The negation is evaluated with an empty EvaluationContext, so it has no current node
            // to resolve relative paths against.
            value = ((XPathNumNegExpr) compareTo).eval(mFormEntryModel.formDef.getInstance(), new EvaluationContext());
            compareValue = String.valueOf(value);
        } else if (compareTo instanceof XPathPathExpr) {
            EvaluationContext ec = new EvaluationContext(mFormEntryModel.formDef.exprEvalContext,
                    mFormEntryModel.currentIndex.getReference());
            value = ((XPathPathExpr) compareTo).eval(mFormEntryModel.formDef.getInstance(), ec);
            // The path value is converted to a number and truncated toward zero: 3.7 becomes "3".
            // A NaN result becomes "0".
            compareValue = XPathFuncExpr.toNumeric(value).intValue() + "";
        }
        return compareValue;
    }

    public static boolean isDuplicateAllowed(FormEntryModel formEntryController, TreeReference ref) {

        boolean isAllow = false;

        // get Element for instance. resolve instance reference
        TreeElement reElem = formEntryController.formDef.getInstance().resolveReference(ref);
        // Duplicates are allowed only when the parent has dataType 18, lists the generic form of
        // ref, and also permits duplicates. The generic form makes every repeat instance of the
        // same node match.
        if (reElem.getParent().dataType == 18) {
            if (reElem.getParent().containsColumnDuplicate(ref.genericize().toString())
                    && reElem.getParent().isAllowDuplicate()) {
                isAllow = true;
            }
        }
        Log.i("CommonUtils", "isAllowDupplicated " + ref + " ret:" + isAllow);
        return isAllow;
    }

    static public boolean getShowNavigationBar(Context context) {

        SharedPreferences mSettings = PreferenceManager.getDefaultSharedPreferences(context);

        // Defaults to false when the preference was never written.
        boolean bool = mSettings.getBoolean("show_navigation_bar", false);

        return bool;
    }

    static public void setAllowRetrieve(Context context, String phrase, String value) {
        SharedPreferences prefs = context.getSharedPreferences("AllowRetrievePref", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        // Only the exact string "true" stores true; any other text stores false. value must not be
        // null.
        if (value.equals("true")) {
            ed.putBoolean(phrase, true);
        } else {
            ed.putBoolean(phrase, false);

        }
        ed.commit();
        Log.i("CommonUtils", "setAllowRetrieve: key:" + phrase + ":" + value);
    }

    public static String getSubmitAsNewName() {

        // A new formatter is made on each call because SimpleDateFormat is not thread-safe. The
        // result looks like "_SUBMIT_AS_NEW_<yyyy-MM-dd_HH-mm-ss>", so calls within one second
        // return the same name.
        SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        Date date = Calendar.getInstance().getTime();
        String timestamp = simpleDateFormat1.format(date);

        StringBuilder builderUrl = new StringBuilder();
        builderUrl.append("_SUBMIT_AS_NEW_").append(timestamp);
        return builderUrl.toString();
    }

    /**
     * Opens a connection to the URL and derives a file extension, dot included, from the response
     * headers. Returns "" for unknown types, network errors or a missing Content-Type. The
     * connection is always disconnected in finally.
     */
    static public String getFileExtensionFromUrl(String strURL) {
        final int TYPE_CONTENT_HEADER_AAC = 0;
        final int TYPE_CONTENT_HEADER_BMP = 1;
        final int TYPE_CONTENT_HEADER_CSV = 2;
        final int TYPE_CONTENT_HEADER_DOC = 3;
        final int TYPE_CONTENT_HEADER_DOCX = 4;
        final int TYPE_CONTENT_HEADER_GIF = 5;
        final int TYPE_CONTENT_HEADER_JPG = 6;
        final int TYPE_CONTENT_HEADER_MP3 = 7;
        final int TYPE_CONTENT_HEADER_MPEG = 8;
        final int TYPE_CONTENT_HEADER_PNG = 9;
        final int TYPE_CONTENT_HEADER_PDF = 10;
        final int TYPE_CONTENT_HEADER_PPT = 11;
        final int TYPE_CONTENT_HEADER_PPTX = 12;
        final int TYPE_CONTENT_HEADER_RTF = 13;
        final int TYPE_CONTENT_HEADER_TIFF = 14;
        final int TYPE_CONTENT_HEADER_TXT = 15;
        final int TYPE_CONTENT_HEADER_VSD = 16;
        final int TYPE_CONTENT_HEADER_XLS = 17;
        final int TYPE_CONTENT_HEADER_XML = 18;
        final int TYPE_CONTENT_HEADER_HTML = 19;
        final int TYPE_CONTENT_HEADER_JAR = 20;
        final int TYPE_CONTENT_HEADER_JSON = 21;
        final int TYPE_CONTENT_HEADER_ZIP = 22;
        final int TYPE_CONTENT_HEADER_XHTML = 23;
        final int TYPE_CONTENT_HEADER_swf = 24;
        final int TYPE_CONTENT_HEADER_WMA = 25;
        final int TYPE_CONTENT_HEADER_WAX = 26;
        final int TYPE_CONTENT_HEADER_WMX = 27;
        final int TYPE_CONTENT_HEADER_WAV = 28;
        final int TYPE_CONTENT_HEADER_SVG = 29;
        final int TYPE_CONTENT_HEADER_CSS = 30;
        final int TYPE_CONTENT_HEADER_QT = 31;
        final int TYPE_CONTENT_HEADER_MP4 = 32;
        final int TYPE_CONTENT_HEADER_M4A = 33;
        final int TYPE_CONTENT_HEADER_AVI = 34;
        final int TYPE_CONTENT_HEADER_FLV = 35;
        final int TYPE_CONTENT_HEADER_WEBM = 36;
        final int TYPE_CONTENT_HEADER_OTH = 37;
        final int TYPE_CONTENT_HEADER_ODS = 38;
        final int TYPE_CONTENT_HEADER_ODP = 39;
        final int TYPE_CONTENT_HEADER_XUL = 40;
        final int TYPE_CONTENT_HEADER_BINARY = 41;
        final int TYPE_CONTENT_HEADER_OCTETSTREAM = 42;
        final int TYPE_CONTENT_HEADER_XLSX = 43;
        final int TYPE_CONTENT_HEADER_NO_FILE_TYPE = -1;


        HttpURLConnection conn = null;
        String ext = "";
        Log.i("CommonUtils", "getFileExtensionFromUrl: " +strURL);
        try {
            URL url = new URL(strURL);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(60000);
            conn.setReadTimeout(60000);
            // Reading the header fields is what sends the request; the timeouts above must be set
            // before this call.
            Map<String,List<String>> headers = conn.getHeaderFields();
            if (headers.containsKey("Content-Type")){
                String contentType = conn.getHeaderField("Content-Type");
                Log.i("CommonUtils", "getFileExtensionFromUrl: Content-Type = " +contentType);
                int typeHeader =TYPE_CONTENT_HEADER_NO_FILE_TYPE;
                // Content-Type is matched exactly. A header with parameters such as "text/html;
                // charset=UTF-8" falls to the default branch and gets no extension.
                switch (contentType){
                    case "image/jpeg": typeHeader = TYPE_CONTENT_HEADER_JPG;break;
                    case "video/mpeg": typeHeader = TYPE_CONTENT_HEADER_MPEG; break;
                    case "image/png": typeHeader = TYPE_CONTENT_HEADER_PNG; break;
                    case "audio/mpeg": typeHeader = TYPE_CONTENT_HEADER_MP3; break;
                    case "image/tiff": typeHeader = TYPE_CONTENT_HEADER_TIFF;  break;
                    case "application/msword": typeHeader = TYPE_CONTENT_HEADER_DOC; break;
                    case "application/rtf": typeHeader = TYPE_CONTENT_HEADER_RTF; break;
                    case "application/vnd.ms-excel": typeHeader = TYPE_CONTENT_HEADER_XLS; break;
                    case "application/vnd.ms-powerpoint": typeHeader = TYPE_CONTENT_HEADER_PPT; break;
                    case "application/vnd.visio": typeHeader = TYPE_CONTENT_HEADER_VSD; break;
                    case "application/xml": typeHeader = TYPE_CONTENT_HEADER_XML; break;
                    case "video/x-msvideo": typeHeader = TYPE_CONTENT_HEADER_AVI; break;
                    case "text/html": typeHeader = TYPE_CONTENT_HEADER_HTML; break;
                    case "application/java-archive": typeHeader = TYPE_CONTENT_HEADER_JAR; break;
                    case "application/json": typeHeader = TYPE_CONTENT_HEADER_JSON; break;
                    case "application/zip": typeHeader = TYPE_CONTENT_HEADER_ZIP; break;
                    case "application/xhtml+xml": typeHeader = TYPE_CONTENT_HEADER_XHTML; break;
                    case "application/x-shockwave-flash": typeHeader = TYPE_CONTENT_HEADER_swf; break;
                    case "audio/x-ms-wma": typeHeader = TYPE_CONTENT_HEADER_WMA; break;
                    case "audio/x-ms-wax": typeHeader = TYPE_CONTENT_HEADER_WAX; break;
                    case "video/x-ms-wmx": typeHeader = TYPE_CONTENT_HEADER_WMX; break;
                    case "audio/x-wav": typeHeader = TYPE_CONTENT_HEADER_WAV; break;
                    case "image/svg+xml": typeHeader = TYPE_CONTENT_HEADER_SVG; break;
                    case "text/css": typeHeader = TYPE_CONTENT_HEADER_CSS; break;
                    case "video/quicktime": typeHeader = TYPE_CONTENT_HEADER_QT; break;
                    case "video/mp4": typeHeader = TYPE_CONTENT_HEADER_MP4; break;
                    case "application/mp4": typeHeader = TYPE_CONTENT_HEADER_M4A; break;
                    case "audio/aac": typeHeader = TYPE_CONTENT_HEADER_AAC; break;
                    case "video/x-flv": typeHeader = TYPE_CONTENT_HEADER_FLV; break;
                    case "video/webm": typeHeader = TYPE_CONTENT_HEADER_WEBM; break;
                    case "application/vnd.oasis.opendocument.text": typeHeader = TYPE_CONTENT_HEADER_OTH; break;
                    case "application/vnd.oasis.opendocument.spreadsheet": typeHeader = TYPE_CONTENT_HEADER_ODS; break;
                    case "application/vnd.oasis.opendocument.presentation": typeHeader = TYPE_CONTENT_HEADER_ODP; break;
                    case "application/vnd.mozilla.xul+xml": typeHeader = TYPE_CONTENT_HEADER_XUL; break;
                    case "application/binary": typeHeader = TYPE_CONTENT_HEADER_BINARY; break;
                    case "application/octet-stream": typeHeader = TYPE_CONTENT_HEADER_OCTETSTREAM; break;
                    case "text/plain": typeHeader = TYPE_CONTENT_HEADER_TXT; break;
                    case "text/csv": typeHeader = TYPE_CONTENT_HEADER_CSV; break;
                    case "application/pdf": typeHeader = TYPE_CONTENT_HEADER_PDF; break;
                    case "image/gif": typeHeader = TYPE_CONTENT_HEADER_GIF; break;
                    case "application/vnd.openxmlformats-officedocument.wordprocessingml.document": typeHeader = TYPE_CONTENT_HEADER_DOCX; break;
                    case "application/vnd.openxmlformats-officedocument.presentationml.presentation": typeHeader = TYPE_CONTENT_HEADER_PPTX; break;
                    case "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet": typeHeader = TYPE_CONTENT_HEADER_XLSX; break;
                    case "image/bmp": typeHeader = TYPE_CONTENT_HEADER_BMP; break;

                    default: Log.i("CommonUtils", "getFileExtensionFromUrl: Enter  [default] case. Content-Type = "+contentType);
                        // kml and kmz set ext directly. typeHeader stays NO_FILE_TYPE, so the
                        // mapping switch below leaves ext untouched.
                        if (contentType.contains(".kml")) {
                        ext = ".kml";
                    }  else if (contentType.contains(".kmz")){
                        ext = ".kmz";
                    }
                    else {
                        typeHeader = TYPE_CONTENT_HEADER_NO_FILE_TYPE;
                        Log.i("CommonUtils", "getFileExtensionFromUrl: Could not detect file extension.");
                    }
                }

              // For application/binary the extension comes from the file name in
              // content-disposition. For example, `attachment; filename="report.pdf"` loses
              // "attachment;" and its quotes, leaving " filename=report.pdf", which yields ".pdf".
              // A name without a dot leaves ext empty.
              if(headers.containsKey("content-disposition")&& typeHeader == TYPE_CONTENT_HEADER_BINARY){
                   String contentDisposition = conn.getHeaderField("content-disposition");
                  Log.i("CommonUtils", "Content-disposition: " +contentDisposition);
                  if(null != contentDisposition && !contentDisposition.equals("")){
                      contentDisposition = contentDisposition.replace("attachment;", "");
                      String arr[] = contentDisposition.split(";");
                      if (null != arr && arr.length>0){
                          String fileName = arr[0].replace("\"", "");
                          if (null != fileName && fileName.indexOf(".")!=-1){ext = fileName.substring(fileName.lastIndexOf("."));}
                      }
                  }
              }
                else if (typeHeader == TYPE_CONTENT_HEADER_OCTETSTREAM){
                  // For octet-stream the extension is whatever follows the last dot in the
                  // connection URL's path, e.g. "/files/data.csv" gives ".csv".
                  String filePath  = conn.getURL().getPath();
                  if (null != filePath && filePath.indexOf(".")!=-1){
                      ext =  filePath.substring(filePath.lastIndexOf("."));
                  }
              }
                else
                {
                    // Types without a case here, including application/binary when
                    // content-disposition is absent, keep ext empty.
                    switch (typeHeader) {
                        case TYPE_CONTENT_HEADER_JPG: ext = ".jpg"; break;
                        case TYPE_CONTENT_HEADER_MPEG: ext = ".mpeg"; break;
                        case TYPE_CONTENT_HEADER_PNG: ext = ".png"; break;
                        case TYPE_CONTENT_HEADER_MP3: ext = ".mp3"; break;
                        case TYPE_CONTENT_HEADER_TIFF: ext = ".tiff"; break;
                        case TYPE_CONTENT_HEADER_DOC: ext = ".doc"; break;
                        case TYPE_CONTENT_HEADER_RTF: ext = ".rtf"; break;
                        case TYPE_CONTENT_HEADER_XLS: ext = ".xls"; break;
                        case TYPE_CONTENT_HEADER_PPT: ext = ".ppt"; break;
                        case TYPE_CONTENT_HEADER_VSD: ext = ".vsd"; break;
                        case TYPE_CONTENT_HEADER_XML: ext = ".xml"; break;
                        case TYPE_CONTENT_HEADER_AVI: ext = ".avi"; break;
                        case TYPE_CONTENT_HEADER_HTML: ext = ".html"; break;
                        case TYPE_CONTENT_HEADER_JAR: ext = ".jar"; break;
                        case TYPE_CONTENT_HEADER_JSON: ext = ".json"; break;
                        case TYPE_CONTENT_HEADER_ZIP: ext = ".zip"; break;
                        case TYPE_CONTENT_HEADER_XHTML: ext = ".xhtml"; break;
                        case TYPE_CONTENT_HEADER_swf: ext = ".swf"; break;
                        case TYPE_CONTENT_HEADER_WMA: ext = ".wma"; break;
                        case TYPE_CONTENT_HEADER_WAX: ext = ".wax"; break;
                        case TYPE_CONTENT_HEADER_WMX: ext = ".wmx"; break;
                        case TYPE_CONTENT_HEADER_WAV: ext = ".wav"; break;
                        case TYPE_CONTENT_HEADER_SVG: ext = ".svg"; break;
                        case TYPE_CONTENT_HEADER_CSS: ext = ".css"; break;
                        case TYPE_CONTENT_HEADER_QT: ext = ".qt"; break;
                        case TYPE_CONTENT_HEADER_MP4: ext = ".mp4"; break;
                        // application/mp4 is saved with ".mp4", the same as video/mp4.
                        case TYPE_CONTENT_HEADER_M4A: ext = ".mp4"; break;
                        case TYPE_CONTENT_HEADER_FLV: ext = ".flv"; break;
                        case TYPE_CONTENT_HEADER_WEBM: ext = ".webm"; break;
                        case TYPE_CONTENT_HEADER_GIF: ext = ".gif"; break;
                        case TYPE_CONTENT_HEADER_DOCX: ext = ".docx"; break;
                        case TYPE_CONTENT_HEADER_PPTX: ext = ".pptx"; break;
                        case TYPE_CONTENT_HEADER_TXT: ext = ".txt"; break;
                        case TYPE_CONTENT_HEADER_CSV: ext = ".csv"; break;
                        case TYPE_CONTENT_HEADER_XLSX: ext = ".xlsx"; break;
                        case TYPE_CONTENT_HEADER_PDF: ext = ".pdf"; break;
                        case TYPE_CONTENT_HEADER_BMP: ext = ".bmp"; break;
                        case TYPE_CONTENT_HEADER_ODS: ext = ".ods"; break;
                        case TYPE_CONTENT_HEADER_ODP: ext = ".odp"; break;
                        case TYPE_CONTENT_HEADER_OTH: ext = ".oth"; break;
                        case TYPE_CONTENT_HEADER_XUL: ext = ".xul"; break;
                        case TYPE_CONTENT_HEADER_AAC: ext = ".aac"; break;
                    }
                }
            }
        }
        catch (Exception e) {
            Log.e("CommonUtils", "getFileExtensionFromUrl error :");
            e.printStackTrace();
        }
        finally {
            if(conn!=null) {
                conn.disconnect();
            }
        }

        Log.i("CommonUtils", "getFileExtensionFromUrl  Extension: " +ext);
        return ext;
    }

    /**
     * Nothing is returned; the result is only logged. It is true unless a process named after this
     * package is at foreground importance, and stays true when the process list is null.
     */
    static public void isAppBroughtToBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
        boolean ret =true;
        if (runningProcesses != null) {
            for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
                if (processInfo.processName.equals(context.getPackageName())) {
                    if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        ret = false;
                        break;
                    }
                }
            }
        }

        Log.i("CommonUtils", "isApplicationBroughtToBackground ret: " + ret + ", ctx: "+ context.getClass().getSimpleName());
    }

    static public boolean getShowPageView(Context context) {

        SharedPreferences mSettings = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to false when the preference was never written.
        boolean bool = mSettings.getBoolean("show_page_view", false);

        return bool;
    }
    static public void setBrandingBannerColor(Context context, String val) {

        boolean isValid=false;
        try {
            // parseColor throws for null or unparseable text. Only then is THEME_COLOR_HEX stored
            // instead, without being checked itself.
            Color.parseColor(val);
            isValid = true;
        }
        catch(Exception e){
            isValid=false;
        }
        if (!isValid) {
            Log.e("CommonUtils", "setBrandingBannerColor: invalid color ! " + val + " --> use default color");
            val = THEME_COLOR_HEX;
        }
        SharedPreferences prefs = context.getSharedPreferences("BrandingPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();

        ed.putString("BrandingBannerColor", val);
        ed.commit();
        Log.i("CommonUtils", "setBrandingBannerColor: " + val);
    }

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

        if (StringUtils.isNullOrEmpty(host)) {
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

        String authToken = android.device.StringHelpers.concat("Token ", CustomLayoutUtils.getFirebaseToken(context));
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
        android.device.StringHelpers.logInfoValueLast("isAutoSendPendingData ret: ", "CommonUtils", isAutoSendPendingData);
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
        android.device.StringHelpers.logDebug("setBrandingTextColor: ", color, "CommonUtils");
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
        StringBuilder builder = android.device.StringHelpers.newBuilderAround(deviceDefaultValue, "isSystemAutoLockScreen Device Settings:", ", Build.MODEL:");
        Log.d("CommonUtils", builder.append(Build.MODEL).toString());

        // Models on which the screen is never treated as auto-locked
        Vector deviceNames = new Vector();
        deviceNames.add("VM1A");
        deviceNames.add("FZ-A3");
        deviceNames.add("CC610");
        deviceNames.add(("sdk_gphone64_x86_64"));

        if (deviceNames.contains(Build.MODEL)) {
            android.device.StringHelpers.logInfo("isSystemAutoLockScreen return false due to:", Build.MODEL, "CommonUtils");
            return false;
        }
        return (deviceDefaultValue == 0) ? true : false;
    }

    public static void saveDispatchRecallRecord(Context context, DispatchRecallRecord dispatchRecallRecord) {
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
        android.device.StringHelpers.logInfo("isBrotherRJ_TDModel: ", brand, ", model:", model, "CommonUtils");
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
                    fda.deleteFile(Long.valueOf(idFile));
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
        if (AppConstants.isOffline)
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
                    if (AppConstants.isOffline)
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
        if (AppConstants.isOffline)
            TextUtils2.printlnConcat("XPathFuncExpr:getFormatCalculateText: return = ", showValue, System.out);
        return showValue;
    }

    /**
     * Same rules as getFormatCalculateText, but the value comes from the prompt. The result also
     * goes through percent handling and AM/PM conversion.
     */
    public final String getFormattedCalculateValue(FormEntryPrompt styledFormEntryPrompt) {

        String calculatePath = styledFormEntryPrompt.mTreeElement.getCalculatePath();
        TreeElement element = styledFormEntryPrompt.mTreeElement;
        String showValue = "";
        if (calculatePath != null
                && ((XPathFuncExpr.isYearNumberAsTextFunction(element.getCalculatePath())  //formula
                && !element.bUseCurrentcySymbol     //not show currency
                && !element.isPercent()) // not percentage
                || XPathFuncExpr.isYearNameFunction(element.getCalculatePath()))) {
            try {
                if (styledFormEntryPrompt.getAnswerText() != null) {
                    String text = styledFormEntryPrompt.getAnswerText();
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
            if (styledFormEntryPrompt.getAnswerValue() instanceof DateData || styledFormEntryPrompt.getAnswerValue() instanceof DateTimeData) {

                showValue = DateUtils.formatDateTime(appContext, styledFormEntryPrompt);
            } else if (styledFormEntryPrompt.getAnswerValue() instanceof TimeData) {
                showValue = DateUtils.formatDateTime(appContext, styledFormEntryPrompt);
            } else {
                if (styledFormEntryPrompt.getAnswerValue() instanceof BigDecimalData) {
                    decimal = (BigDecimal) ((BigDecimalData) styledFormEntryPrompt.getAnswerValue()).getValue();
                } else if (styledFormEntryPrompt.getAnswerValue() instanceof LongData) {
                    LongData longData = (LongData) styledFormEntryPrompt.getAnswerValue();
                    decimal = new BigDecimal((Long) longData.getValue());
                } else if (styledFormEntryPrompt.getAnswerValue() instanceof StringData) {
                    try {
                        showValue = styledFormEntryPrompt.getAnswerText();
                        MathContext mc = new MathContext(100, RoundingMode.HALF_EVEN);
                        decimal = new BigDecimal(showValue, mc);
                    } catch (Exception e) {
                        decimal = null;
                        // Check if it is an time
                        String s = styledFormEntryPrompt.getAnswerText();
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
        boolean[] enabledFeatures = DataCenterConfig.activeFlags;
        int totalDownload = 0;
        if (!enabledFeatures[0])
            return 0;
        Context context = this.appContext;
        AppUtils.instance.traceInfoInAction(context, "Download Dispatch");

        ArrayList statusReturnList = new ArrayList();
        String url = getDataCenterUrl(appContext) + "/recordList2";
        android.device.StringHelpers.logDebug("downloadDispatchData - ", url, "CommonUtils");
        if (url != null) {
            try {
                AppUtils appUtils = instance;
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
                            if (GCMUtils.getDownloadTimes() > 0) {
                                GCMUtils.addDownloadedTotal(recordCount);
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
        android.device.StringHelpers.logDebug("setDemoPaidStatus: ", status, "CommonUtils");
    }

    public static boolean isCustomerBrandedApp(Context context) {
        return context.getPackageName().equals("com.renvorio.bayada.android");
    }


    public static String getFormEntryAction(Context activity) {
        // Large screens get the tablet form-entry action.
        if (isLargeScreen(activity)) {
            return "com.renvorio.doforms.android.tablet.action.FormEntry";
        } else {
            return "com.renvorio.doforms.android.action.FormEntry";
        }
    }

    /**
     * Downloads the dispatch record list from the data center page by page and creates the
     * new dispatch entries. Status codes are appended to {@code result}.
     * Returns the number of dispatch entries created.
     */
    public final synchronized int downloadDispatchEntries(String source, ArrayList result) {
        Log.i("CommonUtils", "downloadDispatchEntries START ".concat(source));

        // With communication off, nothing is added to result and 0 is returned.
        if (!DataCenterConfig.activeFlags[0]) {
            return 0;
        }
        instance.traceInfoInAction(appContext, "Download Dispatch");

        // A null list is replaced with a local one, so status codes still get collected but the
        // caller cannot see them.
        if (result == null) {
            result = new ArrayList();
        }

        final ArrayList dispatchEntries = new ArrayList();
        String url = getDataCenterUrl(appContext) + "/recordList2";
        Log.i("CommonUtils", "downloadDispatchEntries - " + url);

        int newCount = 0;
        int dispatchEntryCount = 0;
        ArrayList newRecords = null;

        try {
            if (url != null && (url.endsWith("recordList") || url.endsWith("/recordList2"))) {
                int accountCheckResult = instance.checkAccountDetailed(null, null, false);

                // Account codes 900 and 3001 only add a status code ("6" or "34"). The download
                // still goes ahead.
                if (accountCheckResult == 900) {
                    result.add("6");
                } else if (accountCheckResult == 3001) {
                    result.add("34");
                }

                // Fetch pages while the server reports more dispatch records
                boolean hasMore;
                // Runs at least once. Each 200 page is processed in full before asking
                // isMoreRecordDispatch. Any other status adds one code and leaves the loop.
                do {
                    int httpStatus = downloadDispatchList(url, null);

                    if (httpStatus == 200) {
                        newRecords = (ArrayList) collectNewDispatchEntries().get(1);

                        if (GCMUtils.getDownloadTimes() > 0) {
                            GCMUtils.addDownloadedTotal(newRecords.size());
                        }

                        String logStr = "";
                        // Kept outside the loop so the exception handlers can broadcast the size
                        // of the last page read.
                        dispatchEntryCount = newRecords != null ? newRecords.size() : 0;

                        Log.i("CommonUtils", "downloadDispatchEntries - newRecords.size():" + newRecords.size());

                        for (String[] fields : (ArrayList<String[]>) newRecords) {
                            // fields[6] = mobilekey of this entry
                            long id = createDispatchEntry(fields);
                            if (id > 0L) {
                                newCount++;
                                // Only entries with a positive row id count toward newCount. Of
                                // those, only ones whose geofence update succeeds are reported to
                                // the server and queued for background download.
                                if (updateDispatchedGeofences(appContext, fields[6])) {
                                    if (!"".equals(logStr)) {
                                        logStr = logStr + ",";
                                    }
                                    logStr = logStr + fields[6];
                                    dispatchEntries.add(String.valueOf(id));
                                }
                            }
                        }

                        // Notify server that we received this batch
                        sendBulkDispatchStatusReceived(logStr, getMobileKey(appContext));

                        // Wait 10 seconds before asking for the next page
                        int sleepCycles = 0;
                        // 10 x 1000 ms gives a 10-second pause between pages. Because the method
                        // is synchronized, downloadFile calls on this instance block for the whole
                        // wait.
                        do {
                            Thread.sleep(1000L);
                            sleepCycles++;
                        } while (sleepCycles < 10);

                        hasMore = isMoreRecordDispatch();
                    } else if (httpStatus == 404) {
                        result.add("2");
                        break;
                    } else {
                        result.add("0");
                        break;
                    }
                } while (hasMore);
            }

            // Also reached after a 404 or other status breaks the loop. The third entry is the
            // size of the last page only. Example: pages of 5 and 3 records, all created, add "1",
            // "8", "3".
            result.add("1");
            result.add(String.valueOf(newCount));
            if (newRecords != null) {
                result.add(String.valueOf(newRecords.size()));
            } else {
                result.add("0");
            }
        } catch (OutOfMemoryError outOfMemoryError) {
            outOfMemoryError.printStackTrace();
            result.add("4");
        } catch (Exception ex) {
            // Timeout gives "2". A missing file counts as "no records" ("1", "0") with no
            // broadcast. A parse error or any other exception gives "0" and broadcasts -1.
            if (ex instanceof SocketTimeoutException) {
                result.add("2");
                Log.e("CommonUtils", "downloadDispatchEntries SocketTimeoutException");
                broadcastDownloadEvent(dispatchEntryCount, "-1");
            } else if (ex instanceof FileNotFoundException) {
                Log.e("CommonUtils", "downloadDispatchEntries there is no dispatch record!");
                result.add("1");
                result.add("0");
            } else if (ex instanceof SAXParseException) {
                Log.e("CommonUtils", "downloadDispatchEntries there is no dispatch record (SAXParseException)");
                result.add("0");
                broadcastDownloadEvent(dispatchEntryCount, "-1");
            } else {
                ex.printStackTrace();
                result.add("0");
                broadcastDownloadEvent(dispatchEntryCount, "-1");
            }
        }

        // Background download if setting enabled
        if (isImmediatelyDownloadDispatch(appContext)) {
            // An AsyncTask can run only once. A FINISHED task is replaced and started, a PENDING
            // one is started, and a RUNNING one is left alone.
            if (downloadTask == null) {
                downloadTask = new DownloadDispatchEntriesTask(this, dispatchEntries);
            }
            Log.i("CommonUtils", "downloadDispatchEntries status: " + downloadTask.getStatus());

            if (downloadTask.getStatus() == AsyncTask.Status.FINISHED) {
                downloadTask = new DownloadDispatchEntriesTask(this, dispatchEntries);
                downloadTask.execute(new String[0]);
            } else if (downloadTask.getStatus() == AsyncTask.Status.PENDING) {
                downloadTask.execute(new String[0]);
            }
        }

        Log.i("CommonUtils", "downloadDispatchEntries END " + source);
        return newCount;
    }

    /**
     * Download the list of available dispatch records from the DataCenter.
     * Returns 200 on success, -1 on failure.
     */
    public final int downloadDispatchList(String url, DownloadListener listener) throws SocketTimeoutException {
        // Append the mobile ID
        String mobileKey = getMobileKey(appContext);
        StringBuilder urlBuilder = new StringBuilder();
        // Example: ".../recordList2" becomes ".../recordList2?id=<encoded
        // key>&CarrierNetwork=<encoded carrier>". URLEncoder turns spaces into '+'.
        String downloadUrl = urlBuilder.append(url + "?id=").append(URLEncoder.encode(mobileKey)).toString() + "&CarrierNetwork=" + getEncodedCarrierName(appContext);
        Log.i("CommonUtils", "downloadDispatchListN url: " + downloadUrl);

        boolean success;
        try {
            FileUtils.ensureDirectory(StoragePaths.formlistDir);
            String tempFile = StoragePaths.formlistDir + "dispatch_synclist.xml";
            // Every page uses the fixed file dispatch_synclist.xml, so the previous page's copy is
            // removed before each request. Timeout is 120000 ms, which is 2 minutes.
            FileUtils.deleteFile(tempFile);
            success = downloadFileToTemp(downloadUrl, tempFile, listener, 120000);
        } catch (Exception e) {
            Log.e("CommonUtils", "downloadDispatchListN error :");
            e.printStackTrace();
            // Rethrown so the caller's handlers map it to a status code, e.g.
            // SocketTimeoutException to "2".
            throw e;
        }

        // Only 200 or -1 come back from here.
        int responseCode = success ? 200 : -1;
        Log.d("CommonUtils", "downloadDispatchListN Response code:" + responseCode);
        return responseCode;
    }

    /**
     * Downloads one dispatch form, stores it as a draft and turns it into a dispatch
     * record once its status was sent to the server.
     */
    public final boolean downloadFile(String[] formDispatchEntry, String sourceDir, DownloadListener listener) {
        // Indices 0 to 7 must be present. Indices 8 to 12 are optional and default to "".
        String url = formDispatchEntry[0];            // URL to XML form
        String projectId = formDispatchEntry[1];
        String projectName = formDispatchEntry[2];
        String formId = formDispatchEntry[3];
        String formName = formDispatchEntry[4];
        String formKey = formDispatchEntry[5];
        String smsKey = formDispatchEntry[6];         // mobile key
        String timezone = formDispatchEntry[7];
        String status = "";
        String startTime = "";
        String endTime = "";
        String sequence = "";
        String scheduleSubmitDate = "";

        // Extra fields (may be missing)
        if (formDispatchEntry.length >= 9) status = formDispatchEntry[8];
        if (formDispatchEntry.length >= 10) startTime = formDispatchEntry[9];
        if (formDispatchEntry.length >= 11) endTime = formDispatchEntry[10];
        if (formDispatchEntry.length >= 12) sequence = formDispatchEntry[11];
        if (formDispatchEntry.length >= 13) scheduleSubmitDate = formDispatchEntry[12];

        boolean result = false;
        String deviceId = getInstance().getMobileKey(appContext);

        // If source is HTTPS but download URL is HTTP, upgrade to HTTPS
        if (sourceDir.contains("https") && !url.contains("https")) {
            url = url.replace("http", "https");
        }

        Log.d("CommonUtils", "downloadFileN url: " + url);

        try {
            // Ensure the target directory exists
            FileUtils.ensureDirectory(StoragePaths.dispatchDir);

            // Sanitize the form name for use as a file name
            String fileName = FileUtils.sanitizeFileName(formName);
            // CR and tab are dropped and line separators become spaces, so the name fits on one
            // path segment.
            fileName = fileName.replace("\r", "");
            fileName = fileName.replace("\t", "");
            fileName = fileName.replace(System.getProperty("line.separator"), " ");

            // Truncate to 200 bytes if too long
            byte[] nameBytes = fileName.getBytes();
            if (nameBytes.length > 200) {
                byte[] truncated = new byte[200];
                for (int i = 0; i < 200; i++) {
                    truncated[i] = nameBytes[i];
                }
                fileName = new String(truncated);
            }

            // Only forms already known to the database are downloaded. Otherwise nothing is
            // written and false is returned.
            if (existsInDatabase(projectId, formId, formKey)) {
                // Each dispatch gets its own timestamped directory in the dispatch folder, by which
                // the uploader and the storage settings know a job's record
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
                Calendar cal = Calendar.getInstance();
                String timestamp = sdf.format(cal.getTime());

                String dirPath = StoragePaths.dispatchDir + fileName + "_" + timestamp;
                Log.d("CommonUtils", "downloadFileN path: " + dirPath);

                // Ensure the directory exists
                boolean dirCreated = FileUtils.ensureDirectory(dirPath);

                // Build the full path to the XML file within the directory
                String xmlPath = null;
                if (dirCreated) {
                    xmlPath = dirPath + "/" + fileName + "_" + timestamp + ".xml";
                }
                Log.d("CommonUtils", "downloadFileN dispatchPath: " + xmlPath);

                // Pick a file name that is not taken yet
                File outputFile = new File(xmlPath);
                // The suffix is appended with no separator: "Visit_<timestamp>2.xml", then
                // "...3.xml".
                int suffix = 2;
                while (outputFile.exists()) {
                    outputFile = new File(dirPath + "/" + fileName + "_" + timestamp + suffix + ".xml");
                    suffix++;
                }

                // Download the form file
                boolean downloaded = downloadFileToTemp(url, outputFile.getAbsolutePath(), listener, 60000);

                // The form download uses a 60000 ms (1 minute) timeout. When it fails, result
                // stays false and no database row is made.
                if (downloaded) {
                    // The ".xmlorg" path in the same directory is the target passed to
                    // copyRecordFile. A failed copy is only logged.
                    String srcMedia = dirPath + "/" + fileName + "_" + timestamp + ".xmlorg";
                    boolean copied = copyRecordFile(projectId, formId, formKey, srcMedia);
                    if (copied) {
                        Log.i("CommonUtils", "downloadFileN copy file success");
                    } else {
                        Log.i("CommonUtils", "downloadFileN FormPath is not exist");
                    }

                    parseFormFields(xmlPath, dirPath, listener);

                    // Stop if the download was cancelled
                    if (listener != null && listener.isDownloadCancelled()) {
                        Log.i("CommonUtils", "downloadFileN cancelled after downloadMediaFiles");
                        return false;
                    }

                    // Parse the downloaded form to read its record name
                    FormInstance2 form = new FormInstance2();
                    boolean parsed = form.parseForm(outputFile.getAbsolutePath(), true);

                    if (!parsed) {
                        Log.i("CommonUtils", "downloadFileN parseFormFields failed");
                        return false;
                    }

                    String recordName = form.getRecordName();
                    Log.i("CommonUtils", "downloadFileN parseFormFields Record_name: " + recordName);

                    if (recordName != null) {
                        recordName.equals("");
                    }

                    Log.i("CommonUtils", "downloadFileN parseFormFields formname: " + formName);

                    // Open database
                    boolean addedToDb = false;
                    FileDbAdapter db = new FileDbAdapter(appContext);
                    db.open();

                    long draftId = 0;  // stores Draft row ID for cleanup if needed

                    try {
                        // The duplicate check and the insert share one lock, so two downloads of
                        // the same project/form/mobile key on this instance cannot both insert a
                        // draft.
                        synchronized (this) {
                            Cursor duplicateCursor = db.queryDispatchEntries(projectId, formId, smsKey);
                            try {
                                int dupCount = duplicateCursor.getCount();
                                // Any existing row with this project, form and mobile key blocks
                                // the insert, and result ends up false.
                                if (dupCount == 0) {
                                    // No duplicate — create the draft entry
                                    draftId = db.insertFile(outputFile.getAbsolutePath(), "draft", "",
                                        projectId, projectName, formId, formName, formKey, smsKey);

                                    Log.i("CommonUtils", "downloadFileN - create DRAFT dispatch : formname:" + formName
                                        + ", formid: " + formId + ",projectname: " + projectName
                                        + ",projectid: " + projectId + ",formkey: " + formKey + ",smsKey:" + smsKey
                                        + ",draftId: " + draftId);

                                    // Save mobile key ownership
                                    db.updateMobileKey(String.valueOf(draftId), deviceId);

                                    String existingSignature = db.getBulkSignature(projectId, formId, formKey);
                                    String xmlPathForSig = outputFile.getAbsolutePath();
                                    AppUtils sigInstance = getInstance();
                                    File xmlFile = new File(outputFile.getAbsolutePath());

                                    // The status from comparing the new XML against the stored
                                    // bulk signature is saved against the file path.
                                    String sigStatus = sigInstance.needsReBulk(xmlFile, existingSignature);
                                    db.updateBulkSignatureStatus(xmlPathForSig, sigStatus);

                                    // Store scheduling info
                                    db.updateStartEndTime(outputFile.getAbsolutePath(), startTime, endTime);
                                    db.updateSequenceAndScheduleSubmitDate(outputFile.getAbsolutePath(), sequence, scheduleSubmitDate);
                                    getInstance().setNeedToTrigger(appContext, outputFile.getAbsolutePath(), true);
                                    getInstance().setTimezoneOfRecord(appContext, outputFile.getAbsolutePath(), timezone);
                                    getInstance().setRecordStatus(appContext, outputFile.getAbsolutePath(), status);
                                    addedToDb = true;
                                } else {
                                    // Duplicate found — skip adding
                                    Log.e("CommonUtils", "downloadFileN - Not add form due to duplicated dispatch"
                                        + formId + ",projectid: " + projectId + ",formkey: " + formKey);
                                }
                            } finally {
                                duplicateCursor.close();
                            }
                        }
                    } finally {
                        db.close2();
                    }

                    // Report the dispatch status to the server
                    String statusUrl = getDataCenterUrl(appContext) + "/updateDispatchStatus";
                    // The server is told only when a draft was added. If sending fails, the row
                    // stays a "draft".
                    if (addedToDb && sendDispatchStatusToServer(smsKey, deviceId, statusUrl)) {
                        // Move from Draft to Dispatch status in local database
                        db = new FileDbAdapter(appContext);
                        db.open();
                        try {
                            synchronized (this) {
                                // Re-queried under the lock because another download may have
                                // added a row while the status was being sent.
                                if (draftId > 0) {
                                    Cursor recheckCursor = db.queryDispatchEntries(projectId, formId, smsKey);
                                    try {
                                        // Exactly one match means only this draft exists, so it
                                        // becomes a dispatch.
                                        if (recheckCursor.getCount() == 1) {
                                            Log.i("CommonUtils", "downloadFileN update record to DISPATCH type rec:" + smsKey);
                                            db.updateFileType(String.valueOf(draftId), "dispatch");
                                        } else {
                                            Log.i("CommonUtils", "downloadFileN delete draft due to existed dispatch rec:" + smsKey);
                                            db.deleteFile(draftId);
                                        }
                                    } finally {
                                        recheckCursor.close();
                                    }
                                }
                            }
                        } finally {
                            db.close2();
                        }
                    } else {
                        Log.e("CommonUtils", "An error while send status to server");
                    }

                    // True means a draft row was added, whether or not the server status call and
                    // the type update succeeded.
                    result = addedToDb;
                }
            } else {
                Log.e("CommonUtils", "downloadFileN checkExistFormPath false: projectid:" + projectId
                    + ", formid:" + formId + ", formkey:" + formKey);
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            throw e;
        } catch (StackOverflowError e) {
            e.printStackTrace();
            throw e;
        } catch (Exception e) {
            // Only FileNotFoundException maps to false. Every other exception is rethrown to the
            // caller.
            if (e instanceof FileNotFoundException) {
                Log.i("CommonUtils", "downloadFileN error: FileNotFoundException");
                result = false;
            } else {
                e.printStackTrace();
                throw e;
            }
        }
        Log.i("CommonUtils", "downloadFileN ret: " + result);
        return result;
    }

    public final boolean downloadFileToTemp(final String urlValue, String saveFilePath, DownloadListener downloadListener, int timeOutMiliSeconds) {
        try {
            boolean success = false;
            HttpURLConnection connection = null;
            InputStream input = null;
            String tempFilePath = null;
            try {
                AppUtils app = instance;
                String dateInFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date().getTime());
                String randomNumber = dateInFormat + (new Random().nextInt(900) + 100);
                tempFilePath = android.device.StringHelpers.appendToString(new StringBuilder(), StoragePaths.formlistDir, randomNumber, "_downloaded.tmp");
                android.device.StringHelpers.logDebug("downloadFileToTemp temp file:", tempFilePath, "CommonUtils");
                String msg;
                int loopCount = 1;
                java.net.URL url = (URL)null;
                String downUrl = app.upgradeLookupUrl(urlValue);
                do {
                    try {
                        url = new URL(downUrl);
                        connection = (HttpURLConnection) url.openConnection();
                        if (app.needsFirebaseToken(downUrl)) connection.setRequestProperty("Authorization", app.getFirebaseAuthentication(appContext));
                        connection.setConnectTimeout(timeOutMiliSeconds);
                        connection.setReadTimeout(timeOutMiliSeconds);
                        if (downloadListener != null) {
                            downloadListener.setResponseCode(connection.getResponseCode());
                            downloadListener.setHeader(connection.getHeaderFields());
                        }
                        msg = "downloadFileToTemp response code :"+connection.getResponseCode();
                        Log.i("CommonUtils", msg);
                        int responseCode = connection.getResponseCode();
                        boolean redirection = false;
                        if (responseCode == 200) { //HttpURLConnection.HTTP_OK success code
                            redirection = false;
                        }else{
                            //check if redirecting
                            if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                                    || responseCode == HttpURLConnection.HTTP_MOVED_PERM
                                    || responseCode == HttpURLConnection.HTTP_SEE_OTHER)
                                redirection = true;
                        }

                        msg = "downloadFileToTemp redirect: "+redirection;
                        Log.i("CommonUtils", msg);
                        if (redirection) {
                            String location = connection.getHeaderField("Location");
                            url = new URL(location);
                            connection = (HttpURLConnection) url.openConnection();
                            msg = "downloadFileToTemp redirect to URL : "+location;
                            Log.i("CommonUtils", msg);

                            if (app.needsFirebaseToken(location)) connection.setRequestProperty("Authorization", app.getFirebaseAuthentication(appContext));
                        }

                        responseCode = connection.getResponseCode();
                        msg = "downloadFileToTemp 2 response code :"+responseCode;
                        Log.i("CommonUtils", msg);
                        if (responseCode == 401) { //retry when the token is invalid or expired
                            msg = "downloadLookupFileByPage: Firebase Token is invalid or expired. Refresh Firebase Token and retry. Number of retry time: "+loopCount;
                            Log.e("CommonUtils", msg);
                            app.refreshFirebaseToken(appContext);
                            loopCount++;
                            if (loopCount >= 3) break;
                        } else {
                            break;
                        }
                    } catch(SSLPeerUnverifiedException uve) {
                        msg="downloadFileToTemp: SSLPeerUnverifiedException";
                        Log.i("CommonUtils", msg);
                        String edUrl = downUrl;
                        if (!edUrl.contains("https")) {
                            edUrl = edUrl.replace("http", "https");
                        }
                        if (edUrl.contains("beta.formsite")) {
                            edUrl = edUrl.replace("beta.formsite", "beta-dot-formsite");
                        }
                        if (edUrl.contains("rnd.formsite")){
                            edUrl = edUrl.replace("rnd.formsite", "rnd-dot-formsite");
                        }
                        msg = "downloadFileToTemp: SSLPeerUnverifiedException-> newDownloadUrl : "+edUrl;
                        Log.i("CommonUtils", msg);
                        url = new URL(edUrl);
                        connection = (HttpURLConnection) url.openConnection();
                        if (app.needsFirebaseToken(edUrl)) connection.setRequestProperty("Authorization", app.getFirebaseAuthentication(appContext));
                        int responseCode = connection.getResponseCode();
                        msg = "downloadFileToTemp: SSLPeerUnverifiedException-> response code :"+responseCode;
                        Log.i("CommonUtils", msg);
                        if (responseCode == 401) { //retry when the token is invalid or expired
                            msg = "downloadLookupFileByPage: Firebase Token is invalid or expired. Refresh Firebase Token and retry. Number of retry time: "+loopCount;
                            Log.e("CommonUtils", msg);
                            app.refreshFirebaseToken(appContext);
                            loopCount++;
                            if (loopCount >= 3) break;
                        } else {
                            break;
                        }
                    }
                } while (loopCount < 3);

                input = new BufferedInputStream(connection.getInputStream(),
                        10240);

                byte data[] = new byte[10240];
                int count;
                File tmp = new File(tempFilePath);
                if (tmp.exists()) tmp.delete();
                OutputStream output = new FileOutputStream(tmp);
                boolean canceled = false;
                while ((count = input.read(data)) > 0) {
                    if ((downloadListener != null) && (downloadListener.isDownloadCancelled())) {
                        msg = "downloadFileToTemp cancelled 1 : " + saveFilePath;
                        Log.i("CommonUtils", msg);
                        break;
                    }
                    output.write(data, 0, count);
                }
                output.flush();
                output.close();

                if ((downloadListener != null) && (downloadListener.isDownloadCancelled())) {
                    canceled = true;
                    msg = "downloadFileToTemp cancelled 2 : " + saveFilePath;
                    Log.i("CommonUtils", msg);
                }
                if (!canceled) {
                    success = org.raltalor.collect.android.utilities.FileUtils.moveFile(tmp, new File(saveFilePath));
                    if (success) {
                        msg = "downloadFileToTemp successfull: " + saveFilePath;
                        Log.i("CommonUtils", msg);
                    } else {
                        msg = "downloadFileToTemp failed in rename : " + saveFilePath;
                        Log.i("CommonUtils", msg);
                    }
                }
            } catch(Exception e) {
                Log.e("CommonUtils", "downloadFileToTemp error :");
                e.printStackTrace();
                throw e;
            } finally {
                if (input != null)  input.close();
                if (connection != null)  connection.disconnect();
            }
            return success;
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    public final int downloadFormList(Context context, String urlValue) {
        int responseCode = -1;  // 200 success, -1 failed
        appContext = context;
        boolean downloaded = false;
        String formListUrl = urlValue;
        if (!formListUrl.contains("?id=")) {
            String mobileKey = getMobileKey(appContext);
            formListUrl = android.device.StringHelpers.newBuilder(formListUrl, "?id=").append(URLEncoder.encode(mobileKey)).toString();
        }
        android.device.StringHelpers.logDebug("downloadFormListN url: ", formListUrl, "CommonUtils");
        try {
            org.raltalor.collect.android.utilities.FileUtils.ensureDirectory(StoragePaths.formlistDir);
            downloaded = downloadFileToTemp(formListUrl, StoragePaths.formlistDir + "formsynclist.xml", null, 60000);
        } catch(Exception e) {
            Log.e("CommonUtils", "downloadFormListN error :");
            e.printStackTrace();
            throw e;
        }
        if (downloaded)  responseCode = 200;
        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoValueFirst(responseCode, "downloadFormListN Response code:", "CommonUtils");
        return responseCode;
    }

    public final void parseFormFields(String formName, String mediaPath, DownloadListener downloadListener) {
        Hashtable nameValue = (Hashtable)null;
        ArrayList mediaUrlList = new ArrayList();
        Hashtable mediaRetryDataList = new Hashtable();
        int pos = formName.lastIndexOf(".");
        try {
            DocumentBuilderFactory documentBuilderFactory = XFormParser.noExternalEntities(DocumentBuilderFactory.newInstance());
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            org.w3c.dom.Document document = documentBuilder.parse(new File(formName));
            final String xpathExpr = "data";
            final org.w3c.dom.NodeList list = document.getElementsByTagName(xpathExpr);
            final org.w3c.dom.Node dataNode = list.item(0);
            final org.w3c.dom.NodeList fieldListNode = dataNode.getChildNodes();
            nameValue = new Hashtable();
            for (int i = 0; i < fieldListNode.getLength(); i++) {
                org.w3c.dom.Node node = fieldListNode.item(i);
                if (node.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                String xpathFieldName = " Node["+i+"]";
                AppUtils.instance.collectDownloadLinks(node, xpathFieldName, nameValue, mediaUrlList);
            }
            for(Object key : nameValue.keySet()){
                if (((String)nameValue.get(key)).trim().equals(""))
                    continue;
                String msg = "parseFormFields name:"+key.toString()+", value: "+((String)nameValue.get(key));
                Log.i("CommonUtils", msg);
            }
        } catch(Exception e) {
            e.printStackTrace();
            nameValue = null;
        }

        downloadMediaFiles(nameValue, mediaPath, downloadListener, true, mediaUrlList);
    }

    public final void downloadMediaFiles(Map nameValue, String filePath, DownloadListener downloadListener, boolean reDownload, ArrayList mediaUrlList) {
        try {
            HashMap mediaRetryDataList = new HashMap();
            java.net.URL netUrl = null;
            HttpURLConnection httpUrl = null;
            String downloadUrl = "";
            if (nameValue != null && nameValue.size() > 0) {
                for(Object key : nameValue.keySet()){
                    downloadUrl = (String)nameValue.get(key);
                    if (downloadUrl.trim().equals(""))
                        continue;

                    if ((downloadListener != null) && (downloadListener.isDownloadCancelled())) {
                        String msg = "downloadMediaFiles cancelled at url: " + downloadUrl;
                        Log.i("CommonUtils", msg);
                        return;
                    }
                    try {
                        boolean firebaseLink = mediaUrlList.contains(key);
                        // blob links are downloaded directly; other links must be listed and valid
                        if (!isValidBlobMediaLink(downloadUrl)) {
                            if (!firebaseLink || !isValidMediaLink(downloadUrl))
                                continue;
                        }
                        String msg = "downloadMediaFiles download url:" + downloadUrl;
                        Log.i("CommonUtils", msg);
                        netUrl = new java.net.URL(downloadUrl);
                        String fileName = parseMediaFileNameFromLink(downloadUrl);
                        int pos = fileName.lastIndexOf(".");
                        String fileExt = fileName.substring(pos + 1);
                        msg = "downloadMediaFiles fileName = " + fileName;
                        Log.i("CommonUtils", msg);
                        String absolutePath = reLocateSignaturePath(filePath, fileName);
                        if (!isInsideFolder(absolutePath, new File(absolutePath, fileName))
                                || !isInsideFolder(absolutePath, new File(absolutePath, "temp_" + fileName))) {
                            msg = "downloadMediaFiles invalid fileName = " + fileName;
                            Log.e("CommonUtils", msg);
                            continue;
                        }

                        msg = "downloadMediaFiles filePath = " + filePath;
                        Log.i("CommonUtils", msg);


                        httpUrl = (HttpURLConnection) netUrl.openConnection();
                        msg = "downloadMediaFiles ResponseCode() = " + httpUrl.getResponseCode();
                        Log.i("CommonUtils", msg);

                        InputStream mediaInputStream = (InputStream) netUrl.getContent();
                        File mediaFileTemp = new File(absolutePath, fileName);
                        FileOutputStream outStream = new FileOutputStream(mediaFileTemp);
                        byte[] buff = new byte[32768];
                        int data = 0;
                        int totalRead = 0;
                        while ((data = mediaInputStream.read(buff)) != -1) {
                            totalRead += data;
                            outStream.write(buff, 0, data);
                        }
                        mediaInputStream.close();
                        outStream.close();
                        if (totalRead > 0) {
                            String md5Url = md5Hash(downloadUrl);
                            String decodePath = getFormFileValue(appContext, md5Url);
                            String templatePath = decodePath;
                            if (StringUtils.isNullOrEmpty(templatePath)) {
                                saveFormFilePath(appContext, mediaFileTemp.getPath(), md5Url);
                            } else {
                                msg = "downloadMediaFiles template existed:" + templatePath;
                                Log.i("CommonUtils", msg);
                            }
                            if (isImageExtension(fileExt)) {
                                ImageUtils.BitmapInfo imageInfo = ImageUtils.getBitmapInfo(mediaFileTemp.getPath());
                                if ((imageInfo.width != -1) && (imageInfo.height != -1)) {
                                    String scaleFilePath = "temp_" + fileName;
                                    File tmpFileTemp = new File(absolutePath, scaleFilePath);
                                    Context context = (appContext == null) ? App.instance : appContext;
                                    int scaleRatioHeight = 1;
                                    if (context != null) {
                                        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
                                        String scaledImageSize = settings.getString("imagescale", "1");
                                        scaleRatioHeight = Integer.valueOf(scaledImageSize);
                                    }
                                    if (scaleRatioHeight == 1) {
                                        WindowManager wsmgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                                        scaleRatioHeight = wsmgr.getDefaultDisplay().getWidth();
                                    }
                                    if (scaleRatioHeight > 0) {
                                        //scale image with specific size
                                        FileOutputStream tmpOutStream = new FileOutputStream(tmpFileTemp);
                                        ImageUtils.createScaleBitmap(imageInfo, scaleRatioHeight, 0).compress(Bitmap.CompressFormat.PNG, 100, tmpOutStream);
                                        tmpOutStream.flush();
                                        tmpOutStream.close();
                                        if (tmpFileTemp.exists()) {
                                            mediaFileTemp.delete();
                                            tmpFileTemp.renameTo(mediaFileTemp);
                                        }
                                    }
                                } else {
                                    msg = "Invalid image. Please check file " + mediaFileTemp.getPath();
                                    Log.d("CommonUtils", msg);
                                }
                            }
                        }else {
                            int downloadLength = httpUrl.getContentLength();
                            if (downloadLength < 0) { // Some times content length is empty
                                mediaRetryDataList.put(key.toString(), downloadUrl);
                                Log.d("CommonUtils", String.format("Add retry data for next run : %1$s-%2$s", key.toString(), downloadUrl));
                                throw new NegativeArraySizeException();
                            }
                            throw new FileNotFoundException("There is no file on server!");
                        }
                    } catch (FileNotFoundException fNF) {
                        String msg = "downloadMediaFiles FileNotFoundException: " + fNF.getMessage();
                        Log.e("CommonUtils", msg);
                        fNF.printStackTrace();
                    } catch (SocketTimeoutException tOE) {
                        Log.e("CommonUtils", "downloadMediaFiles SocketTimeoutException !");
                        throw tOE;
                    } catch (SocketException sE) {
                        Log.e("CommonUtils", "downloadMediaFiles SocketException !");
                        throw sE;
                    } catch (UnknownHostException ue) {
                        String msg = "downloadMediaFiles UnknownHostException: " + ue.getMessage();
                        Log.e("CommonUtils", msg);
                        ue.printStackTrace();
                    } catch (MalformedURLException mue) {
                        String msg = "downloadMediaFiles MalformedURLException: " + mue.getMessage();
                        Log.e("CommonUtils", msg);
                        mue.printStackTrace();
                    } catch (NegativeArraySizeException ne) {
                        String msg = "downloadMediaFiles NegativeArraySizeException: " + ne.getMessage();
                        Log.e("CommonUtils", msg);
                        ne.printStackTrace();
                    } catch (Exception e) {
                        Log.e("CommonUtils", "downloadMediaFiles Exception !");
                        e.printStackTrace();
                        throw e;
                    }
                }
                if (reDownload && !mediaRetryDataList.isEmpty()) {
                    String msg = "Retry to download media files : " + mediaRetryDataList.size();
                    Log.d("CommonUtils", msg);
                    downloadMediaFiles(mediaRetryDataList, filePath, downloadListener, false, mediaUrlList);
                }
            }
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    private static boolean isInsideFolder(String folder, File file) throws IOException {
        String base = new File(folder, "").getCanonicalPath();
        String path = file.getCanonicalPath();
        return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    public final void clearCaregiverPrefs(final Context context) {
        String deviceid = getCaregiverId(context);
        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.putSharedPreference(context, "CAREGIVERID", 0, "CAREGIVERID", "");
        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.putSharedPreference(context, "ROLEID", 0, "ROLEID", "");
        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.putSharedPreference(context, "CAREGIVERNAME", 0, "CAREGIVERNAME", "");
        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.putSharedPreference(context, "BAYADA_TIMEOUT", 0, "BAYADA_TIMEOUT", "");
        SharedPreferences settings = context.getSharedPreferences("LastUpdateDatePref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove("LastUpdateDatePref");
        editor.commit();
        settings = PreferenceManager.getDefaultSharedPreferences(context);
        editor = settings.edit();
        editor.remove(LOGON_CONFIRM).commit();

        org.raltalor.collect.android.preferences.ServerSettingsApplier.clearSettings(context);

        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                String md5Caregiver = md5Hash(deviceid);
                return AppInfo.deleteDevice(md5Caregiver, context);
            }
        }.execute();
    }

	public final int downloadRecallDispatchData() {
		int successCount = 0;
		try {
			if ( downloadRecallDispatchList() == 200) {
				File recallListFile = new File(StoragePaths.formlistDir + "dispatch_recall_list.xml");
				if ( recallListFile.exists() ) {
					Document doc = null;
					FileDbAdapter dbAdapter = new FileDbAdapter(appContext);
					dbAdapter.openReadOnly();
					Cursor cursor = null;
					try {
						try {
							doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(recallListFile);
						} catch (SAXParseException se) {
							Log.i("CommonUtils", "downloadRecallDispatchData empty list" );
						} catch (Exception e) {
							e.printStackTrace();
						}

						if ( doc != null ) {
							NodeList nodes = doc.getElementsByTagName("record");
							int count = nodes.getLength();
							Log.i("CommonUtils", "downloadRecallDispatchData count:" + count);
							String mSmsKey = getMobileKey(appContext);
							for (int i = 0; i < count; i++) {
								try {
									Node n = nodes.item(i);
									NamedNodeMap map = n.getAttributes();
									String recordId = map.getNamedItem("id").getNodeValue();
									final boolean recallExist = getDispatchRecallRecord(appContext, recordId) != null;
									if (!recallExist) {
										String formName = map.getNamedItem("projectId").getNodeValue();
										String formId = map.getNamedItem("formId").getNodeValue();

										cursor = dbAdapter.queryFilesBySmsKey(recordId);

										if ( cursor.getCount() > 0 ) {
											String keyId = cursor.getString(cursor.getColumnIndex("_id"));
											String filePath = cursor.getString(cursor.getColumnIndex("path"));
											createDispatchRecallRecord(appContext, map);
											DispatchRecallRecord record = getDispatchRecallRecord(appContext, recordId);
											record.setMobileKey(mSmsKey);
											record.setKeyID(keyId);
											record.setFilePath(filePath);
											saveDispatchRecallRecord(appContext, record);
											successCount++;
										} else {
											Log.i("CommonUtils", "downloadRecallDispatchData record data not download yet:" + map.getNamedItem("recordName").getNodeValue());
										}
									} else {
										Log.i("CommonUtils", "downloadRecallDispatchData item existed:" + map.getNamedItem("recordName").getNodeValue());
									}

								} catch (Exception e) {
									e.printStackTrace();
									Log.e("CommonUtils", "downloadRecallDispatchData - Loading record error at " + i);
								}
							}
						}
					} finally {
						dbAdapter.release();
					}
				}
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (Exception e) {
			Log.e("CommonUtils", e.getClass() + " - " + e.getMessage());
		}
		com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoValueFirst(successCount,"downloadRecallDispatchData successCount: ","CommonUtils");
		SharedPreferences settings = appContext.getSharedPreferences("DISPATCH_RECALL_PREFS_NAME", Context.MODE_PRIVATE);
		Hashtable<String, DispatchRecallRecord> recordCache = new Hashtable<String, DispatchRecallRecord>();
		Iterator<?> i = settings.getAll().entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry m = (Map.Entry) i.next();
			if (m.getKey() != null)
				recordCache.put((String) m.getKey(), getDispatchRecallRecord(appContext,(String) m.getKey()));
		}
		if (recordCache.size() > 0) {
			Iterator<String> j = recordCache.keySet().iterator();
			while (j.hasNext()) {
				DispatchRecallRecord r = recordCache.get(j.next());
				Log.i("CommonUtils", "downloadRecallDispatchData rec: " + r );
			}
		}

		return successCount;
	}

	public final int downloadRecallDispatchList() {
		int response_code = -1;

		String DESTINATION_URL = getDataCenterUrl(appContext);
		DESTINATION_URL += "/recordList2?type=recalled";
		DESTINATION_URL += "&id=";
		String mSmsKey = getMobileKey(appContext);
		DESTINATION_URL += URLEncoder.encode(mSmsKey);

		android.device.StringHelpers.logDebug("downloadRecallDispatchList url: ", DESTINATION_URL, "CommonUtils");
		boolean b = false;
		try {
			FileUtils.ensureDirectory(StoragePaths.formlistDir);
			b = downloadFileToTemp(DESTINATION_URL, StoragePaths.formlistDir + "dispatch_recall_list.xml",null,60*1000);
		} catch (Exception e) {
			Log.e("CommonUtils", "downloadRecallDispatchList error :");
			e.printStackTrace();
			throw e;
		}

		if( b )
			response_code = 200;

		com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoValueFirst(response_code, "downloadRecallDispatchList Response code:", "CommonUtils");
		return response_code;
	}

    // Download the entries of dispatches that are in "Received" status
    public final void downloadReceivedDispatch() {
		ArrayList<String> existedKeyID = new ArrayList<String>();
		if( isImmediatelyDownloadDispatch(appContext) ) {
			FileDbAdapter dbAdapter = new FileDbAdapter(appContext);
			dbAdapter.openReadOnly();
			Cursor cursor = null;
			try {
				cursor = dbAdapter.queryFilesByTypeAndStatus("dispatch", null, "_id ASC");
				while (!cursor.isAfterLast()) {
					String id = cursor.getString(cursor.getColumnIndex("_id"));
					String status = cursor.getString(cursor.getColumnIndex("status"));
					if (status.equals("Received")) {
						existedKeyID.add(id);
						Log.i("CommonUtils", "downloadReceivedDispatch add existed id: " + id);
					}
					cursor.moveToNext();
				}
			} catch (Error e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				if (cursor != null && !cursor.isClosed())
					cursor.close();
			} finally {
				dbAdapter.release();
			}

			// download entries of the received dispatches
			if ( existedKeyID.size() > 0 ) {
				if (downloadTask == null) {
					downloadTask = new DownloadDispatchEntriesTask(this, existedKeyID);
				}
				Log.i("CommonUtils", "downloadReceivedDispatch status: " + downloadTask.getStatus());
				if (downloadTask.getStatus() == AsyncTask.Status.FINISHED) {
					downloadTask = new DownloadDispatchEntriesTask(this, existedKeyID);
					downloadTask.execute();
				} else if (downloadTask.getStatus() == AsyncTask.Status.PENDING) {
					downloadTask.execute();
				}
			}
		}

		Log.i("CommonUtils", "downloadReceivedDispatch END size: " + existedKeyID.size() );
    }

	// download dispatch content for a single dispatch
	public final synchronized void downloadSingleDispatchEntries(String keyId){
			Log.i("CommonUtils", "downloadSingleDispatchEntries START id:" + keyId);
			if (DataCenterConfig.activeFlags[0] ) {
				if (downloadTask == null) {
					downloadTask = new DownloadDispatchEntriesTask(this);
				}

				downloadTask.addToQueue(keyId,true);
				Log.i("CommonUtils", "downloadSingleDispatchEntries status: " + downloadTask.getStatus());
				if (downloadTask.getStatus() == AsyncTask.Status.FINISHED) {
					downloadTask = new DownloadDispatchEntriesTask(this);
					downloadTask.addToQueue(keyId, true);
					downloadTask.execute();
				} else if (downloadTask.getStatus() == AsyncTask.Status.PENDING) {
					downloadTask.execute();
				}
			}
		Log.i("CommonUtils", "downloadSingleDispatchEntries END id:" + keyId);
	}

	public final int downloadTabletBrandingGraphic(Context mContext) {
		int response_code = -1;

		String DESTINATION_URL = getDataCenterUrl(mContext);
		String fileName = getTabletBrandingGraphic(mContext);
		DESTINATION_URL += fileName;

		android.device.StringHelpers.logDebug("downloadTabletBrandingGraphic url: ", DESTINATION_URL, "CommonUtils");

		try {
			FileUtils.ensureDirectory(StoragePaths.appPath);
			FileUtils.ensureDirectory(StoragePaths.formlistDir);
			FileUtils.ensureDirectory(StoragePaths.brandingDir);
			String fileTemp = StoragePaths.brandingDir + "tablet_graphic.jpg.tmp";
			if( new File(fileTemp).exists() ) {
				new File(fileTemp).delete();
				Log.i("CommonUtils", "downloadTabletBrandingGraphic delete file: " + fileTemp);
			}

			if( downloadFileToTemp(DESTINATION_URL, fileTemp,null,60*1000) )
			{
				response_code = 200;
				// store the downloaded graphic, scaled down to 320x72 when it is too wide
				try {
					Bitmap source = loadBitmapFromFile(fileTemp);
					if( source != null ) {
						FileOutputStream out = new FileOutputStream(StoragePaths.brandingDir + "tablet_graphic.jpg");

						Log.i("CommonUtils", "downloadTabletBrandingGraphic Graphic size: w=" + source.getWidth() + ", h=" + source.getHeight() );
						if ( source.getWidth() > 640 ) {
							// wider than 640: resize to 320x72
							Log.i("CommonUtils", "downloadTabletBrandingGraphic rescale graphic to 320x72");
							final Bitmap bitmap = resizeBitmap(source, 320, 72);
							bitmap.compress(Bitmap.CompressFormat.PNG, 80, out);
							bitmap.recycle();
							source.recycle();
							out.flush();
							out.close();
						} else {
							//keep original size
							Log.i("CommonUtils", "downloadTabletBrandingGraphic rename graphic");
							source.compress(Bitmap.CompressFormat.PNG, 100, out);
							out.flush();
							out.close();
							source.recycle();
						}
					} else {
						Log.i("CommonUtils", "downloadTabletBrandingGraphic bitmap:null" );
					}
				} catch (Exception e) {
					Log.e("CommonUtils", "downloadTabletBrandingGraphic: ");
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			Log.e("CommonUtils", "downloadTabletBrandingGraphic error :");
			e.printStackTrace();
		}

		com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoValueFirst(response_code, "downloadTabletBrandingGraphic Response code:", "CommonUtils");
		return response_code;
	}

	public final void setTabletBrandingGraphic(Context mContext,String graphic) {
		SharedPreferences settings = mContext.getSharedPreferences("BrandingPref", Context.MODE_PRIVATE);
		String oldGraphic = getTabletBrandingGraphic(mContext);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("TabletBrandingGraphic", graphic);
		editor.commit();

		Log.i("CommonUtils", "setTabletBrandingGraphic " + graphic );
		if (oldGraphic != null && !oldGraphic.equals(graphic)) {
			if( downloadTabletBrandingGraphic(mContext) == 200) {
				Log.i("CommonUtils", "setTabletBrandingGraphic re-download banner image successfully !");
			}
		}
	}

	/**
	 * Builds the record title from the answers whose data names are listed in
	 * the stored record-name template; falls back to the default form name.
	 */
	public final String getNewFormName(Context context, FormEntryController controller, String options,
			String queryKey, String queryValue, String queryFilter, boolean visitAllQuestions) {

		Date startTime = new Date();

		String defaultName = controller.getModel().getTitle();

		FileDbAdapter db = new FileDbAdapter(context);
		db.openReadOnly();

		String recordName = "";
		try {
			Cursor cursor = db.fetchFormRecords(queryKey, queryValue, queryFilter);
			// Only the first row is read. If the query fails or finds nothing, the form title
			// stays the default and the template stays empty.
			if (cursor != null && cursor.getCount() > 0) {
				recordName = cursor.getString(cursor.getColumnIndex("form_record_name"));
				defaultName = cursor.getString(cursor.getColumnIndex("form_name"));
			}
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.release();
		}

		Log.i("CommonUtils", "getNewFormName: " + recordName);

		// data names of the template, mapped to their answers
		Hashtable<String, String> hashtable = new Hashtable<>();
		String[] tokens;
		if (recordName != null) {
			tokens = recordName.split(" ");
			if (tokens.length > 0) {
				for (int i = 0; i < tokens.length; i++) {
					String token = tokens[i];
					if (token != null && !token.trim().equals("")) {
						// The empty placeholder keeps every template name present even if no
						// question matches it. Such a name then adds an empty segment to the
						// result. A name repeated in the template collapses to one key but is
						// still written once per occurrence.
						hashtable.put(token.trim(), "");
					}
				}
			}
		} else {
			tokens = null;
		}

		// With no usable template names the form is not walked at all.
		if (hashtable.size() == 0) {
			android.device.StringHelpers.logDebug("getNewFormName there is no record list or empty. use default name: ", defaultName,
					"CommonUtils");
			return defaultName;
		}

		FormEntryModel model = controller.getModel();
		FormIndex savedIndex = model.getCurrentIndex();
		final Hashtable dataNames = hashtable;
		FormDef.IncrementCondition condition = new FormDef.IncrementCondition() {
			// Stops only at questions whose data name is in the record-name template
			public boolean passed(Vector indexes, Vector multiplicities, Vector elements, FormDef form) {
				int last = indexes.size() - 1;
				if (last < 0 || !(elements.elementAt(last) instanceof QuestionDef)) {
					return false;
				}
				TreeElement element = form.getInstance().resolveReference(form.getChildInstanceRef(elements, multiplicities));
				return element != null && dataNames.containsKey(element.getName());
			}
		};

		try {
			// The do-while increments before examining, so the beginning-of-form index itself is
			// never read; the walk ends once the index leaves the form.
			controller.jumpToIndex(FormIndex.createBeginningOfFormIndex());
			FormIndex index = model.getCurrentIndex();

			do {
				if (!visitAllQuestions && AppConstants.isRelease) {
					index = model.getFormDef().incrementIndexByCondition(index, condition);
				} else {
					index = model.getFormDef().incrementIndex(index);
				}

				if (model.getElementType(index) == FormEntryController.EVENT_QUESTION) {
					StyledFormEntryPrompt prompt = model.getQuestionPrompt(index);
					String answer = prompt.getAnswerText();
					if (prompt.getDataType() == 15) {
						answer = prompt.getLongText();
					}

					// Answers of these three types are never stored, so a token naming them keeps
					// its empty placeholder.
					if (answer != null && prompt.getDataType() != 12 && prompt.getDataType() != 14
							&& prompt.getDataType() != 16) {

						if (prompt.getDataType() == 1) {
							TreeElement element = prompt.mTreeElement;
							if (element.bCalculate) {
								// Calculated elements of calc type 3 keep their answer text; all
								// others go through calculated-value formatting.
								if (element.getCalcType() == 3) {
									answer = prompt.getAnswerText();
								} else {
									answer = getInstance().getFormattedCalculateValue(prompt);
								}
							}
						}

						if (prompt.getDataType() == 10) {
							if (answer.equals(AppConstants.unsetGeoPoint.getDisplayText())) {
								answer = "no gps";
							} else if (answer.equals(AppConstants.noFixGeoPoint.getDisplayText())) {
								answer = "gps error";
							} else if (answer.equals(AppConstants.failedGeoPoint.getDisplayText())) {
								answer = "last location";
							} else if (answer.split(" ").length == 4) {
								// Locale.ENGLISH keeps '.' as the decimal mark, and grouping is
								// off so no separators appear. For example, 12.3456789 becomes
								// "12.345679" and 5 becomes "5.0". The fourth part is kept as is.
								try {
									String[] parts = answer.split(" ");
									double latitude = Double.parseDouble(parts[0]);
									double longitude = Double.parseDouble(parts[1]);
									double altitude = Double.parseDouble(parts[2]);
									NumberFormat numberInstance = NumberFormat.getNumberInstance(Locale.ENGLISH);
									numberInstance.setMaximumFractionDigits(6);
									numberInstance.setMinimumFractionDigits(1);
									numberInstance.setGroupingUsed(false);
									answer = numberInstance.format(latitude) + " " + numberInstance.format(longitude)
											+ " " + numberInstance.format(altitude) + " " + parts[3];
								} catch (Exception e) {
									// keep the raw answer when it is not a plain coordinate
								}
							}
						}

						if (prompt.getDataType() == 13) {
							EmailReportData data = (EmailReportData) prompt.getAnswerValue();
							// A missing recipient gives an empty answer rather than null.
							if (data.getMailTo() != null) {
								answer = data.getMailTo();
							} else {
								answer = "";
							}
						}

						if (prompt.getDataType() == 6) {
							if (prompt.getAnswerValue() instanceof DateTimeData) {
								answer = formatDateTime((Date) ((DateTimeData) prompt.getAnswerValue()).getValue(),
										prompt, 6);
							}
						}

						if (prompt.getDataType() == 4) {
							if (prompt.getAnswerValue() instanceof DateData) {
								answer = formatDateTime((Date) ((DateData) prompt.getAnswerValue()).getValue(), prompt,
										4);
							}
						}

						if (prompt.getDataType() == 5) {
							if (prompt.getAnswerValue() instanceof TimeData) {
								answer = formatDateTime((Date) ((TimeData) prompt.getAnswerValue()).getValue(), prompt,
										5);
							}
						}

						if (prompt.getDataType() == 3) {
							if (prompt.getAnswerValue() instanceof BigDecimalData && prompt.getAnswerValue() != null) {
								BigDecimal value = (BigDecimal) prompt.getAnswerValue().getValue();
								if (prompt.mTreeElement.isPercent()) {
									// A percent value is scaled before formatting, e.g. 0.25
									// becomes "25%". The scaled value is also the one tested for
									// sign below.
									value = value.multiply(new BigDecimal(100));
									answer = getInstance().formatDecimal(value) + "%";
								} else {
									answer = getInstance().formatDecimal(prompt.getAnswerValue().getValue());
								}
								// negative numbers shown in parentheses
								if (prompt.getNegativeNumberFormat() > 0 && (value.doubleValue() < 0.0 && (prompt.getNegativeNumberFormat() & 1) == 1)) {
									// Existing parentheses are stripped first so they are never
									// doubled. This applies only when the low bit of Z() is set.
									answer = "(" + answer.replace("(", "").replace(")", "") + ")";
								}
							}
						}

						if (prompt.getDataType() == 2) {
							if (prompt.getAnswerValue() instanceof LongData && prompt.getAnswerValue() != null) {
								Long value = (Long) prompt.getAnswerValue().getValue();
								if (prompt.getNegativeNumberFormat() > 0 && (value < 0L && (prompt.getNegativeNumberFormat() & 1) == 1)) {
									answer = "(" + answer.replace("(", "").replace(")", "") + ")";
								}
							}
						}

						if (prompt.getDataType() == 22) {
							if (prompt.getAnswerValue() != null && (prompt.getAnswerValue().getValue() != null
									&& !prompt.getAnswerValue().getValue().toString().equals(""))) {
								// Card numbers are stored encrypted; the name shows the formatted number
								answer = StringUtils.formatCreditCard(
										FormEncryption.decryptDefault(prompt.getAnswerValue().getValue().toString()));
							}
						}

						// select one: show the caption of the chosen item
						if (prompt.getControlType() == 2) {
							Vector choices = prompt.getSelectChoices();
							if (choices != null) {
								for (int i = 0; i < choices.size(); i++) {
									// When no choice value matches, the raw answer stays.
									if (((SelectChoice) choices.get(i)).getValue().equals(answer)) {
										answer = ((SelectChoice) choices.get(i)).getCaption();
										break;
									}
								}
							}
						}

						// select multiple: comma separated captions of the chosen items
						if (prompt.getControlType() == 3) {
							Vector choices = prompt.getSelectChoices();
							StringBuilder b = new StringBuilder();
							new Vector<>();
							Vector selections = (Vector) prompt.getAnswerValue().getValue();
							if (choices != null) {
								Boolean first = Boolean.TRUE;
								// Captions follow the order of the choice list, not the order of
								// selection. A choice matching no selection is skipped.
								for (int i = 0; i < choices.size(); i++) {
									for (int j = 0; j < selections.size(); j++) {
										if (((SelectChoice) choices.get(i)).getValue()
												.equals(((Selection) selections.elementAt(j)).getValue())) {
											if (!first) {
												b.append(", ");
											} else {
												first = Boolean.FALSE;
											}
											b.append(((SelectChoice) choices.get(i)).getCaption());
											break;
										}
									}
								}
								answer = b.toString();
							}
						}

						String dataName = prompt.getDataName();
						String instanceSuffix = "";
						TreeReference childInstanceRef = model.getFormDef().getChildInstanceRef(index);
						TreeElement templatePath = model.getFormDef().getInstance().getTemplatePath(childInstanceRef);
						boolean scoreTable = templatePath.getParent().isScoreTable();
						boolean jllGridTable = templatePath.getParent().isJLLGridTable();
						Log.i("CommonUtils", "getNewFormName bScoreCard: " + scoreTable + ", bGrid: " + jllGridTable
								+ ", template.getName:" + templatePath.getName());

						if (!getInstance().isTableElement(templatePath.getParent())) {
							if (!scoreTable && !jllGridTable) {
								// repeated questions are named with their instance numbers, e.g. name(1)(2)
								FormIndex level = index;
								// Instance indexes are zero-based, hence the +1, and the outer
								// level comes first. The second instance of a group inside the
								// first instance gives "name(1)(2)". The loop stops at the first
								// level without an instance index.
								while (level != null && level.getInstanceIndex() != -1) {
									instanceSuffix = instanceSuffix + "(" + (level.getInstanceIndex() + 1) + ")";
									level = level.getNextLevel();
								}
							} else {
								dataName = templatePath.getName();
							}
						} else if (index.getInstanceIndex() == 0) {
							dataName = templatePath.getName();
						}

						String key = dataName + instanceSuffix;
						Log.i("CommonUtils",
								"getNewFormName dataName: " + key + ", " + index.toString() + ", ans: " + answer);

						// Only names from the template are stored; a later question with the same
						// key overwrites an earlier answer.
						if (hashtable.containsKey(key)) {
							if (answer == null) {
								answer = "";
							}
							if (prompt.mTreeElement.bUseCurrentcySymbol && !answer.trim().equals("")) {
								answer = prompt.mTreeElement.currentcySymbol + answer;
							}
							if (controller.getModel().isIndexRelevant(index)) {
								hashtable.put(key, answer);
							} else {
								Log.i("CommonUtils",
										"getNewFormName remove dataName: " + key + " due to relevant FALSE");
								// An irrelevant question drops its key, so its token is left out
								// of the result entirely rather than written as empty.
								hashtable.remove(key);
							}
						}
					}
				}
			} while (index.isInForm());
		} catch (OutOfMemoryError e) {
			Log.i("CommonUtils", "getNewFormName OutOfMemoryError");
		} catch (StackOverflowError e) {
			e.printStackTrace();
			Log.i("CommonUtils", "getNewFormName StackOverflowError");
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Restores the caller's position after the walk. This sits outside the try, so it also
		// runs after a caught error; without it the form would be left wherever the walk stopped.
		controller.jumpToIndex(savedIndex);

		StringBuffer buffer = new StringBuffer();
		if (tokens != null && tokens.length > 0) {
			for (int i = 0; i < tokens.length; i++) {
				String token = tokens[i];
				if (token != null && !token.trim().equals("") && hashtable.containsKey(token.trim())) {
					String value = hashtable.get(token.trim());

					if (token.equals("Date_Created")) {
						// creation date is the value of the root's "start" element
						TreeElement root = model.getFormDef().getInstance().getRoot();
						Date created = null;
						for (int j = 0; j < root.getNumChildren(); j++) {
							TreeElement childAt = root.getChildAt(j);
							if (childAt.getName().equals("start")) {
								created = (Date) childAt.getValue().getValue();
								break;
							}
						}
						// The date is written only when the root has a "start" child with a value;
						// otherwise this token adds nothing.
						if (created != null) {
							String text = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss z").format(created);
							// The shift uses the current zone and DST offsets, not those at
							// creation time. For example, an offset of -18,000,000 ms moves the
							// time back five hours.
							if (options.contains(TimeMarkers.Keys.LOCAL_TIME)) {
								int zoneOffset = Calendar.getInstance().get(Calendar.ZONE_OFFSET);
								long offset = Calendar.getInstance().get(Calendar.DST_OFFSET) + zoneOffset;
								long shifted = created.getTime() + offset;
								text = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss z").format(new Date(shifted));
							}
							buffer.append(text);
							buffer.append(" | ");
						}
						continue;
					}

					// In the customer edition, tokens containing "office_number" are skipped
					// entirely.
					if (!getInstance().isCustomerBrandedApp(context) || !token.toLowerCase().contains("office_number")) {
						if (token.equals("Form_Name")) {
							// In the customer edition, only the first listed title contained in
							// the form title is written. If none match, this token adds nothing.
							if (getInstance().isCustomerBrandedApp(context)) {
								String title = model.getTitle();
								String[] knownTitles = { "Nurse's Shift Note", "Care Plan Addendum", "Home Health Aide",
										"Support Request", "User Guide", "Refer an Employee" };
								for (int j = 0; j < 6; j++) {
									String knownTitle = knownTitles[j];
									if (title.contains(knownTitle)) {
										buffer.append(knownTitle);
										buffer.append(" | ");
										break;
									}
								}
								continue;
							}
							buffer.append(model.getTitle());
							buffer.append(" | ");
						} else if (token.equals("Mobile_Device")) {
							String deviceModel = getDeviceModel(context);
							buffer.append(deviceModel + "/" + getInstance().getDeviceID(context));
							buffer.append(" | ");
						} else {
							buffer.append(value);
							buffer.append(" | ");
						}
					}
				}
			}
		}

		String result;
		if (!buffer.toString().equals("")) {
			String text = buffer.toString();
			// drop the trailing " | "
			result = text.substring(0, text.length() - 3);
		} else {
			result = "";
		}

		// A blank result, including one made only of empty segments, falls back to the default
		// name.
		if (result != null && !result.trim().equals("")) {
			Log.i("CommonUtils", "getNewFormName ret: ".concat(result));
		} else {
			result = defaultName;
			android.device.StringHelpers.logDebug("getNewFormName using default title name due to empty answers ret: ", result,
					"CommonUtils");
		}

		com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoDivided(com.obvovan.ptouch.sdk.printdemo.SharedHelpers.currentTimeMillis() - startTime.getTime(), 1000.0F,
				android.device.StringHelpers.newBuilder("ELAPSED TIME: ", "getNewFormName", ": "), " second(s)", "ElapseTime");

		// Newlines are replaced so the title stays on one line.
		return result.replace("\n", " ");
	}

    /**
     * Builds the notification and registers its channel on every call. Registering a channel id
     * that already exists leaves its importance unchanged. Tapping the notification opens this
     * app's system settings page. An empty or null message is replaced by a default hint in the
     * custom view.
     */
    public final Notification generateServiceNotification(Context context, String message) {
        Log.i("CommonUtils", "generateServiceNotification message: " + message + ", context:" + context.getClass().getSimpleName());

        requestNotificationPermission();

        String appName = context.getString(R.string.app_name);
        String title = appName + " is running";
        int os_version = Build.VERSION.SDK_INT;

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String notificationChannel = context.getPackageName() + "ChannelId";
        String notificationName = context.getPackageName() + "ChannelName";

        Notification notification = null;
        RemoteViews remoteViews = null;
        // From Android 12 (S) onward only the custom view is set. Older versions use a different
        // layout and also set a plain title and text.
        if (os_version >= Build.VERSION_CODES.S) {
            remoteViews = new RemoteViews(context.getPackageName(),
                    R.layout.notification_custom2);

            remoteViews.setTextViewText(R.id.title, title);
            if (message != null && !message.equals("")) {
                remoteViews.setTextViewText(R.id.message, message);
            } else {
                remoteViews.setTextViewText(R.id.message, "Touch for more information or to stop the app");
            }

            notification = new Notification.Builder(context, notificationChannel)
                    .setSmallIcon(R.drawable.notification_icon)
                    .setCustomContentView(remoteViews)
                    .build();
        } else {
            remoteViews = new RemoteViews(context.getPackageName(),
                    R.layout.notification_custom);

            remoteViews.setTextViewText(R.id.title, title);

            if (message != null && !message.equals("")) {
                remoteViews.setTextViewText(R.id.message, message);
            } else {
                remoteViews.setTextViewText(R.id.message, "Touch for more information or to stop the app");
            }

            notification = new Notification.Builder(context, notificationChannel)
                    .setSmallIcon(R.drawable.notification_icon)
                    .setContentTitle(title)
                    .setCustomContentView(remoteViews)
                    .setContentText(message)
                    .build();
        }

        NotificationChannel channel = new NotificationChannel(notificationChannel, notificationName, NotificationManager.IMPORTANCE_HIGH);
        notificationManager.createNotificationChannel(channel);

        Log.i("CommonUtils", "generateServiceNotification createNotificationChannel SDK:" + os_version);
        Intent appSettingsIntent = new Intent();
        appSettingsIntent.setAction(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package",
                context.getPackageName(), null);

        appSettingsIntent.setData(uri);
        // FLAG_IMMUTABLE is required for PendingIntents from Android 12 onward. Creating one
        // without a mutability flag throws there.
        PendingIntent appSettingsPendingIntent = PendingIntent.getActivity(context, 0, appSettingsIntent, PendingIntent.FLAG_IMMUTABLE);
        notification.contentIntent = appSettingsPendingIntent;

        return notification;
    }

    /**
     * Returns a two-element Vector. Element 0 holds a {projectId, formId} pair for every record
     * that has both ids, including records already dispatched. Element 1 holds one 13-field array
     * per new usable record. If the sync list file is missing or cannot be parsed, both lists are
     * empty.
     */
    public final Vector getNewRecords(boolean bUpdateForm) {
        String urlxml;
        String projectId;
        String projectName;
        String formId;
        String recordName;
        String formKey;
        ArrayList<String[]> newrecords = new ArrayList<String[]>();
        ArrayList<String[]> projectformlist = new ArrayList<String[]>();
        ArrayList<String> addedFormList = new ArrayList<String>();
        Vector ret = new Vector();

        File f = new File(StoragePaths.formlistDir + "dispatch_synclist.xml");

        if (f.exists()) {
            FileDbAdapter fda = new FileDbAdapter(appContext);
            fda.openReadOnly();

            Document d = null;
            try {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                d = db.parse(f);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The adapter is released on both paths: after the loop when parsing succeeded, and
            // straight away when it failed.
            if (d != null) {
                try {
                    NodeList records = d.getElementsByTagName("record");
                    int count = records.getLength();

                    projectformlist = new ArrayList<String[]>();

                    for (int i = 0; i < count; i++) {
                        // Each record is handled in its own try block. If a required attribute is
                        // absent (url, projectId, projectName, formId, formName, recordName,
                        // formKey or id), getNamedItem returns null and the NullPointerException
                        // skips only that record.
                        try {
                            Node record = records.item(i);
                            NamedNodeMap r = record.getAttributes();

                            urlxml = r.getNamedItem("url").getNodeValue();
                            projectId = r.getNamedItem("projectId").getNodeValue();
                            projectName = r.getNamedItem("projectName").getNodeValue();
                            formId = r.getNamedItem("formId").getNodeValue();
                            String formName = r.getNamedItem("formName").getNodeValue();
                            recordName = r.getNamedItem("recordName").getNodeValue();

                            // Optional attributes default to "" so the record array never holds
                            // null for them.
                            String startTime = "";
                            if (r.getNamedItem("startTime") != null) {
                                startTime = r.getNamedItem("startTime").getNodeValue();
                            }
                            String endTime = "";
                            if (r.getNamedItem("endTime") != null) {
                                endTime = r.getNamedItem("endTime").getNodeValue();
                            }
                            String sequence = "";
                            if (r.getNamedItem("sequence") != null) {
                                sequence = r.getNamedItem("sequence").getNodeValue();
                            }
                            String scheduleSubmitDate = "";
                            if (r.getNamedItem("scheduleSubmitDate") != null) {
                                scheduleSubmitDate = r.getNamedItem("scheduleSubmitDate").getNodeValue();
                            }
                            String timezone = "";
                            if (r.getNamedItem("timezone") != null) {
                                timezone = r.getNamedItem("timezone").getNodeValue();
                            }
                            String status = "";
                            if (r.getNamedItem("status") != null) {
                                status = r.getNamedItem("status").getNodeValue();
                            }

                            // Text inside the record element takes precedence over the recordName
                            // attribute. When both are empty, the form name is used instead.
                            int children = record.getChildNodes().getLength();
                            if (children > 0) {
                                recordName = record.getChildNodes().item(0).getNodeValue();
                            }

                            Log.i("CommonUtils", "getNewRecord recordName:" + recordName + ", timezone:" + timezone + " sequence" + sequence + " scheduleSubmitDate: " + scheduleSubmitDate);
                            if (recordName == null || recordName.equals("")) {
                                recordName = formName;
                            }

                            formKey = r.getNamedItem("formKey").getNodeValue();
                            String smsKey = r.getNamedItem("id").getNodeValue();

                            // Both lists are built from these per-record arrays, so callers index
                            // into them by position. Keep the field order of the 13-element arrays
                            // identical in all three add calls.
                            if (projectId != null && !projectId.equals("") && formId != null && !formId.equals("")) {
                                projectformlist.add(new String[] {projectId, formId});

                                Cursor mCursor = fda.queryDispatchEntries(projectId, formId, smsKey);

                                try {
                                    // A count of zero means no dispatch entry exists yet for this
                                    // project, form and smsKey. Only then is the record treated as
                                    // new.
                                    if (mCursor.getCount() == 0) {
                                        formName = r.getNamedItem("formName").getNodeValue();
                                        Log.d("CommonUtils", "getNewRecord  formname:" + formName + " ~ " + recordName
                                                + ", projectid:" + projectId + ", projectname:" + projectName + ", formid:" + formId + ", formkey:" + formKey + ", bUpdateForm:" + bUpdateForm);

                                        if (bUpdateForm) {
                                            // check if new form needed
                                            if (!addedFormList.contains(projectId + formKey)) {
                                                Log.i("CommonUtils", "getNewRecord form NEEDED: " + formName + "-" + projectId + "-" + formKey);
                                                FormSynchronizerTask task = new FormSynchronizerTask();
                                                task.context = appContext;
                                                if (task.downloadOneForm(urlxml, projectId, projectName, formId, recordName, formKey, smsKey)) {
                                                    // form downloaded into local directory
                                                    addedFormList.add(projectId + formKey);
                                                    Log.i("CommonUtils", "getNewRecord 2-added url: " + urlxml);
                                                    newrecords.add(
                                                            new String[] {urlxml, projectId, projectName, formId, recordName, formKey, smsKey, timezone, status, startTime, endTime, sequence, scheduleSubmitDate});
                                                }
                                            } else if (existsInDatabase(projectId, formId, formKey)) {
                                                Log.i("CommonUtils", "getNewRecord 1-added url: " + urlxml);
                                                newrecords.add(
                                                        new String[] {urlxml, projectId, projectName, formId, recordName, formKey, smsKey, timezone, status, startTime, endTime, sequence, scheduleSubmitDate});
                                            } else {
                                                Log.e("CommonUtils", "getNewRecord 1-checkExistFormPath:" + false);
                                            }
                                        } else {
                                            if (existsInDatabase(projectId, formId, formKey)) {
                                                Log.i("CommonUtils", "getNewRecord 3-added url: " + urlxml);
                                                newrecords.add(
                                                        new String[] {urlxml, projectId, projectName, formId, recordName, formKey, smsKey, timezone, status, startTime, endTime, sequence, scheduleSubmitDate});
                                            } else {
                                                Log.e("CommonUtils", "getNewRecord 3-checkExistFormPath:" + false);
                                            }
                                        }
                                    } else {
                                        Log.e("CommonUtils", "getNewRecord record has been existed: smsKey" + smsKey);
                                    }
                                } finally {
                                    mCursor.close();
                                }

                            } else {
                                Log.e("CommonUtils", "getNewRecord project or form is null !");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e("CommonUtils", "getNewRecord - Loading record error at " + i);
                        }
                    }
                } finally {
                    fda.release();
                }
            } else {
                fda.release();
            }
        }

        ret.add(projectformlist);
        ret.add(newrecords);
        return ret;
    }

    public final Hashtable<String, DispatchRecallRecord> getDispatchRecallRecords(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("DISPATCH_RECALL_PREFS_NAME", Context.MODE_PRIVATE);
        Hashtable<String, DispatchRecallRecord> records = new Hashtable<>();
        // Each key in the prefs file is reloaded as a full record. Null keys are skipped.
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            if (entry.getKey() != null) {
                DispatchRecallRecord record = getDispatchRecallRecord(context, entry.getKey());
                // records whose acknowledgement failed are left out
                if (!"ACK_FAILED".equals(record.getStatus())) {
                    records.put(entry.getKey(), record);
                }
            }
        }
        return records;
    }

    /**
     * Returns 0 without touching any files while storage migration runs, when schedule is 0 or
     * negative, or when external storage is unusable. Otherwise it returns the count from
     * deleteOldFiles. The migration check happens before the lock is taken.
     */
    public final int schedulePurge(String tag, File dir, final FileFilter filter,
                              final long schedule) {
        int cleanedFilesCount = 0;
        if (InternalStorageMigrator.inProgress) {
            Log.i("CommonUtils", tag.concat(": SKIP, migrating"));
            return 0;
        }

        // Holding the shared lock means purges never run their deletion at the same time as each
        // other.
        synchronized (lock) {
            Log.i("CommonUtils", tag + " schelduled in: " + schedule + " days");
            if (schedule > 0) {
                if (!FileUtils.isExternalStorageUsable()) {
                    return 0;
                }

                // only files matching the filter and older than the schedule (in days)
                return deleteOldFiles(tag, dir, new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        // The schedule is in days. For example, 60 days is 60 * 86,400,000 =
                        // 5,184,000,000 ms, so a file is removed only after it has gone unmodified
                        // for longer than that.
                        return filter.accept(file)
                                && System.currentTimeMillis() - file.lastModified() > schedule * 24L * 60L * 60L * 1000L;
                    }
                });
            } else {
                Log.i("CommonUtils", tag.concat(": DO NOT PURGE!"));
            }
        }
        return cleanedFilesCount;
    }

    public final void purgeMobileAppLogs(Context context) {
        final String appName = context.getResources().getString(R.string.app_name);
        // A null directory is passed through unchanged when no external log path is set.
        File dir = StoragePaths.logcatDir != null ? new File(StoragePaths.logcatDir) : null;

        FileFilter ff = new FileFilter() {
            @Override
            public boolean accept(File file) {

                if (file != null) {
                    String filename = file.getName();
                    // Matches files whose names contain the app name and an underscore. Names
                    // containing "_1." are always kept.
                    return filename.contains(appName) && filename.contains("_") && !filename.contains("_1.");
                }

                return false;
            }
        };

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The preference is stored as a string and defaults to 60 days.
        Long schedule = Long.valueOf(prefs.getString("purge_mobile_app_logs_schedule", "60"));
        schedulePurge("purgeMobileAppLogs", dir, ff, schedule);
    }

    public final void getDeviceStatus(String urlPath) throws Exception {
        File fileDownload = null;
        String deviceStatusFile = BaseDeviceStatusActivity.deviceStatusFilePath;
        // Any earlier copy at the status file path is removed before downloading to that same
        // path.
        if (deviceStatusFile != null && new File(deviceStatusFile).exists()) {
            fileDownload = new File(deviceStatusFile);
            fileDownload.delete();
        }

        try {
            // The parsed value is not used here. Failures are logged and rethrown to the caller.
            if (downloadFileToTemp(urlPath, deviceStatusFile, null, 60000)) {
                FileInputStream instream = new FileInputStream(deviceStatusFile);
                StringBuffer buffer = new StringBuffer("");
                byte[] b = new byte[1024];
                int readFile = 0;
                while ((readFile = instream.read(b)) != -1) {
                    buffer.append(new String(b, 0, readFile));
                }

                Log.i("CommonUtils", "getContosoDeviceStatus textJson:" + buffer.toString());

                JSONObject deviceStatusObj = new JSONObject(buffer.toString());
                if (!deviceStatusObj.isNull("deviceStatus")) {
                    deviceStatusObj.getString("deviceStatus");
                }

                instream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

        Log.i("CommonUtils", "getContosoDeviceStatus Response code:" + ", url:" + urlPath);
    }

    public final void purgeMobileAppStartLogs(Context context) {
        // Create a FileFilter using the report start name
        FileFilter ff = new FileFilter() {
            @Override
            public boolean accept(File file) {

                if (file == null) {
                    return false;
                }

                String filename = file.getName();

                return filename.contains("ReportStart");
            }
        };

        // Before migration or login, start reports are purged after 1 day. Once migrated or logged
        // in, the user's log purge schedule applies, which defaults to 60 days.
        Long schedule = 1L;
        boolean loggedIn = (new InternalStorageMigrator(context).isMigratedOrLoggedIn());
        if (loggedIn) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            schedule = Long.valueOf(prefs.getString("purge_mobile_app_logs_schedule", "60"));
        }

        // purge external storage
        Context c = new ContextWrapper(context);
        // The same filter and schedule run on both external and internal app storage.
        File externalDir = c.getExternalFilesDir("");
        schedulePurge("purgeMobileAppStartLogs", externalDir, ff, schedule);

        // purge internal storage
        File obsoleteDir = context.getFilesDir();
        schedulePurge("purgeMobileAppStartLogs internal", obsoleteDir, ff, schedule);
    }

    /**
     * Returns the stored timeout in milliseconds. If no value is stored yet, a background fetch is
     * started, but this call still returns 0. A non-numeric value also returns 0.
     */
    public final int getTimeOut(Context context) {
        SharedPreferences prefTimeOut = context.getSharedPreferences("BAYADA_TIMEOUT", Context.MODE_PRIVATE);
        String timeOutStr = prefTimeOut.getString("BAYADA_TIMEOUT", "");
        if (timeOutStr.equals("")) {
            new GetTimeoutAsyncTask(context).execute();
        }

        Log.d("CommonUtils", "getContosoTimeOut timeOutStr:".concat(timeOutStr));

        int timeOut;
        try {
            timeOut = Integer.parseInt(timeOutStr.trim());
        } catch (NumberFormatException e) {
            return 0;
        }

        // minutes to milliseconds
        return timeOut * 60000;
    }

    /**
     * Looks up the sms_key column for the given file. Returns "" when no row matches or the query
     * fails. The cursor is closed and the adapter released on every path.
     */
    public final String getRecordKey(String fileName) {
        String recordKey = "";

        Cursor mCursor = null;

        FileDbAdapter fda = new FileDbAdapter(appContext);
        fda.openReadOnly();

        try {
            mCursor = fda.queryFileDetails(fileName, null);

            if (mCursor.getCount() > 0) {
                recordKey = mCursor.getString(mCursor.getColumnIndex("sms_key"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mCursor != null && !mCursor.isClosed()) {
                mCursor.close();
            }

            fda.release();
        }

        Log.i("CommonUtils", "getRecordKey " + fileName + ", recordKey:" + recordKey);

        return recordKey;
    }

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
                        context.getSharedPreferences("DISPATCH_RECALL_CURRENT_RECORD", Context.MODE_PRIVATE)
                        .getString("DISPATCH_RECALL_CURRENT_RECORD", ""));
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                context.startActivity(intent);
            } else {
                for (String key : (Set<String>) hashtable.keySet()) {
                    DispatchRecallRecord record = (DispatchRecallRecord) hashtable.get(key);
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
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    notification.contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                    notification.defaults = -1;
                    notification.flags |= 0x20;
                    AppUtils instance = AppUtils.instance;
                    // Each notification gets the next id from a stored counter
                    SharedPreferences sharedPreferences = context.getSharedPreferences("DISPATCH_RECALL_NOTIFICATION",
                            Context.MODE_PRIVATE);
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
        String path = BaseDeviceStatusActivity.deviceStatusFilePath;
        try {
            if (!new File(path).exists()) {
                updatePartnerApiDevice(context);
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
                    SharedPreferences.Editor editor = context.getSharedPreferences("ROLEID", Context.MODE_PRIVATE).edit();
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
            final Context dialogContext = context;
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                // The install button opens the store search for the advanced barcode scanner
                public void onClick(DialogInterface dialogInterface, int which) {
                    dialogInterface.dismiss();
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        try {
                            dialogContext.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://search?q=pdf417%20barcode%20scanner")));
                        } catch (ActivityNotFoundException e) {
                            Log.e("CommonUtils", "checkBarcodeScanner no store app: " + e);
                        }
                    }
                }
            };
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
                new Thread(new Runnable() {
                    // requestLocationUpdates needs a looper on the requesting thread; it quits once
                    // the wait below is over
                    public void run() {
                        Looper.prepare();
                        captureLocation2();
                        final Looper looper = Looper.myLooper();
                        new Handler(looper).postDelayed(new Runnable() {
                            public void run() {
                                looper.quitSafely();
                            }
                        }, 11000L);
                        Looper.loop();
                    }
                }).start();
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
                cursor = db.fetchMobiles();
                if (cursor.getCount() > 0) {
                    String storedPhone = cursor.getString(cursor.getColumnIndex("phonenumber"));
                    String storedPin = cursor.getString(cursor.getColumnIndex("pin"));
                    String storedNickname = cursor.getString(cursor.getColumnIndex("nickname"));
                    String storedMobileKey = cursor.getString(cursor.getColumnIndex("mobilekey"));
                    phoneNumber = KeyStoreCrypto.instance.decrypt(storedPhone);
                    pin = KeyStoreCrypto.instance.decrypt(storedPin);
                    nickname = KeyStoreCrypto.instance.decrypt(storedNickname);
                    mobileKey = KeyStoreCrypto.instance.decrypt(storedMobileKey);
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
                    db.close2();
                }
            }
            JSONStringer stringer = new JSONStringer();
            MultipartRequest request = new MultipartRequest(url, 5000, 5000);
            try {
                stringer.object().key("encrypt_mobile").value(true)
                        .key("mobileNumber").value(FormEncryption.encryptDefault(phoneNumber)).key("mobilePin").value(FormEncryption.encryptDefault(pin))
                        .key("mobileNickname").value(nickname).key("mobileOs").value(Build.VERSION.RELEASE)
                        .key("mobileApp").value(versionName).key("mdtaccount")
                        .value(getMdtAccount(appCtx)).key("mobileOsType").value("Android").key("deviceModel")
                        .value(Build.MODEL).key("mobileOsName").value("ANDROID").key("real_timezone")
                        .value(String.valueOf(Calendar.getInstance().get(15) / 60000)).key("deviceId")
                        .value(getDeviceID(appCtx)).key("PN_DEVICE_ID").value(GCMUtils.getFirebaseToken());
                if (isDeviceAccountApp(appCtx)) {
                    stringer.key("fnId").value("NES");
                }
                String carrierName = getEncodedCarrierName(appCtx);
                stringer.key("CarrierNetwork").value(carrierName);
                stringer.endObject();
                request.writeRawBody(stringer.toString());
                Log.i("CommonUtils", "checkAccount: " + stringer);
                request.execute();
                int responseCode = request.getResponseCode();
                Log.i("CommonUtils", "checkAccount Response code:" + responseCode);
                if (responseCode == 200) {
                    String response = request.getResponseText();
                    if (StringUtils.isNullOrEmpty(response)) {
                        return 900;
                    }
                    JSONObject accountJson = new JSONObject(response);
                    FormEncryption.instance.setAccountJson(accountJson);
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
                                FormEncryption.encryptDefault((String) accountJson.get("firebaseToken"));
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
                                    .value(FormEncryption.encryptDefault(phoneNumber)).key("mobilePin").value(FormEncryption.encryptDefault(pin))
                                    .key("mobileNickname").value(nickname).key("mobileOs")
                                    .value(Build.VERSION.RELEASE).key("mobileApp").value(versionName)
                                    .key("mdtaccount").value(accounts.getString(i)).key("mobileOsType")
                                    .value("Android").key("deviceModel").value(Build.MODEL).endObject();
                            Log.i("CommonUtils", "checkAccount in account list: " + accountStringer.toString());
                            MultipartRequest accountRequest = new MultipartRequest(url);
                            accountRequest.writeRawBody(accountStringer.toString());
                            handleJsonStringer(accountStringer);
                            accountRequest.execute();
                            int accountResponseCode = accountRequest.getResponseCode();
                            if (accountResponseCode == 200) {
                                String accountResponse = accountRequest.getResponseText();
                                if (!StringUtils.isNullOrEmpty(accountResponse)) {
                                    JSONObject candidateJson = new JSONObject(accountResponse);
                                    Log.i("CommonUtils", "jsonRes2 :" + candidateJson.toString());
                                    if (candidateJson.has("MobileAppVersion")) {
                                        String latestVersion = candidateJson.getString("MobileAppVersion");
                                        Log.i("CommonUtils", "Latest Mobile App Version " + latestVersion);
                                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(appCtx)
                                                .edit();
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
                                ServerSettingsApplier.storeTemporarySettings(accountJson, settings);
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
                        ServerSettingsApplier.storeTemporarySettings(accountJson, settings);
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
                        setMobileRetrieveIsReadOnly(appCtx, retrieveReadOnly);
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
            throw sneakyThrow(t);
        }
    }

    /**
     * Shows a dialog in place of a toast and closes it through a delayed callback after time
     * milliseconds.
     */
    public final void showToast(Context context,
                                String toastMessage,
                                int time) {
        final Dialog toast = new Dialog(context);
        toast.requestWindowFeature(Window.FEATURE_NO_TITLE);

        final LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View customToastView = inflater.inflate(R.layout.toast_view2, null);
        TextView msg = (TextView) customToastView.findViewById(R.id.message);
        msg.setText(toastMessage);
        toast.setContentView(customToastView);
        toast.getWindow().setBackgroundDrawableResource(
                R.drawable.custom_toast_background);
        toast.show();
        toast.setCancelable(true);
        // The no-argument Handler binds to the calling thread's looper, so this must run on a
        // thread that has one, normally the UI thread.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (toast.isShowing()) {
                    toast.dismiss();
                }
            }
        }, time);
    }

    /**
     * Returns 0 without any request when no phone number or IMEI is available. Otherwise it
     * returns the raw HTTP code. Request errors are printed and rethrown.
     */
    public final int checkDeviceAccount(Context mContext, String account) {
        Log.i("CommonUtils", "checkNorthwindAccount context: " + mContext);
        if (mContext == null) {
            mContext = appContext;
        }
        if (!hasPhoneNumberOrIMEI(mContext)) {
            return 0;
        }
        String url = "https://device-api.example/api/DeviceManagementApi/Device/Decode/" + getEncodedAccount(getPhoneNumber(mContext)) + "/" + account;
        try {
            MultipartRequest multipartRequest = new MultipartRequest(url, HttpConnUtil.METHOD.GET);
            multipartRequest.execute();
            int responseCode = multipartRequest.responseCode;
            Log.i("CommonUtils", "checkNorthwindAccount Response code:" + responseCode + ", url:" + url);
            // Only a 200 reply triggers the device status update. Other codes are just logged and
            // returned.
            if (responseCode == 200) {//results
                String updateUrl = "https://device-api.example/api/DeviceManagementApi/DeviceUpdate/" + "/" + getEncodedAccount(getPhoneNumber(mContext)) + "/" + account;
                AppUtils utils = AppUtils.instance;
                utils.getDeviceStatus(updateUrl);
                Log.i("CommonUtils", "checkNorthwindAccount  , status:--> Response code:" + responseCode + ", officeID:" + utils.readOfficeId(mContext));
            } else if (responseCode == 400) {
                Log.i("CommonUtils", "checkNorthwindAccount Response code:" + responseCode + ", Login not permitted because device unassigned client");
            } else if (responseCode == 404) {
                Log.i("CommonUtils", "checkNorthwindAccount Response code:" + responseCode + ", Login failed because CaregiverID is not found");
            }
            return responseCode;
        } catch (Exception e) {
            e.printStackTrace();
            throw sneakyThrow(e);
        }
    }

    /**
     * True when at least one file row matches the form id, version and user. The query runs under
     * this object's lock. The cursor and adapter are closed even if counting throws.
     */
    public final boolean existsInDatabase(String formId, String formVersion, String username) {
        boolean result = false;
        FileDbAdapter fda = new FileDbAdapter(appContext);
        fda.openReadOnly();
        try {
            synchronized (this) {
                Cursor cur = fda.fetchFileByFormKey(formId, formVersion, username);
                try {
                    result = (cur.getCount() != 0);
                } finally {
                    cur.close();
                }
            }
        } finally {
            fda.release();
        }
        return result;
    }

    /**
     * Only asks on API 33 and later, and at most once per process. It asks nothing when there is
     * no visible activity and appContext is not a live Activity. Every exception is swallowed.
     */
    public final void requestNotificationPermission() {
        try {
            ActivityTracker tracker = ActivityTracker.instance;
            Activity visible = tracker != null ? tracker.getCurrentActivity() : null;
            Log.i("CommonUtils", "requestNotificationPermissionIfNeed : " + appContext + ", visible: " + visible);
            if (visible == null) {
                if (!(appContext instanceof Activity) || ((Activity) appContext).isFinishing()) {
                    return;
                }
            }

            Activity mActivity = visible != null ? visible : (Activity) appContext;
            // Climbs to the outermost activity so the permission request is made on it rather than
            // on an embedded child.
            while (mActivity.getParent() != null) {
                mActivity = mActivity.getParent();
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Check if the permission is already granted
                if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.POST_NOTIFICATIONS)
                        == PackageManager.PERMISSION_GRANTED) {
                    Log.i("CommonUtils", "requestNotificationPermissionIfNeed : PERMISSION_GRANTED");
                    return;
                }

                // Ask only once per process
                if (initialized) {
                    Log.i("CommonUtils", "requestNotificationPermissionIfNeed already asked in this process");
                    return;
                }
                // Set before the request, so a denied or dismissed prompt is not shown again until
                // the process restarts.
                initialized = true;

                // Permission is not granted, so request it
                Log.i("CommonUtils", "requestNotificationPermissionIfNeed requestPermissions on " + mActivity.getClass().getSimpleName());
                ActivityCompat.requestPermissions(mActivity,
                        new String[]{Manifest.permission.POST_NOTIFICATIONS}, 36);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Tries one download when the banner file is missing and reads the file again only on a 200
     * reply. Returns null if the image cannot be loaded, including on OutOfMemoryError.
     */
    public final Bitmap getTabletBrandingBitmap(Context context) {
        Bitmap bitmap_image = null;
        File image_file;
        try {
            image_file = new File(StoragePaths.brandingDir + "tablet_graphic.jpg");
            if (image_file.exists()) {
                bitmap_image = loadBitmapFromFile(image_file.getAbsolutePath());
            } else {
                Log.e("CommonUtils", "getTableBrandingBitmap image not exist :" + image_file.getAbsolutePath());
                int resposeCode = downloadTabletBrandingGraphic(context);
                if (resposeCode == 200) {
                    Log.i("CommonUtils", "getTabletBrandingBitmap re-download banner image successfully !");
                    if (image_file.exists()) {
                        bitmap_image = loadBitmapFromFile(image_file.getAbsolutePath());
                    }
                }
            }
        } catch (OutOfMemoryError e) {
            Log.i("CommonUtils", "getTableBrandingBitmap error :");
            e.printStackTrace();
        } catch (Exception e) {
            Log.i("CommonUtils", "getTableBrandingBitmap error :");
            e.printStackTrace();
        }
        return bitmap_image;
    }

    /**
     * Every key in the recall preferences file is treated as a record id, and each record is set
     * back to "RECALL".
     */
    public final void resetStatusDispatchRecallRecords(Context context) {
        //Reset all status Recall
        Map<String, ?> mapPreferences = context.getSharedPreferences("DISPATCH_RECALL_PREFS_NAME", Context.MODE_PRIVATE).getAll();
        for (Map.Entry<String, ?> entry : mapPreferences.entrySet()) {
            if (entry.getKey() != null) {
                DispatchRecallRecord dispatchRecallRecord = getDispatchRecallRecord(context, entry.getKey());
                dispatchRecallRecord.setStatus("RECALL");
                saveDispatchRecallRecord(context, dispatchRecallRecord);
            }
        }
        Log.i("CommonUtils", "resetStatusDispatchRecallRecords");
    }

    public final void logActionInfo(Context context, String action, String info) {
        // Logs nothing for apps other than the caregiver app.
        if (isCustomerBrandedApp(appContext)) {
            if (appContext == null) {
                appContext = context;
            }
            String caregiverId = getCaregiverId(appContext);
            String deviceId = getDeviceIdOrMac(appContext);
            Log.i("CommonUtils", PARTNER_INFO_IN_ACTION + " action:" + action + ", IMEI/DeviceID: " + deviceId + ", caregiverId: " + caregiverId + ", infos:" + info);
        }
    }

    /**
     * Returns true only when the record's "org" form marks a bind with encrypt="true()" and the
     * record may not be viewed here. A missing or unparsable file, no database row, an empty
     * sms_key or any query error gives false.
     */
    public final boolean isDispatchEncryptedRecord(String instanceDir) {
        boolean result = false;
        Document doc = null;
        // The file name is appended to instanceDir as is, with no separator added.
        File orgFile = new File(instanceDir + "org");
        if (orgFile.exists()) {
            try {
                DocumentBuilderFactory factory = XFormParser.noExternalEntities(DocumentBuilderFactory.newInstance());
                // Entity references are left unexpanded while parsing the record's form file.
                factory.setExpandEntityReferences(false);
                doc = factory.newDocumentBuilder().parse(orgFile);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            Log.i("CommonUtils", "isEncryptedRecord file not existed:" + orgFile.getAbsolutePath());
        }
        boolean isRecordEncrypt = false;
        if (doc != null) {
            NodeList bindList = doc.getElementsByTagName("bind");
            for (int i = 0; i < bindList.getLength(); i++) {
                NamedNodeMap namedNodeMap = bindList.item(i).getAttributes();
                if (namedNodeMap.getNamedItem("encrypt") != null) { //View encrypted data is true, use stored-sms key to view
                    if (namedNodeMap.getNamedItem("encrypt").getNodeValue().equals("true()")) {
                        isRecordEncrypt = true;
                        break;
                    }
                }
            }
        }
        Log.i("CommonUtils", "isEncryptedRecord " + orgFile.getAbsolutePath() + ", ret:" + isRecordEncrypt);
        if (isRecordEncrypt) {
            result = true;
            Cursor cursor = null;
            FileDbAdapter adapter = new FileDbAdapter(appContext);
            adapter.openReadOnly();
            try {
                cursor = adapter.queryFileDetails(instanceDir, null);
                if (cursor.getCount() > 0) { //In case file name existed, get data from database
                    String smsKey = cursor.getString(cursor.getColumnIndex("sms_key"));
                    if (smsKey != null && !smsKey.equals("")) {
                        // Records under this folder stay encrypted unless encrypted fields may be viewed and MFA is on
                        boolean viewBlocked = instanceDir.contains(StoragePaths.instancesDir)
                                && (!FormEncryption.isViewEncryptedFields(appContext, getAccountName(appContext))
                                || !FormEncryption.isMfaEnabled(appContext));
                        if (!viewBlocked) {
                            // Outside the instances folder, dispatch records open only with MFA
                            // on. Records in any other folder open whenever viewing is not
                            // blocked.
                            if (instanceDir.contains(StoragePaths.dispatchDir)) {
                                if (FormEncryption.isMfaEnabled(appContext)) {
                                    result = false;
                                }
                            } else {
                                result = false;
                            }
                        }
                    } else {
                        result = false;
                    }
                } else {
                    result = false;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                result = false;
            } finally {
                // The nested finally releases the adapter even when closing the cursor throws.
                try {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                } finally {
                    adapter.release();
                }
            }
        }
        Log.i("CommonUtils", "isRetrieveDispatchEncryptedRecord " + instanceDir + ", ret:" + result);
        return result;
    }

    /**
     * Walks every question from the start of the form and restores the caller's index afterwards.
     * Each category maps to {sum of highest choice scores, sum of selected scores, order of first
     * appearance}. Two select-one questions in category "A", one with best choice 5 and answer 4,
     * the other with best 3 and answer 1, give {8.0, 5.0, 0.0}.
     */
    public final Hashtable<String, float[]> scoreAnswers(String formPath,
                                                         FormEntryController fc) {
        // remember the current index to restore it after scoring
        FormIndex currentFormIndex = fc.model.currentIndex;

        // Scoring moves the controller's position, so the saved index is jumped back to before
        // returning.
        fc.jumpToIndex(FormIndex.createBeginningOfFormIndex());

        FormDef.IncrementCondition scoreFilter = new FormDef.IncrementCondition() {
            // Only questions can carry scores
            public boolean passed(Vector indexes, Vector multiplicities, Vector elements, FormDef form) {
                int last = indexes.size() - 1;
                return last >= 0 && elements.elementAt(last) instanceof QuestionDef;
            }
        };
        Hashtable<String, float[]> scoreboard = new Hashtable<String, float[]>();

        FormEntryModel mFormEntryModel = fc.model;
        FormIndex currentIndex = mFormEntryModel.currentIndex;
        int relevantCount = 0;
        // The index is advanced before it is checked, so the beginning-of-form index is never
        // scored. The loop ends once the index leaves the form.
        do {
            FormDef formDef = mFormEntryModel.formDef;
            // Release builds step only through indexes accepted by the filter. Other builds visit
            // every index.
            if (AppConstants.isRelease) {
                currentIndex = formDef.incrementIndexByCondition(currentIndex, scoreFilter);
            } else {
                currentIndex = formDef.incrementIndex(currentIndex);
            }
            if (mFormEntryModel.getElementType(currentIndex) == FormEntryController.EVENT_QUESTION && mFormEntryModel.isIndexRelevant(currentIndex)) {
                FormEntryPrompt currentPrompt = mFormEntryModel.getQuestionPrompt(currentIndex);
                // 2: select-one control
                if (currentPrompt.getControlType() == 2) {
                    TreeElement element = currentPrompt.mTreeElement;
                    if (element.category != null) {
                        Vector selectChoices = currentPrompt.getSelectChoices();
                        // start below any possible choice score
                        float highestScore = -9.223372E18F;
                        String score = "";
                        // A choice whose score does not parse throws before the answer match
                        // below, so it counts for neither the maximum nor the selected score.
                        for (int i = 0; i < selectChoices.size(); i++) {
                            try {
                                highestScore = Math.max(highestScore, Double.valueOf(((SelectChoice) selectChoices.get(i)).getScore()).floatValue());
                                if (currentPrompt.getAnswerValue() != null && ((SelectChoice) selectChoices.get(i)).getValue()
                                        .equals(((Selection) currentPrompt.getAnswerValue().getValue()).getValue())) {
                                    // The selected score is only taken after it parsed in the line
                                    // above, so any stored highestScore is at least the selected
                                    // score and the start value never reaches the scoreboard.
                                    score = ((SelectChoice) selectChoices.get(i)).getScore();
                                }
                            } catch (Exception e) {
                                if (AppConstants.isOffline) {
                                    Log.i("CommonUtils", "scoreAnswers MOVE ON: item value is not number !");
                                }
                            }
                        }
                        if (AppConstants.isOffline) {
                            Log.i("CommonUtils", "scoreAnswers category: " + element.category + ", score: " + score + ", highestValue: " + highestScore);
                        }
                        // Unanswered questions, or answers scored "N/A", add nothing, not even
                        // their highest score.
                        if (!score.equals("N/A") && !score.equals("")) {
                            float sc2 = 0.0F;
                            try {
                                sc2 = Double.valueOf(score).floatValue();
                            } catch (Exception ex) {
                            }
                            // relevantCount rises only when a new category appears, so the third
                            // entry is that category's first-seen position, kept as a float.
                            if (!scoreboard.containsKey(element.category)) {
                                float[] scorelist = {highestScore, sc2, relevantCount};
                                relevantCount++;
                                scoreboard.put(element.category, scorelist);
                            } else {
                                float[] cscores = scoreboard.get(element.category);
                                cscores[0] = cscores[0] + highestScore;
                                cscores[1] = cscores[1] + sc2;
                                scoreboard.put(element.category, cscores);
                            }
                        }
                    }
                }
            }
        } while (currentIndex.isInForm());

        //Return to last saved index
        fc.jumpToIndex(currentFormIndex);
        return scoreboard;
    }

    /**
     * Logs the action together with the device id and, for caregiver apps, the caregiver id.
     *
     * @param action
     */
    public final void traceInfoInAction(Context context, String action) {
        if (appContext == null) {
            appContext = context;
        }
        String caregiverId = getCaregiverId(appContext);
        String deviceId = getDeviceIdOrMac(appContext);
        Log.i("CommonUtils", "traceInfoInAction action:" + action
                + ", IMEI/DeviceID: " + deviceId + (isCustomerBrandedApp(appContext) ? ", caregiverId: " + caregiverId : ""));
    }

    /*
     * Get assigned dispatchQueue ids
     */
    public final Vector<String> getDispatchQueue() {
        Vector<String> dispatchQueue = null;
        if (DataCenterConfig.activeFlags[0] && downloadTask != null) {  // blob flow
            dispatchQueue = downloadTask.getSingleIdQueue();
        }
        Log.i("CommonUtils", "getDispatchQueue ret:" + dispatchQueue);
        return dispatchQueue;
    }

    /*
     * Tell the server that the given dispatch records were received
     */
    public final void sendBulkDispatchStatusReceived(String dispatchIDs, String mobilekey) {
        // Only the empty string returns early. The server is given the ids exactly as passed.
        if ("".equals(dispatchIDs)) {
            Log.i("CommonUtils", "sendBulkDispatchStatusReceivedToServer return due to no key");
            return;
        }
        String urlServer = null;
        try {
            String params = "&recordKeys=" + dispatchIDs + "&status=Received&mobileKey=" + mobilekey;
            urlServer = getDataCenterUrl(appContext) + "/updateDispatchsStatus?fnID=updateStatus" + params;
            Log.i("CommonUtils", "sendBulkDispatchStatusReceivedToServer Url ::" + urlServer);
            try {

                MultipartRequest multipartRequest = new MultipartRequest(urlServer);
                multipartRequest.execute();
                int responseCode = multipartRequest.responseCode;
                Log.i("CommonUtils", "sendBulkDispatchStatusReceivedToServer Response code:" + responseCode);
                // Replies are only logged. Nothing is retried or returned, so a failed status
                // update is lost. 901 is a server-specific code for a deleted record.
                if (responseCode == 200) {
                    String responseBody = multipartRequest.getResponseText();
                    if (!StringUtils.isNullOrEmpty(responseBody)) {
                        Log.i("CommonUtils", "sendBulkDispatchStatusReceivedToServer responseBody:" + responseBody);
                    }
                } else if (responseCode == 404) {
                    Log.e("CommonUtils", "Server being temporarily unavailable");
                } else if (responseCode == 500) {
                    Log.e("CommonUtils", "Update status failed");
                } else if (responseCode == 901) {
                    Log.e("CommonUtils", "Record has been deleted in server");
                }
            } catch (Exception e) {
                if (e instanceof SocketTimeoutException) {
                    Log.e("CommonUtils", "SocketTimeoutException");
                } else {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final Vector collectNewDispatchEntries() {
        Vector entriesResult = new Vector();
        ArrayList updatedValues = new ArrayList();
        ArrayList projectForms = new ArrayList();


        File syncListFile = new File(StoragePaths.formlistDir + "dispatch_synclist.xml");
        if (syncListFile.exists()) {
            FileDbAdapter fda = new FileDbAdapter(appContext);
            fda.openReadOnly();

            try {
                Document doc = null;
                try {
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    // do not expand entity references from the downloaded list
                    factory.setExpandEntityReferences(false);
                    DocumentBuilder b = factory.newDocumentBuilder();
                    doc = b.parse(syncListFile);
                } catch (SAXParseException e) {
                    Log.i("CommonUtils", "collectNewDispatchEntries empty list");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                String formName = "";
                String recordName = "";
                String downloadUrl = "";
                String projectId = "";
                String projectName = "";
                String formId = "";
                String formKey = "";
                String smsKey = "";
                String timezone = "";
                String startTime = "";
                String endTime = "";
                String status = "";
                String sequence = "";
                String scheduleSubmitDate = "";

                if (doc != null) {

                    NodeList formlist = doc.getElementsByTagName("record");
                    int formCount = formlist.getLength();
                    Log.i("CommonUtils", "collectNewDispatchEntries formCount:" + formCount);

                    String recipient = AppUtils.instance.getMobileKey(appContext);

                    int i = 0;

                    for (i = 0; i < formCount; i++) {
                        try {
                            Node f = formlist.item(i);
                            NamedNodeMap attrs = f.getAttributes();

                            downloadUrl = attrs.getNamedItem("url").getNodeValue();

                            projectId = attrs.getNamedItem("projectId").getNodeValue();
                            projectName = attrs.getNamedItem("projectName").getNodeValue();
                            formId = attrs.getNamedItem("formId").getNodeValue();
                            formName = attrs.getNamedItem("formName").getNodeValue();
                            recordName = attrs.getNamedItem("recordName").getNodeValue();
                            if (attrs.getNamedItem("timezone") != null) {
                                timezone = attrs.getNamedItem("timezone").getNodeValue();
                            } else {
                                timezone = "";
                            }

                            if (attrs.getNamedItem("status") != null) {
                                status = attrs.getNamedItem("status").getNodeValue();
                            } else {
                                status = "";
                            }

                            if (attrs.getNamedItem("startTime") != null) {
                                startTime = attrs.getNamedItem("startTime").getNodeValue();
                            } else {
                                startTime = "";
                            }

                            if (attrs.getNamedItem("endTime") != null) {
                                endTime = attrs.getNamedItem("endTime").getNodeValue();
                            } else {
                                endTime = "";
                            }
                            if (attrs.getNamedItem("sequence") != null) {
                                sequence = attrs.getNamedItem("sequence").getNodeValue();
                            } else {
                                sequence = "";
                            }

                            if (attrs.getNamedItem("scheduleSubmitDate") != null) {
                                scheduleSubmitDate = attrs.getNamedItem("scheduleSubmitDate").getNodeValue();
                            } else {
                                scheduleSubmitDate = "";
                            }

                            if (f.getChildNodes().getLength() > 0) {
                                recordName = f.getChildNodes().item(0).getNodeValue();
                            }
                            Log.i("CommonUtils", "collectNewDispatchEntries recordName:" + recordName + ", timezone:" + timezone + ", startTime:" + startTime + ", endTime:" + endTime + "sequence:" + sequence + " scheduleSubmitDate:" + scheduleSubmitDate);

                            if (recordName == null || recordName.equals("")) {
                                recordName = formName;
                            }
                            formKey = attrs.getNamedItem("formKey").getNodeValue();
                            smsKey = attrs.getNamedItem("id").getNodeValue();

                            if (projectId == null || projectId.equals("") || formId == null || formId.equals("")) {
                                Log.e("CommonUtils", "collectNewDispatchEntries project or form is null !");
                                continue;
                            } else {
                                projectForms.add(new String[]{projectId, formId});
                            }

                            Cursor c = fda.queryFilesBySmsKey(smsKey);
                            if (c.getCount() == 0) {
                                Log.d("CommonUtils", "collectNewDispatchEntries  formname:" + recordName  + ", projectid:" + projectId + ", projectname:" + projectName + ", formid:" + formId
                                        + ", formkey:" + formKey);
                                updatedValues.add(new String[]{downloadUrl, projectId, projectName, formId, recordName, formKey, smsKey,
                                        timezone,status,startTime, endTime, sequence, scheduleSubmitDate});
                            } else {
                                Log.e("CommonUtils", "collectNewDispatchEntries record has been existed: smsKey:" + smsKey);
                                String dataCenterUrl = getDataCenterUrl(appContext);
                                String UPDATE_STATUS_PATH = "/updateDispatchStatus";
                                String urlUpdStatus = dataCenterUrl + UPDATE_STATUS_PATH;
                                boolean isUpdated = sendDispatchStatusToServer(smsKey, recipient, urlUpdStatus);
                                if(isUpdated){
                                    Log.d("CommonUtils", "collectNewDispatchEntries sendDispatchStatusReceivedToServer success smsKey:" + smsKey);
                                } else {
                                    Log.e("CommonUtils", "collectNewDispatchEntries sendDispatchStatusReceivedToServer failed smsKey:" + smsKey);
                                }
                            }
                            c.close();

                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e("CommonUtils", "collectNewDispatchEntries - Loading record error at " + i);
                        }
                    }
                }
            } finally {
                fda.release();
            }
        }
        entriesResult.add(projectForms);
        entriesResult.add(updatedValues);

        return entriesResult;
    }

    public final DispatchRecallRecord getDispatchRecallRecord(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences("DISPATCH_RECALL_PREFS_NAME", Context.MODE_PRIVATE);
        String jsonStr = prefs.getString(key, "");
        DispatchRecallRecord dispatchRecallRecord = null;
        if (!jsonStr.equals("")) {
            try {
                JSONObject jsonObject = new JSONObject(jsonStr);
                dispatchRecallRecord = new DispatchRecallRecord(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Log.i("CommonUtils", "getDispatchRecallRecord key:" + key + ":" + dispatchRecallRecord);
        return dispatchRecallRecord;
    }

    /**
     * Check if the record be current phone retrieved
     */
    public final boolean isRetrieveRecord(String instancePath) {
        boolean result = false;

        FileDbAdapter fda = new FileDbAdapter(appContext);
        fda.openReadOnly();
        Cursor c = null;
        try {
            c = fda.queryFileDetails(instancePath, null);
            if (c.getCount() > 0) {
                String smsKey = c.getString(c.getColumnIndex("sms_key"));
                // if the sms belong to current phone
                if (smsKey != null && !smsKey.equals("") && instancePath.contains(StoragePaths.retrievedFolder)) {
                    result = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            } finally {
                fda.release();
            }
        }

        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfo("isRetrieveRecord ", instancePath, ", ret:", result, "CommonUtils");
        return result;
    }

    public final boolean sendDispatchStatusToServer(String id, String mobileKey, String urlWithParams) {
        android.device.StringHelpers.logInfo("Send status to server with parammeter recordKey ", id, " status::Received mobileKey ", mobileKey,
                "CommonUtils");
        int code = UpdateDispatchStatusTask.DEFAULT_CODE;
        try {
            Location dispatchLocation = captureLocation();
            String url = urlWithParams + "?id=" + URLEncoder.encode(id) + "&status=Received&mobileKey=" + mobileKey + AppUtils.instance.getLocationString(dispatchLocation);
            Log.i("CommonUtils", "sendDispatchStatusToServer Url ::" + url);

            try {
                MultipartRequest request = new MultipartRequest(url, HttpConnUtil.METHOD.GET);
                request.execute();
                code = request.responseCode;
                Log.i("CommonUtils", "Response code:" + code);
                String response = "";
                if (code == 200) {
                    response = request.getResponseText();

                    if (!StringUtils.isNullOrEmpty(response) && response.equals("Successful")) {
                        return true;
                    }
                } else if (code == 409) {
                    Log.i("CommonUtils", "sendDispatchStatusToServer SUCCESSFUL with Response code:" + code);
                    return true;
                } else if (code == 404) {
                    throw new Exception("Server being temporarily unavailable");
                } else if (code == 500) {
                    throw new Exception("Update status failed");
                }  else if (code == 901) {
                    Log.e("CommonUtils", "Record has been deleted in server");
                }
            } catch (SocketTimeoutException e) {
                throw new Exception("Server being temporarily unavailable");
            } catch (Exception e) {
                e.printStackTrace();
                throw new Exception("no Internet connection");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public final boolean copyRecordFile(String formKeyUniqueID, String projectId, String formId,
                                        String destFile) {
        Context context = this.appContext;
        FileDbAdapter fda = new FileDbAdapter(context);
        fda.openReadOnly();
        boolean result;
        try {
            synchronized (this) {
                Cursor c = fda.fetchFileByFormKey(formKeyUniqueID, projectId, formId);
                String instancePath = null;
                try {
                    if (c.getCount() != 0) {
                        int column = c.getColumnIndex("path");
                        instancePath = c.getString(column);
                    }
                } finally {
                    c.close();
                }
                result = false;
                if (instancePath != null) {
                    try {
                        File dbFile = new File(instancePath);
                        File targetFile = new File(destFile);
                        result = FileUtils.copyFile(dbFile, targetFile);
                    } catch (Exception e) {
                        Log.i("copy", e.getMessage());
                    }
                }
            }
        } finally {
            fda.release();
        }
        return result;
    }

    /**
     * Checks which providers are enabled, GPS or network, and requests
     * location updates from the enabled ones.
     */
    public final void captureLocation2() {
        LocationManager locMgr = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
        locationManager = locMgr;

        boolean bEnable = locMgr.isProviderEnabled(LocationManager.GPS_PROVIDER) || locMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (bEnable == false) {
            return;
        }

        if (locMgr.isProviderEnabled(LocationManager.GPS_PROVIDER) && locMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            Log.i("CommonUtils", "captureLocation GPS_PROVIDER & NETWORK_PROVIDER");
            locMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
            locMgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
        } else if (locMgr.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Log.i("CommonUtils", "captureLocation GPS_PROVIDER ");
            locMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
        } else if (locMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            Log.i("CommonUtils", "captureLocation NETWORK_PROVIDER ");
            locMgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
        } else {
            Log.i("CommonUtils", "captureLocation 1 GPS_PROVIDER & NETWORK_PROVIDER disabled !");
        }
    }

    public final void broadcastDownloadEvent(int result, String errorMsg) {
        Intent intentDisplay = new Intent("com.renvorio.doforms.android.services.displayevent");
        intentDisplay.putExtra("download_failed", errorMsg);
        intentDisplay.putExtra("download_record_count", result);
        appContext.sendBroadcast(intentDisplay);
    }

    /**
     * Creates a dispatch entry from the given fields and returns its id, or 0 when none was created.
     */
    public final long createDispatchEntry(String[] formInfo) {
        // Entries 0 to 7 are required, so a shorter array fails here. Entries 8 to 12 are optional
        // and default to an empty string.
        String url = formInfo[0];
        String projectId = formInfo[1];
        String projectName = formInfo[2];
        String formId = formInfo[3];
        String formName = formInfo[4];
        String formKey = formInfo[5];
        String smsKey = formInfo[6];
        String timezone = formInfo[7];
        String status = "";
        if (formInfo.length >= 9){
            status = formInfo[8];
        }
        String startTime = "";
        if (formInfo.length >= 10){
            startTime = formInfo[9];
        }
        String endTime = "";
        if (formInfo.length >= 11){
            endTime = formInfo[10];
        }
        String sequenceNumber = "";
        if (formInfo.length >= 12){
            sequenceNumber = formInfo[11];
        }
        String scheduleDate = "";
        if (formInfo.length >= 13){
            scheduleDate = formInfo[12];
        }


        // The method takes no Context, so appContext must already be set when it is called.
        Context context = appContext;

        String mobileKey = AppUtils.getMobileKey(context);

        DeviceStringUtils.logDebugConcat("createDispatchEntry smsKey: ", smsKey, "CommonUtils");
        long dispatchId = 0;

        try {
            FileUtils.ensureDirectory(StoragePaths.appPath);
            FileDbAdapter dba = new FileDbAdapter(context);
            dba.open();
            try {
                // A dispatch is a duplicate when projectId, formId and smsKey all match an
                // existing entry. A duplicate inserts nothing and the method returns 0.
                Cursor c = dba.queryDispatchEntries(projectId, formId, smsKey);
                boolean isExistedFormInDb = c.getCount() != 0;
                if (isExistedFormInDb) {
                    Log.e("CommonUtils",
                            "createDispatchEntry - Not add form due to duplicated dispatch"
                                    + formId + ",projectid: " + projectId + ",formkey: " + formKey);

                } else {
                    // The dispatch is only inserted once the form is present locally. If it is
                    // missing, one download is tried, and if that fails no entry is created and 0
                    // is returned.
                    boolean formExisted = existsInDatabase(projectId, formId, formKey);
                    if (!formExisted) {
                        FormSynchronizerTask formSync = new FormSynchronizerTask();
                        formSync.context = context;
                        formExisted = formSync.downloadOneForm(new String[]{url, projectId, "", formId, formName, "", ""});
                    }

                    if (formExisted) {
                        dispatchId = dba.insertReceivedDispatch(url, projectId, projectName, formId, formName, formKey, smsKey);
                        // The mobile key, times, sequence number and schedule date are written
                        // only when the insert returned a positive id.
                        if (dispatchId > 0) {
                            dba.updateMobileKey(String.valueOf(dispatchId), mobileKey);
                            dba.updateStartEndTime(url, startTime, endTime);
                            dba.updateSequenceAndScheduleSubmitDate(url, sequenceNumber, scheduleDate);
                        }

                        // Timezone and status are set, keyed by url, whenever the form exists,
                        // whether or not the insert returned an id.
                        AppUtils.setTimezoneOfRecord(context, url, timezone);
                        AppUtils.setRecordStatus(context, url,status);

                        Log.i("CommonUtils",
                                "createDispatchEntry - create dispatch, url:" + url + ", formname:"
                                        + formName + ", formid: " + formId + ", projectname: "
                                        + projectName + ", projectid: " + projectId
                                        + ", formkey: " + formKey + ", smsKey:" + smsKey);
                    } else {
                        Log.e("CommonUtils",
                                "createDispatchEntry - Not add form due to form does not exist:"
                                        + formId + ",projectid: " + projectId + ",formkey: " + formKey);
                    }
                }
                c.close();
            } finally {
                // Runs on every path, including a thrown download or insert, so the adapter is
                // always closed.
                dba.close2();
            }

        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            throw e;
        } catch (StackOverflowError e) {
            e.printStackTrace();
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        Log.i("CommonUtils", "createDispatchEntry ret: " + dispatchId);
        return dispatchId;
    }

    public final void updatePartnerApiDevice(Context context) {
        String fileName = BaseDeviceStatusActivity.deviceStatusFilePath
                + "_tmp";
        String url = "";
        try {
            // Nothing is requested while the _tmp file exists or when neither a phone number nor
            // an IMEI is known.
            if (!new File(fileName).exists() && AppUtils.hasPhoneNumberOrIMEI(context)) {
                url = "https://devices.example/api/DeviceManagementApi/DeviceUpdate//" + getEncodedAccount(AppUtils.getPhoneNumber(context))
                        + "/" + AppUtils.getCaregiverId(context);
                // The download goes to the _tmp path, and the real status file is replaced only
                // when the download reports success.
                if (downloadFileToTemp(url, fileName,null, 60000)) {

                    new File(fileName).renameTo(
                            new File(
                                    BaseDeviceStatusActivity.deviceStatusFilePath));

                    Log.i("CommonUtils", "updatePartnerAPIDevice download successfully url:" + url);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // url is still empty here when the request was skipped.
        DeviceStringUtils.logConcat("updatePartnerAPIDevice url:", url, ", fileName: ", fileName, "CommonUtils");
    }

    public final void updateBrandingOptions(Context context, JSONObject brandingOptions) {
        Log.i("CommonUtils", "updateBrandingOptions " + brandingOptions.toString());
        try {
            // mb_header_color takes precedence, and the second key is read only when the first is
            // absent.
            if (brandingOptions.has("mb_header_color")) {
                Log.i("CommonUtils", "updateBrandingOptions mb_header_color:" + brandingOptions.getString("mb_header_color"));
                AppUtils.setBrandingBannerColor(context, brandingOptions.getString("mb_header_color"));
            }
            else if (brandingOptions.has("baner_mobile_background_color")) {
                Log.i("CommonUtils", "updateBrandingOptions baner_mobile_background_color: " + brandingOptions.getString("baner_mobile_background_color"));
                AppUtils.setBrandingBannerColor(context, brandingOptions.getString("baner_mobile_background_color"));
            }

            if (brandingOptions.has("smartphone_branding_text"))
            {
                Log.i("CommonUtils", "updateBrandingOptions smartphone_branding_text: " + brandingOptions.getString("smartphone_branding_text"));
                String brandingText = brandingOptions.getString("smartphone_branding_text");
                // commit() writes synchronously before the log line.
                SharedPreferences sharedPreferences = context.getSharedPreferences("BrandingPref", Context.MODE_PRIVATE);
                SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
                sharedPreferencesEditor.putString("BrandingText", brandingText);
                sharedPreferencesEditor.commit();
                Log.i("CommonUtils", "setBrandingText: " + brandingText);
            }

            if (brandingOptions.has("smartphone_branding_text_color"))
            {
                Log.i("CommonUtils", "updateBrandingOptions smartphone_branding_text_color: " + brandingOptions.getString("smartphone_branding_text_color"));

                setBrandingTextColor(context,brandingOptions.getString("smartphone_branding_text_color"));
            }

            if (brandingOptions.has("mobile_logo_image")) {
                // Escaped slashes are unescaped, so "img\/logo.png" becomes "img/logo.png".
                Log.i("CommonUtils", "updateBrandingOptions mobile_logo_image: " + brandingOptions.getString("mobile_logo_image").replace("\\/","/"));
                setTabletBrandingGraphic(
                        context,
                        brandingOptions.getString("mobile_logo_image").replace("\\/","/"));
            }
            // The whole options object is stored and applied after the individual branding keys.
            // An exception earlier in the block skips both, while steps already done stay applied.
            ServerSettingsApplier.storeTemporarySettings(brandingOptions, null);

            ServerSettingsApplier.applyMobileSettings(context,brandingOptions);

        }catch (Exception e){
            Log.e("CommonUtils", "updateBrandingOptions error: ");
            e.printStackTrace();
        }
    }

    public final boolean updateDispatchedGeofences(Context context, String recordKey) {
        boolean success = false;
        try {
            String url = AppUtils.getDataCenterUrl(context) + "/GeoFencesServlet";
            String requestURL = url
                    + "?fnID=GET_GEOFENCES_RECORDS&recordKey="
                    + URLEncoder.encode(recordKey);
            try {

                MultipartRequest multipartRequest = new MultipartRequest(
                        requestURL, HttpConnUtil.METHOD.GET);
                multipartRequest.execute();
                int responseCode = multipartRequest.responseCode;
                Log.d("CommonUtils", "updateDispatchedGeofences - responseCode : " + responseCode);

                if (responseCode == HttpURLConnection.HTTP_OK) {

                    if (!StringUtils.isNullOrEmpty(multipartRequest.getResponseText())) {
                        JSONObject json = new JSONObject(multipartRequest.getResponseText());
                        Log.i("CommonUtils", "updateDispatchedGeofences: " + recordKey);
                        Log.i("CommonUtils", "updateDispatchedGeofences: " + json.toString());
                        // A missing or non-integer rowsDataLength leaves 0. No geofences are
                        // stored, but the call still counts as success.
                        int rowLength = 0;
                        try {
                            rowLength = json.getInt("rowsDataLength");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (rowLength > 0) {
                            String mobileKey = getMobileKey(context);
                            List<Geofence> geofences = new ArrayList<>();
                            JSONObject rowsData = json.getJSONObject("rowsData");
                            JSONObject object;
                            // Rows are keyed from 1. For example, rowsDataLength 3 reads G_1, G_2
                            // and G_3. A missing key or field throws before anything is stored, so
                            // no row of the response is kept.
                            for (int i = 1; i <= rowLength; i++) {
                                object = rowsData.getJSONObject("G_" + i);
                                Geofence geofence = new Geofence();
                                geofence.geofenceKey = object.getString("Key");
                                geofence.name = object.getString("Name");
                                geofence.address = object.getString("Location");
                                geofence.description = object.getString("Description");
                                geofence.radius = object.getInt("Radius");
                                geofence.latitude = object.getDouble("Latitude");
                                geofence.longitude = object.getDouble("Longitude");
                                // Each geofence is tagged as dispatched and tied to this record
                                // and this mobile unit.
                                geofence.geofenceType = "dispatched";
                                geofence.recordKey = recordKey;
                                geofence.mobileUnitKey = mobileKey;
                                geofences.add(geofence);
                            }

                            boolean hasChange = false;
                            if (geofences.size() > 0) {
                                FileDbAdapter fileDba = new FileDbAdapter(context);
                                try {
                                    fileDba.open();
                                    for (Geofence geofence : geofences) {
                                        // hasChange is set when removeRecord returns true for at
                                        // least one geofence.
                                        if (fileDba.saveGeofence(geofence)) {
                                            hasChange = true;
                                            Log.i("CommonUtils",
                                                    "Adde Geofence to db successful : "
                                                            + geofence.toString());
                                        } else {
                                            Log.i("CommonUtils",
                                                    "Adde Geofence to db failed : "
                                                            + geofence.toString());
                                        }
                                    }
                                    fileDba.close2();
                                } catch (Exception e) {
                                    // Storage failures are ignored; geofences stored so far still count
                                }

                            }
                            // The broadcast goes out only when the stored set changed. A failed or
                            // partial store with no true result sends nothing.
                            if (hasChange) {
                                Log.i("CommonUtils", "Send broadcast : " + GeofenceMonitorService.GEOFENCE_CHANGED);
                                Intent intentChanged = new Intent();
                                intentChanged
                                        .setAction(GeofenceMonitorService.GEOFENCE_CHANGED);
                                context.sendBroadcast(intentChanged);
                            }

                        }

                    }
                    // Any HTTP 200 counts as success, including an empty body or zero rows.
                    success = true;
                } else {

                    Log.i("CommonUtils", "updateDispatchedGeofences: Failed ");
                    // A non-200 response deletes the downloaded dispatch record and the method
                    // returns false.
                    deleteDispatchRecordDownloaded(recordKey);

                }
            } catch (Exception e) {
                // Parse errors end up here, so the method returns false and sends no broadcast.
                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Returns the prompt of the first question bound to the given TreeElement,
     * or null when there is none. The form's current index is restored afterwards.
     */
    public final FormEntryPrompt getFormEntryPromptByTreeElement(final FormEntryController formController ,final TreeElement element) {
        FormEntryModel mFormEntryModel = formController.model;
        // The current index is saved so it can be handed back after the search moves through the
        // form.
        FormIndex currentIndex = mFormEntryModel.currentIndex;
        FormEntryPrompt prompt = null;

        try {
            FormDef.IncrementCondition predicate = new FormDef.IncrementCondition() {
                public boolean passed(Vector indexes, Vector multiplicities, Vector elements, FormDef f) {
                    TreeReference ref = f.getChildInstanceRef(elements, multiplicities);
                    // A match requires an exact TreeReference equality with the element's
                    // reference. Indexes without an instance reference never match.
                    return ref != null && ref.equals(element.getRef());
                }
            };

            // The search starts from the beginning of the form, so any matching question is found
            // wherever the form currently stands.
            formController.jumpToIndex(FormIndex.createBeginningOfFormIndex());
            FormIndex index = mFormEntryModel.currentIndex;

            // The loop stops at the first matching question, or when the index leaves the form,
            // which leaves prompt null.
            do {
                index = mFormEntryModel.formDef.incrementIndexByCondition(index, predicate);
                if (mFormEntryModel.getElementType(index) == FormEntryController.EVENT_QUESTION) {
                    prompt = mFormEntryModel.getQuestionPrompt(index);
                    break;
                }
            } while (index.isInForm());
        } catch (OutOfMemoryError e) {
            Log.i("CommonUtils", "getFormEntryPromptByTreeElement OutOfMemoryError");
        } catch (StackOverflowError e) {
            Log.i("CommonUtils", "getFormEntryPromptByTreeElement StackOverflowError");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs after every outcome, including swallowed errors, so the form's position is handed
        // back unchanged.
        formController.jumpToIndex(currentIndex);

        return prompt;
    }

    /**
     * Returns the throwable unchanged through a generic cast, so a checked exception caught as
     * Throwable is rethrown without being wrapped: {@code throw sneakyThrow(t);}.
     */
    public static RuntimeException sneakyThrow(Throwable t) {
        AppUtils.<RuntimeException>throwAs(t);
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void throwAs(Throwable t) throws T {
        throw (T) t;
    }

    /** The plain text a user sees for a caption that may hold HTML, e.g. "<b>Name</b>" gives "Name". */
    public static String toDisplayText(String text) {
        return toSpanned(text).toString();
    }

    /** Escapes &lt; &gt; &amp; and quotes so the text shows literally inside HTML. */
    public static String escapeHtml(String text) {
        return text == null ? "" : TextUtils.htmlEncode(text);
    }

    /** The diagonal screen size rounded to whole inches. */
    public static int getScreenSize(Activity activity) {
        return (int) Math.round(getScreenSizeInInch(activity));
    }

    /** Marks the shared instance busy and shows or hides the activity's progress indicator. */
    public static void setBusy(Activity activity, boolean busy) {
        instance.busy = busy;
        activity.setProgressBarIndeterminateVisibility(busy);
    }

    /** Whether a printer brand is chosen in the settings, i.e. printing is switched on. */
    public static boolean isPrintingEnabled(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return !settings.getString("printer_brand", "").equals("");
    }

    /** The background download of dispatched records that isImmediatelyDownloadDispatch reads. */
    public static void saveDispatchSyncEnabled(Context context, String enabled) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("immediately_download_dispatch", "true".equals(enabled)).commit();
    }

    public static String getDeviceModel(Context context) {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /** The account the device is signed in to (the MDT account). */
    public static String getAccountName(Context context) {
        return getMdtAccount(context);
    }

    /** The branded build that registers with the device account ("NES" sign-up). */
    public static boolean isDeviceAccountApp(Context context) {
        return context.getPackageName().equals("com.example.branded.android");
    }

    /** Keeps the application context for helpers called without one. */
    public static void setGlobalContext(Context context) {
        instance.appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** Display names of the data centers, in the order of getAllDataCenterUrls. */
    public static ArrayList<String> getAllDataCenters(Context context) {
        ArrayList<String> names = new ArrayList<String>();
        for (int nameId : DataCenterConfig.DATA_CENTER_NAMES) {
            names.add(context.getString(nameId));
        }
        return names;
    }

    public static ArrayList<String> getAllDataCenterUrls(Context context) {
        return new ArrayList<String>(Arrays.asList(DataCenterConfig.SERVER_URLS));
    }

    /** Escapes "<=" and "<>?" so Html.fromHtml does not take them for the start of a tag. */
    public static String processSpecialChars(String text) {
        return text == null ? "" : text.replace("<=", "&lt;=").replace("<>?", "&lt;&gt;?");
    }

    /** Numeric text without grouping separators or blanks, e.g. "1,234 " gives "1234". */
    public static String normalizeNumber(String text) {
        return text == null ? "" : text.replace(",", "").replace(" ", "").trim();
    }

    /** The newest fix from the location listener, else the providers' last known fix. */
    public final Location getLastLocation() {
        if (lastLocation != null || appContext == null) {
            return lastLocation;
        }
        LocationManager manager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
        try {
            Location gps = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            return gps != null ? gps : manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException e) {
            Log.e("CommonUtils", "getLastLocation no location permission");
            return null;
        }
    }

    /** The location helper: this instance (heading, last fix, starting the providers). */
    public static AppUtils getLocationService() {
        return instance;
    }

    public final float getHeading() {
        return captureDirection();
    }

    public final void startGPSService() {
        captureLocation2();
    }

    public final void putPreference(Context context, String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
    }

    public final void removePreference(Context context, String key) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove(key).commit();
    }

    public static void setSignedUp(Context context, boolean signedUp) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("SignedUp", signedUp).commit();
    }

    public static boolean isSignedUp(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("SignedUp", false);
    }

    /** Stores the caregiver id that getCaregiverId reads. */
    public final void setCaregiverID(Context context, String caregiverId) {
        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.putSharedPreference(context, "CAREGIVERID", 0, "CAREGIVERID", caregiverId);
    }

    public final boolean isSmallScreenMode(Context context) {
        return !isLargeScreen(context);
    }

    /** The customer build orders records by the time they were last sent or edited. */
    public static boolean useLastSendEdited(Context context) {
        // sent records kept as backups carry it (InstanceUploaderActivity reads it when it backs one up)
        return context.getPackageName().equals("com.example.customer.android") || isPurgeBackupEnabled(context);
    }

    /** Whether this app is the one in front (as showAcknowledgeMessage tests it). */
    public final boolean isdoFormsActive(Context context) {
        return getCurrentPackageName(context).equals(context.getPackageName());
    }

    /** The class name a crash report's first stack line carries: the app's name. */
    public static String getReportTag(Context context) {
        return context.getString(R.string.app_name);
    }

    /** A table group: the element that a table's rows repeat in (data type 18). */
    public static boolean isTableElement(TreeElement element) {
        return element != null && element.dataType == 18;
    }

    /**
     * Waits up to timeoutSeconds for a fix from the enabled providers, stopping early at one
     * within maxError meters. Returns the newest fix, or null when none came.
     */
    public final Location captureLocation(int timeoutSeconds, int maxError) {
        lastLocation = null;
        HandlerThread thread = new HandlerThread("captureLocation");
        thread.start();
        LocationManager manager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
        locationManager = manager;
        try {
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (manager.isProviderEnabled(provider)) {
                    manager.requestLocationUpdates(provider, 0, 0, locationListener, thread.getLooper());
                }
            }
            for (int waited = 0; waited < timeoutSeconds
                    && (lastLocation == null || lastLocation.getAccuracy() > maxError); waited++) {
                Thread.sleep(1000L);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            manager.removeUpdates(locationListener);
            thread.quitSafely();
        }
        Log.i("CommonUtils", "captureLocation ret:" + lastLocation);
        return lastLocation;
    }

    /** The screen's width in pixels, the side a square map image is sized to. */
    public static int getScreenSize(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** Clears the pending location-permission request, before asking and when an answer comes. */
    public final void resetPermissionState(Context context) {
        permissionRequestPending = false;
    }

    /** A table group question (data type 18) at the index. */
    public static boolean isTableGroup(FormIndex index, FormEntryModel model) {
        return !index.isEndOfFormIndex() && !index.isBeginningOfFormIndex()
                && isTableElement(getTemplateElement(index, model));
    }

    /** A table group whose rows come from a checklist lookup. */
    public static boolean isCheckListTableGroup(FormIndex index, FormEntryModel model) {
        return isTableGroup(index, model) && usesCheckListLookup(index, model);
    }

    /** A question that sits in a table group (its parent is the table). */
    public static boolean isInTableGroup(FormIndex index, FormEntryModel model) {
        if (index.isEndOfFormIndex() || index.isBeginningOfFormIndex()) {
            return false;
        }
        TreeElement template = getTemplateElement(index, model);
        return template != null && isTableElement(template.getParent());
    }

    /** The space-separated language names setWhiteLabelLanguages stored. */
    public static String getWhiteLabelLanguages(Context context) {
        return context.getSharedPreferences("WHITE_LABEL_PREFS_NAME", Context.MODE_PRIVATE)
                .getString("WHITE_LABEL_LANGUAGE", "");
    }

    public static boolean isWhiteLabelSingleLanguage(Context context) {
        return getWhiteLabelLanguages(context).trim().split("\\s+").length == 1;
    }

    /** Phones follow the sensor unless the portrait-mode setting is on. */
    public static boolean isLandscapeEnabled(Context context) {
        return !isPortraitMode(context);
    }

    public final boolean isAccountLoggedIn(Context context) {
        return !isLogout(context);
    }

    /** The number of mobile accounts stored on this device. */
    public final int getActiveAccountCount(Context context) {
        FileDbAdapter fda = new FileDbAdapter(context);
        fda.openReadOnly();
        Cursor cursor = null;
        try {
            cursor = fda.fetchMobiles();
            return cursor == null ? 0 : cursor.getCount();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            fda.release();
        }
    }

    /** Pushes what the crash handler printed out of the process's output streams. */
    public final void flushLogs() {
        System.out.flush();
        System.err.flush();
    }

    /**
     * The tracking service is the one startTrackingService runs in the foreground; after the
     * system refused that start it is stopped so the next start begins from a clean state.
     */
    public final void resetForegroundState(Context context) {
        context.stopService(new Intent(context, TrackingService.class));
    }

    /** A date and time as text in the element's date-time format (as map answers are stored). */
    public final String formatDateTime(Date date, TreeElement element) {
        return DateUtils.formatDate(date, DateUtils.getDateTimeFormat(appContext, element));
    }

    /** Records the "do not show again" choice of the no-menu-bar hint. */
    public final void setNeedToShowMenuBarPopup(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("NeedToShowMenuBarPopup", false).commit();
    }

    /** A repeat whose template does not let new instances be added. */
    public static boolean isRepeatLocked(FormIndex index, FormEntryModel model) {
        if (index.isEndOfFormIndex() || index.isBeginningOfFormIndex()) {
            return false;
        }
        TreeElement template = getTemplateElement(index, model);
        return template != null && template.isReadonlyAddNew();
    }

    /** Whether the repeat (section) at the index may be deleted, as its template allows. */
    public static boolean canDeleteRepeat(FormIndex index, FormEntryModel model) {
        if (index.isEndOfFormIndex() || index.isBeginningOfFormIndex()) {
            return false;
        }
        TreeElement template = getTemplateElement(index, model);
        return template != null && template.isAllowDelete();
    }

    public static boolean cannotDeleteSection(FormIndex index, FormEntryModel model) {
        return !canDeleteRepeat(index, model);
    }
    /**
     * Shows or hides the soft keyboard for the focused view of the question's activity. With show
     * true nothing is forced: it tells whether the keyboard is up, so a pick from a list can
     * reopen it. forceHide hides it whatever show says (a read-only field was tapped).
     */
    public static boolean toggleSoftKeyboard(QuestionView.OnQuestionViewChangeListener listener, Context context,
                                             boolean show) {
        return toggleSoftKeyboard(listener, context, show, false);
    }

    public static boolean toggleSoftKeyboard(QuestionView.OnQuestionViewChangeListener listener, Context context,
                                             boolean show, boolean forceHide) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        Activity activity = context instanceof Activity ? (Activity) context
                : listener instanceof Activity ? (Activity) listener : null;
        View focused = activity != null ? activity.getCurrentFocus() : null;
        if (imm == null) {
            return false;
        }
        if (show && !forceHide) {
            return focused != null && imm.isActive(focused);
        }
        if (focused != null) {
            return imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
        return false;
    }

    /** Traces the state of a table's first row (relevant, read-only) while the table is built. */
    public static void updateIndexState(FormIndex index, FormEntryModel model) {
        if (index == null || index.isEndOfFormIndex() || index.isBeginningOfFormIndex()) {
            Log.d("CommonUtils", "updateIndexState no row index: " + index);
            return;
        }
        TreeElement element = model.getTreeElement(index);
        Log.d("CommonUtils", "updateIndexState " + index + " relevant:" + model.isIndexRelevant(index)
                + ", readonly:" + (element != null && !element.isEnabled()));
    }

    /** A group shown as a matrix: its template lays the answers out as a button grid. */
    public static boolean isMatrixGroup(FormIndex index, FormEntryModel model) {
        if (index.isEndOfFormIndex() || index.isBeginningOfFormIndex()) {
            return false;
        }
        TreeElement template = getTemplateElement(index, model);
        return template != null && template.isButtonGrid();
    }

    /** A checklist lookup restricted to one aisle (its lookup names an aisle value). */
    public final boolean isAisleCheckList(FormIndex index, FormEntryModel model) {
        if (!usesCheckListLookup(index, model)) {
            return false;
        }
        String aisle = getTemplateElement(index, model).getCheckListLookup().getLookup().aisleValue;
        return aisle != null && !aisle.trim().equals("");
    }

    /** A table group filled from a facings lookup: its lookup is split by an aisle column. */
    public final boolean isLUFacings(FormEntryModel model, FormIndex index) {
        if (!isTableGroup(index, model)) {
            return false;
        }
        TreeElement template = getTemplateElement(index, model);
        return template.getLookup() != null && template.getLookup().aisleColumn != null
                && !template.getLookup().aisleColumn.trim().equals("");
    }

    /** True when the question is the only row of its column, so no other row can repeat it. */
    public static boolean isUniqueReference(FormEntryModel model, TreeReference ref) {
        return model.formDef.getInstance().expandReference(ref.genericize()).size() <= 1;
    }

    /** Utility questions the user marked in the question view, kept for the session. */
    public final Vector<FormIndex> utilityIndexes = new Vector<FormIndex>();

    public final boolean isUtilityIndex(FormIndex index) {
        return utilityIndexes.contains(index);
    }

    /** Adds the index; with notify set, the current activity is asked to redraw its menu. */
    public final void addUtilityIndex(FormIndex index, boolean notify) {
        if (!utilityIndexes.contains(index)) {
            utilityIndexes.add(index);
        }
        if (notify && currentActivity != null) {
            currentActivity.invalidateOptionsMenu();
        }
    }

    public final void removeUtilityIndex(FormIndex index, boolean notify) {
        utilityIndexes.remove(index);
        if (notify && currentActivity != null) {
            currentActivity.invalidateOptionsMenu();
        }
    }

    /** Values with the submit-as-new prefix (see getSubmitAsNewName) are retrieved copies. */
    public final boolean containsRetrievePrefix(String value) {
        return value != null && value.contains("_SUBMIT_AS_NEW_");
    }

    /** Asks the activity that holds the widget for a runtime permission. */
    public final void requestPermission(View widget, String permission, String reason) {
        Log.i("CommonUtils", "requestPermission " + permission + " for " + reason);
        Context context = widget.getContext();
        if (context instanceof Activity) {
            permissionRequestPending = true;
            androidx.core.app.ActivityCompat.requestPermissions((Activity) context, new String[]{permission},
                    APPPermissionUtils.REQUEST_CAMERA_PERMISSION);
        }
    }

    /** Page flips are animated unless the system's animator duration scale is off. */
    public static boolean isFlipAnimationEnabled() {
        Context context = instance.appContext;
        if (context == null) {
            return true;
        }
        return Settings.Global.getFloat(context.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f) != 0f;
    }

    /**
     * Copies a sent instance's folder into the backup folder and returns the copied instance file,
     * or null when the copy failed. A suffix (not a folder path) is added to the folder's name.
     */
    public static String getBackupPath(String instancePath, String suffixOrDir) {
        try {
            File instanceFile = new File(instancePath);
            File folder = instanceFile.isDirectory() ? instanceFile : instanceFile.getParentFile();
            String suffix = suffixOrDir != null && !suffixOrDir.endsWith("/") ? suffixOrDir : "";
            FileUtils.ensureDirectory(StoragePaths.backupInstancesDir);
            File backupFolder = new File(StoragePaths.backupInstancesDir, folder.getName() + suffix);
            FileUtils.copyFileTree(folder, backupFolder);
            File backup = instanceFile.isDirectory() ? backupFolder : new File(backupFolder, instanceFile.getName());
            return backup.exists() ? backup.getAbsolutePath() : null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Whether Bluetooth is on with a paired device (a scanner) to read from. */
    public static boolean isBluetoothConnected(Context context) {
        try {
            android.bluetooth.BluetoothAdapter adapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
            if (adapter == null || !adapter.isEnabled()) {
                return false;
            }
            return adapter.getBondedDevices() != null && !adapter.getBondedDevices().isEmpty();
        } catch (SecurityException e) {
            Log.e("CommonUtils", "isBluetoothConnected no bluetooth permission");
            return false;
        }
    }

    /**
     * Starts text capture for the barcode widget: the scanner screen in text mode, whose result
     * comes back to the widget like a scan (request 2).
     */
    public final void startOCR(Context context, org.raltalor.collect.android.widgets.BarcodeWidget widget) {
        if (!(context instanceof Activity)) {
            return;
        }
        Intent intent = getBarcodeCaptureIntent(context);
        intent.putExtra("ocr", true);
        try {
            ((Activity) context).startActivityForResult(intent, FormEntryActivity.BARCODE_CAPTURE);
            widget.captureStarted = true;
        } catch (ActivityNotFoundException e) {
            checkBarcodeScanner(context);
        }
    }

    /** Shows the action bar (title bar) or hides it. */
    public static void setTitleBarOption(Activity activity, boolean show) {
        if (activity.getActionBar() != null) {
            if (show) {
                activity.getActionBar().show();
            } else {
                activity.getActionBar().hide();
            }
        }
    }

    /** The account's body (background) color as stored text; the default is light gray. */
    public static String getBodyColor(Context context) {
        String color = context.getSharedPreferences("layout pref name", Context.MODE_PRIVATE)
                .getString("mb_body_color", "");
        return color.equals("") ? "#FFA9A9A9" : color;
    }

    /** Thumbnails are used for table images on small screens, full images on large ones. */
    public final boolean useThumbnails(Activity activity) {
        return !isLargeScreen(activity);
    }

    /** A dropdown list is at most half the screen high. */
    public static int getMaxDropdownHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels / 2;
    }

    /** The dropdown built its list and popup (it does so only when enabled). */
    public static boolean isDropdownReady(SelectDropdown dropdown) {
        return dropdown.listView != null && dropdown.popupWindow != null;
    }

    /** A widget outside a table row spans the full width. */
    public final boolean needsFullWidth(View widget) {
        return !(widget.getParent() instanceof android.widget.TableRow);
    }

    /** The screen is redrawn after its views changed. */
    public final void refreshScreen(Activity activity) {
        View content = activity.findViewById(android.R.id.content);
        if (content != null) {
            content.requestLayout();
            content.invalidate();
        }
    }

    /** The activity in front, for helpers called without one. */
    public static void onActivityResumed(Activity activity) {
        instance.currentActivity = activity;
    }

    /** Long labels print on a continuous-roll printer (Zebra). */
    public static boolean isLongPrint(Context context) {
        return isZebraPrinting(context);
    }

    /** Horizontal prints turn to landscape on a continuous-roll printer. */
    public static boolean isLandscapePrint(Context context) {
        return isZebraPrinting(context);
    }

    /** The question being printed asks to be printed on one page. */
    public static boolean isSinglePagePrint(FormEntryTabletActivity activity) {
        return activity.currentPrompt != null && activity.currentPrompt.mTreeElement.isPrintOnOnePage();
    }

    /** Whether locked/encrypted records ask before they are deleted: the record uses field encryption. */
    public final boolean isLockEncryptEnabled(String instancePath) {
        return instancePath != null && appContext != null
                && FormEncryption.isFieldEncryption(appContext, getMdtAccount(appContext))
                && isDispatchEncryptedRecord(new File(instancePath).getParent());
    }

    /** Compact mode: questions one by one (the small-screen question view), no tables. */
    public static boolean isCompactMode(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_question_view_in_small_screen_mode", false);
    }

    /** The flip progress bar is still showing after the page was drawn. */
    public static boolean shouldRefreshAfterShow(Activity activity) {
        View progress = activity.findViewById(R.id.flip_progress_bar);
        return progress != null && progress.getVisibility() == View.VISIBLE;
    }

    /** The partner save-and-exit button is shown on this screen. */
    public final boolean hasSaveExitButton(Activity activity) {
        View button = activity.findViewById(R.id.bayada_save_exit);
        return button != null && button.getVisibility() == View.VISIBLE;
    }

    /** Applies the portrait-mode setting to the screen's orientation. */
    public static void refreshAppOrientation(Activity activity) {
        activity.setRequestedOrientation(isPortraitMode(activity) || isSystemAutoLockScreen(activity)
                ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    /** Forgets the session state once every activity has been finished. */
    public final void reset() {
        currentActivity = null;
        busy = false;
        cancelled = false;
        permissionRequestPending = false;
        utilityIndexes.clear();
        firstStart = true;
    }

    /** The number of received dispatch records waiting on this device. */
    public final int countFormsToDispatch() {
        return countRows("files", "type='dispatch' AND status='Received'");
    }

    /** The number of dispatch notifications (reminders) not dismissed yet. */
    public final int countDispatchNotifications() {
        return countRows("notification", "dismissed=0");
    }

    private int countRows(String table, String where) {
        FileDbAdapter fda = new FileDbAdapter(appContext);
        fda.openReadOnly();
        Cursor cursor = null;
        try {
            cursor = fda.baseAdapter.queryDb(false, table, new String[]{"_id"}, where, null, null, null, null);
            return cursor == null ? 0 : cursor.getCount();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            fda.release();
        }
    }

    /**
     * Asks the server for the result of a bulk dispatch status update (reqID from the push
     * message); a record whose update failed ("NG") is removed so it downloads again.
     */
    public final void getDispatchStatusResult(String reqID) {
        if (StringUtils.isNullOrEmpty(reqID)) {
            Log.i("CommonUtils", "getDispatchStatusresult return due to no reqID");
            return;
        }
        try {
            String statusUrl = getDataCenterUrl(appContext) + "/updateDispatchsStatus?fnID=getResult&reqID=" + reqID;
            MultipartRequest statusRequest = new MultipartRequest(statusUrl);
            statusRequest.execute();
            int statusCode = statusRequest.getResponseCode();
            Log.i("CommonUtils", "getDispatchStatusResult Response code:" + statusCode);
            if (statusCode != 200 || StringUtils.isNullOrEmpty(statusRequest.getResponseText())) {
                return;
            }
            JSONObject statusJson = new JSONObject(statusRequest.getResponseText());
            Iterator<String> keys = statusJson.keys();
            boolean changed = false;
            while (keys.hasNext()) {
                String key = keys.next();
                if ("NG".equals(statusJson.opt(key))) {
                    changed |= deleteDispatchRecordDownloaded(key);
                }
            }
            if (changed) {
                Intent intent = new Intent(DispatchDataService.BROADCAST_ACTION);
                intent.putExtra(DispatchDataService.KEY_COUNT, 1);
                appContext.sendBroadcast(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** A media answer that still holds the server link of a file downloadMediaFiles fetched. */
    public static boolean isMediaFileToRename(String answer) {
        return answer.contains("http://") || answer.contains("https://");
    }

    /** The local name downloadMediaFiles gave the file of that link. */
    public static String getNewMediaFileName(String mediaLink) {
        return parseMediaFileNameFromLink(mediaLink);
    }

    /**
     * A downloaded (dispatched) record opened the first time: its triggers and defaults are run
     * in full. Retrieved records run only their pending triggers.
     */
    public final boolean needsFullInitialization(Context context, String instancePath) {
        return instancePath != null && isTriggerPending(context, instancePath)
                && !instancePath.contains(StoragePaths.retrievedFolder);
    }

    /** An instance handed in from outside the app's folders (another app's record). */
    public final boolean isExternalInstance(Context context, String instancePath) {
        return instancePath != null && !instancePath.startsWith(StoragePaths.appPath)
                && !instancePath.startsWith(StoragePaths.internalRoot);
    }

    /** Once loaded, a downloaded record's pending triggers have run. */
    public final void markInstanceLoading(Context context, String instancePath) {
        if (instancePath != null && !instancePath.contains(StoragePaths.retrievedFolder)) {
            setNeedToTrigger(context, instancePath, false);
        }
    }

    /** The record's unique id: the name of its instance folder. */
    public final String getInstanceAppUid(String instancePath) {
        File folder = new File(instancePath).getParentFile();
        return folder != null ? folder.getName() : instancePath;
    }

    /** The partner build reports each submission attempt of a signed-in caregiver. */
    public final boolean hasGpsWorkerPolicies(Context context) {
        return isCustomerBrandedApp(context) && !getCaregiverId(context).equals("");
    }

    /** The instance file has been written (saved) at least once. */
    public final boolean isInstanceSaved(String instancePath) {
        return instancePath != null && new File(instancePath).exists();
    }

    /** The form is stored in the database as a saved record. */
    public final boolean isFormSaved(String instancePath) {
        if (appContext == null) {
            return false;
        }
        FileDbAdapter fda = new FileDbAdapter(appContext);
        fda.openReadOnly();
        Cursor cursor = null;
        try {
            cursor = fda.queryFileDetails(instancePath, null);
            return cursor != null && cursor.getCount() > 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            fda.release();
        }
    }

    /** Saving from the menu is possible (the save option is not removed). */
    public static boolean isSavingEnabled(Context context) {
        return !isRemoveSaveOptionFromMenu(context);
    }

    public static boolean canSave(Context context) {
        return isSavingEnabled(context);
    }
    /**
     * Downloads one form whose project was not in the last form list page: its entry is looked
     * up in the saved form list, the XForm goes to the forms folder and an http preview image to
     * the thumbnail folder. Returns whether the form arrived.
     */
    public final boolean fetchForm(String projectName, String formId, String previewImage) {
        try {
            File listFile = new File(StoragePaths.formlistDir + "formsynclist.xml");
            if (!listFile.exists()) {
                return false;
            }
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(listFile);
            NodeList forms = doc.getElementsByTagName("form");
            for (int i = 0; i < forms.getLength(); i++) {
                NamedNodeMap attrs = forms.item(i).getAttributes();
                if (attrs.getNamedItem("projectName") == null || attrs.getNamedItem("formId") == null
                        || attrs.getNamedItem("url") == null
                        || !projectName.equals(attrs.getNamedItem("projectName").getNodeValue())
                        || !formId.equals(attrs.getNamedItem("formId").getNodeValue())) {
                    continue;
                }
                FileUtils.ensureDirectory(StoragePaths.formsDir);
                boolean ok = downloadFileToTemp(attrs.getNamedItem("url").getNodeValue(),
                        StoragePaths.formsDir + formId + ".xml", null, 60000);
                if (ok && previewImage != null && previewImage.startsWith("http")) {
                    FileUtils.ensureDirectory(StoragePaths.thumbnailDir);
                    downloadFileToTemp(previewImage, StoragePaths.thumbnailDir + formId + ".png", null, 60000);
                }
                Log.i("CommonUtils", "fetchForm " + projectName + " " + formId + " ret:" + ok);
                return ok;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /** Completed records go out by the send service, so the list offers bulk signing only. */
    public static boolean isBulkSignatureEnabled(Context context) {
        return !"0".equals(PreferenceManager.getDefaultSharedPreferences(context).getString("sendcompletedata", "0"));
    }

    /** White-label builds sign in to their own accounts only. */
    public static boolean isSignupDisabled(Context context) {
        return isWhiteLabel(context);
    }

    /** The pending sign-up request that SetupOptionsActivity raises. */
    public static void setPendingFlag(Context context, boolean pending) {
        instance.signUpRequested = pending;
    }

    /** Signup screens resize above the keyboard, which starts hidden. */
    public final void configureWindow(Activity activity) {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /** A signup reopened on partner info (not a new mobile) resumes on its last page. */
    public final boolean shouldResumeLast(SignupProcessActivity activity) {
        return !activity.mobileUpdate;
    }

    /** The support-log screen: the current activity, keyboard hidden until a field is touched. */
    public final void setupActivity(Activity activity) {
        currentActivity = activity;
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /** The name the ClearQuote app shows as the caller: this app's label. */
    public static String getSource(Activity activity) {
        return activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString();
    }

    /** 0 when a scanned barcode is numeric, 1 otherwise (number-only fields refuse it). */
    public static int checkBarcodeFormat(String contents) {
        return contents != null && isNumeric(contents.trim()) ? 0 : 1;
    }

    /**
     * After a logged-out device signs in again, the per-record state of the old session is
     * dropped (statuses, time zones, retrieve types, pending triggers, recall records).
     */
    public static void clearSession(Context context) {
        String[] prefs = {"RECORD_STATUS", "RECORD_TIMEZONE", "RECORD_RETRIEVE_TYPE_PREFS_NAME", "NeedToTrigger",
                "LocalNeedToTrigger", "DISPATCH_RECALL_PREFS_NAME", "LastUpdateDatePref"};
        for (String name : prefs) {
            context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit();
        }
    }

    /** The account check's progress indicator on the screen that starts it. */
    public static void setAccountSyncing(Context context, boolean syncing) {
        if (context instanceof Activity) {
            setBusy((Activity) context, syncing);
        }
    }

    /** The partner build shows its own "wait for update" dialog (16) instead of the form update one. */
    public final boolean isAlternateSyncDialogEnabled(Activity activity) {
        return isCustomerBrandedApp(activity);
    }

    /** A cancelled start-up sync: downloads stop and the progress indicator goes. */
    public final void handleSyncCancel(Activity activity, boolean cancelled) {
        this.cancelled = cancelled;
        setBusy(activity, false);
    }

    /** A basic account on its 30-day trial keeps the behavior rows that basic accounts lose. */
    public static boolean shouldHideBasicItems(Context context) {
        return is30DaysAccount(context);
    }

    /** A retried account test shows the progress indicator until it ends or is cancelled. */
    public final void setRetryPending(Context context, boolean pending) {
        setAccountSyncing(context, pending);
    }

    /** White-label builds open their chooser through the shared action. */
    public final boolean isProjectChooserDisabled(Context context) {
        return isWhiteLabel(context);
    }

    /** Re-reads the account session state on return to the main menu (with force, always). */
    public final void refreshSession(Activity activity, boolean force) {
        currentActivity = activity;
        if (force || appContext == null) {
            setGlobalContext(activity);
        }
    }

    /** After every pending record went out, the retry counts of the send log start again. */
    public final void resetUploadCounters(Context context) {
        FileDbAdapter fda = new FileDbAdapter(context);
        fda.open();
        try {
            fda.baseAdapter.deleteDb("send_log", null, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            fda.close2();
        }
    }

    /** Re-checks the account against the server in the background after a full send. */
    public final void refreshMobileAccount(final Context context) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    checkAccount(context.getApplicationContext(), null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Writes the caregiver file the partner header reads ({"firstName", "lastName"}) from the
     * caregiver name stored at sign-in ("First Last"). Nothing is written without a name.
     */
    public final void createCaregiverFile(Context context) {
        String name = context.getSharedPreferences("CAREGIVERNAME", Context.MODE_PRIVATE).getString("CAREGIVERNAME", "").trim();
        if (name.equals("")) {
            return;
        }
        int space = name.lastIndexOf(' ');
        try {
            JSONObject json = new JSONObject();
            json.put("firstName", space > 0 ? name.substring(0, space) : name);
            json.put("lastName", space > 0 ? name.substring(space + 1) : "");
            File file = new File(BaseDeviceStatusActivity.caregiverFilePath);
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            FileOutputStream out = new FileOutputStream(file);
            out.write(json.toString().getBytes("UTF-8"));
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Before records are downloaded: not cancelled, and the dispatch folder exists. */
    public final void prepareDispatch() {
        cancelled = false;
        FileUtils.ensureDirectory(StoragePaths.dispatchDir);
    }

    /** Without dispatch, the sync reports that no record came. */
    public final void reportSyncResult(String source, ArrayList data) {
        Log.i("CommonUtils", "reportSyncResult " + source + ": " + data);
        broadcastDownloadEvent(0, "");
    }

    /** Remembers when the last sync finished. */
    public final void finishSync() {
        appContext.getSharedPreferences("LastUpdateDatePref", Context.MODE_PRIVATE).edit()
                .putLong("LastUpdateDatePref", System.currentTimeMillis()).commit();
    }

    /**
     * Hands the account's settings to CustomLayoutUtils, whose applyJsonSettings stores them; added to
     * the settings it holds still (a sign-in leaves the server's whole answer there for the sync).
     */
    public final void saveAccountSettings(Context context, JSONObject settings) {
        JSONObject pending = CustomLayoutUtils.getInstance().settingsJson;
        if (pending == null) {
            CustomLayoutUtils.getInstance().settingsJson = settings;
            return;
        }
        try {
            for (Iterator<String> keys = settings.keys(); keys.hasNext(); ) {
                String key = keys.next();
                pending.put(key, settings.get(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** The partner build deletes saved submissions after the interval its device settings give. */
    public final boolean isAutoDeleteEnabled(Context context) {
        return isCustomerBrandedApp(context);
    }

    /** The delete period comes from the stored interval (hours). */
    public final void updateDeleteSettings(Context context) {
        BayadaDeleteSaveSubmService.TIMER_PERIOD = BayadaDeleteSaveSubmService.getDeleteInterval2(context);
    }

    /** The device settings that govern saved sessions (auto logout). */
    public final void updateSaveSettings(Context context) {
        updateClientAutoLogout(context);
    }

    /** Starts the service that deletes expired saved submissions on its timer. */
    public final void scheduleAutoDelete(Context context) {
        context.startService(new Intent(context, BayadaDeleteSaveSubmService.class));
    }

    /** Tells the server that the downloaded record arrived (status Received). */
    public final boolean saveRecord(Context context, String recordKey) {
        return sendDispatchStatusToServer(recordKey, getMobileKey(context), getDataCenterUrl(context) + "/updateDispatchStatus");
    }

    /** Before a retrieved record is listed, the partner build refreshes the device's status file. */
    public final void refreshDeviceSettings(Context context) {
        setGlobalContext(context);
        if (isCustomerBrandedApp(context)) {
            updatePartnerApiDevice(context);
        }
    }

    /** Question views fit the screen in question-view mode (the account's display setting). */
    public final boolean isFitScreen(String formPath) {
        return appContext != null
                && PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("questionview_mode", false);
    }

    /** On tablets question views also fit when the small-screen question view is chosen. */
    public final boolean isFitScreenOnTablet(String formPath) {
        return appContext != null && isCompactMode(appContext);
    }
}
