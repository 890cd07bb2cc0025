package com.renvorio.doforms.android.utilities;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.Log;
import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.form.api.c_2;
import org.elrovex.xpath.expr.XPathEqExpr;
import org.elrovex.xpath.expr.XPathExpression;
import org.elrovex.xpath.expr.XPathFuncExpr;
import org.elrovex.xpath.expr.XPathNumNegExpr;
import org.elrovex.xpath.expr.XPathNumericLiteral2;
import org.elrovex.xpath.expr.XPathPathExpr;
import org.json.JSONArray;
import org.json.JSONObject;
import org.raltalor.collect.android.utilities.FileUtils;
import com.renvorio.doforms.android.utilities.Paths;

/**
 * Static helpers for services, preferences, instance folders and downloads. INSTANCE exists for
 * the instance method downloadFileToTemp.
 */
public final class AppUtils {

    public static final AppUtils INSTANCE = new AppUtils();
    public static boolean sharedFlag;
    public int count;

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

    public static final AtomicBoolean busy2 = new AtomicBoolean(false);
    public static String SHARED_TEXT;
    static public void setAccountViolator(Context context, String val) {
        Log.i("CommonUtils", "setAccountViolator value:" + val);
        // commit writes synchronously, so the value is on disk before this method returns.
        SharedPreferences.Editor ed = context.getSharedPreferences("ACCOUNT_VIOLATOR", 0).edit();
        ed.putString("ACCOUNT_VIOLATOR", val);
        ed.commit();
    }

    /**
     * Downloads the device settings and stores the auto-logout flag from them. All failures are
     * caught and only logged.
     */
    public static void updateClientAutoLogout(Context context){
        try {
            FileUtils.ensureDirectory(Paths.DIR);
            String filepath = Paths.DIR + "autologout.xml";
            File f = new File(filepath);
            // Any earlier download is removed first, so a failed download never leaves an old file
            // behind under this name.
            if (f.exists()) {
                f.delete();
            }
            String url = "https://devicesettings.example/api/DeviceSettingApi";
            boolean isDownloadSuccessful  = AppUtils.INSTANCE.downloadFileToTemp(url, filepath, null, 60000);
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
                        SharedPreferences prefs = context.getSharedPreferences("BAYADA_AUTO_LOGOUT", 0);
                        SharedPreferences.Editor ed = prefs.edit();
                        ed.putBoolean("BAYADA_AUTO_LOGOUT",  true);
                        ed.commit();
                    }
                    else {
                        SharedPreferences prefs = context.getSharedPreferences("BAYADA_AUTO_LOGOUT", 0);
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
                String newIntancesPathInternalCopy = newIntancesPath.replace(Paths.EXTERNAL_ROOT, Paths.INTERNAL_ROOT);
                String intancesPathInternalCopy = path.replace(Paths.EXTERNAL_ROOT, Paths.INTERNAL_ROOT);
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
    public static String getComparisonValue(XPathEqExpr arg, c_2 mFormEntryModel) {
        XPathExpression compareTo = null;
        Object value;

        compareTo = arg.b;
        String compareValue = "";
        if (compareTo instanceof XPathNumericLiteral2) {
            compareValue = ((XPathNumericLiteral2) compareTo).d.toPlainString();
        } else if (compareTo instanceof XPathNumNegExpr) {
            // The negation is evaluated with an empty EvaluationContext, so it has no current node
            // to resolve relative paths against.
            value = ((XPathNumNegExpr) compareTo).eval(mFormEntryModel.a.getInstance(), new EvaluationContext());
            compareValue = String.valueOf(value);
        } else if (compareTo instanceof XPathPathExpr) {
            EvaluationContext ec = new EvaluationContext(mFormEntryModel.a.exprEvalContext,
                    mFormEntryModel.b.getReference());
            value = ((XPathPathExpr) compareTo).eval(mFormEntryModel.a.getInstance(), ec);
            // The path value is converted to a number and truncated toward zero: 3.7 becomes "3".
            // A NaN result becomes "0".
            compareValue = ((Double) XPathFuncExpr.toNumeric(value)).intValue() + "";
        }
        return compareValue;
    }

    public static boolean isDuplicateAllowed(c_2 formEntryController, TreeReference ref) {

        boolean isAllow = false;

        // get Element for instance. resolve instance reference
        TreeElement reElem = formEntryController.a.getInstance().resolveReference(ref);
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
        SharedPreferences prefs = context.getSharedPreferences("AllowRetrievePref", 0);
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

    public static String THEME_COLOR_HEX;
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
        SharedPreferences prefs = context.getSharedPreferences("BrandingPref", 0);
        SharedPreferences.Editor ed = prefs.edit();

        ed.putString("BrandingBannerColor", val);
        ed.commit();
        Log.i("CommonUtils", "setBrandingBannerColor: " + val);
    }

}
