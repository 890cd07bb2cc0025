package com.renvorio.doforms.android.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

/**
 * Static helpers for preferences, files, validation and connectivity, plus instance state held by
 * the single INSTANCE.
 */
public final class AppUtils {
    public static final AppUtils INSTANCE=new AppUtils();
    public boolean cancelled = false;
    public boolean busy = false;
    public static final AtomicBoolean busy2 = new AtomicBoolean( false );
    public CommonUtils$DownloadDispatchEntriesTask downloadTask;
    public final CommonUtils$ElapseTime elapsedTimer = new CommonUtils$ElapseTime(this,"");
    public LocationManager locationManager;
    public SensorManager sensorManager;
    public boolean directionReady=false;
    public  Location lastLocation;
    public float lastAccuracy;
    public int count;
    public final SensorEventListener sensorListener = new CommonUtils$11(this);
    public boolean controlsSoftkey = false;
    public final LocationListener locationListener = new CommonUtils$13(this);
    public Context appContext;
    public static boolean initialized = false;
    public static final Object lock = new Object();
    public static final String WHITE_COLOR_HEX = "#ffffff";
    public static final String PARTNER_LOGON_CONFIRM = "BAYADA_LOGON_CONFIRM";
    public static final String PARTNER_INFO_IN_ACTION = "BayadaInfoInAction";
    public static String THEME_COLOR_HEX = "#3795D7";
    public static final Pattern EMAIL_PATTERN = Pattern.compile("([^\\@\\s]+)\\@([^\\@\\s]+)(\\.([^\\@\\s]+))+");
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
        SharedPreferences myPrefs = ctx.getSharedPreferences("FormFilePref", 0);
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
    public static boolean isRepeatIndex(FormIndex formIndex, org.elrovex.form.api.c_2 formEntryModel) {
        if (formIndex.isEndOfFormIndex()) {
            return false;
        }
        TreeReference reference = formEntryModel.a.getChildInstanceRef(formIndex);
        boolean isRepeat = false;
        if (reference != null) {
            TreeElement treeElement = formEntryModel.a.getInstance().getTemplatePath(reference);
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
        com.obvovan.ptouch.sdk.printdemo.a.q(ctx, "FormFilePref", 0, value,
                com.obvovan.ptouch.sdk.printdemo.a.f(1, key, "/"));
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
        SharedPreferences preferences = context.getSharedPreferences("CHECKLIST_LOOOKUP_TABLE_PREFS", 0);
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
    public static boolean usesCheckListLookup(FormIndex formIndex, org.elrovex.form.api.c_2 formEntryModel) {
        TreeReference tr = formEntryModel.a.getChildInstanceRef(formIndex);
        TreeElement treeElement = formEntryModel.a.getInstance().getTemplatePath(tr);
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
        SharedPreferences preferences = context.getSharedPreferences("CHECKLIST_LOOOKUP_TABLE_PREFS", 0);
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
        String baseName = com.obvovan.ptouch.sdk.printdemo.a.f(1, pArr[0], "/");
        File fXML = new File(AppPaths.Paths.formsDir + "/" + baseName + ".xml");
        File fXHTML = new File(AppPaths.Paths.formsDir + "/" + baseName + ".xhtml");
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
        if (!org.raltalor.collect.android.utilities.a.D()) {
            return;
        }
        if (org.raltalor.collect.android.utilities.a.j(AppPaths.Paths.geopointDir)) {
            String fileName = AppPaths.Paths.geopointDir + imageName + ".jpg";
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
            com.obvovan.ptouch.sdk.printdemo.a.q(context, "GeopointImage", 0, imageName, fileName);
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
                new me.regexp.a("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}");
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
        SharedPreferences lod = context.getSharedPreferences(keyString, 0);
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
            byte[] signatureBytes = Base64.decode(signature, 0);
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
        SharedPreferences preferences = context.getSharedPreferences("CHECKLIST_LOOOKUP_TABLE_PREFS", 0);
        SharedPreferences.Editor editor = preferences.edit();
        Iterator<? extends Map.Entry<String, ?>> iterator = preferences.getAll().entrySet().iterator();
        while(iterator.hasNext()) {
            Map.Entry<String, ?> entry = iterator.next();
            Log.d("CommonUtils", "deleteFormPathByLookupTable " + (String)entry.getKey() + ": " + entry.getValue().toString());
            String prevValue = (String)entry.getValue();
            String newValue = prevValue.replace("," + path, "");
            editor.putString((String)entry.getKey(), newValue);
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
        SharedPreferences lod = context.getSharedPreferences(keyString, 0);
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
        SharedPreferences id = context.getSharedPreferences(keyString, 0);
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
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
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
        SharedPreferences id = context.getSharedPreferences(keyString, 0);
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
                imeiOrMac = getMacAddress2(imeiOrMac);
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
        SharedPreferences lod = context.getSharedPreferences("Logout", 0);
        SharedPreferences.Editor ed = lod.edit();
        ed.putBoolean("Logout", true);
        ed.commit();
    }
    public static AppUtils getInstance2() {
        return INSTANCE;
    }
}
