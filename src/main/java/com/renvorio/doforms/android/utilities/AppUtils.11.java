package com.renvorio.doforms.android.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.WindowManager;
import com.renvorio.doforms.android.app.App;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Random;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Node;

/**
 * Helpers that download a file to a temp path, download the form list, parse form XML for
 * media links, download media with retries and clear the caregiver preferences.
 */
public final class AppUtils {

    public static final AppUtils INSTANCE = new AppUtils();
    public static final String LOGON_CONFIRM;
    public static final String logTag;
    public Context appContext; //capture for utility functions without arg
    public int count;
    public float lastAccuracy;

    public final boolean downloadFileToTemp(final String urlValue, String saveFilePath, SyncContracts.DownloadListener downloadListener, int timeOutMiliSeconds) {
        try {
            boolean success = false;
            HttpURLConnection connection = null;
            InputStream input = null;
            String tempFilePath = null;
            try {
                AppUtils app = INSTANCE;
                String dateInFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date().getTime());
                String randomNumber = dateInFormat + (new Random().nextInt(900) + 100);
                tempFilePath = android.device.a.l(new StringBuilder(), AppPaths.Paths.formlistDir, randomNumber, "_downloaded.tmp");
                android.device.a.v("downloadFileToTemp temp file:", tempFilePath, "CommonUtils");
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
                    success = org.raltalor.collect.android.utilities.a.E(tmp, new File(saveFilePath));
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
            formListUrl = android.device.a.p(formListUrl, "?id=").append(URLEncoder.encode(mobileKey)).toString();
        }
        android.device.a.v("downloadFormListN url: ", formListUrl, "CommonUtils");
        try {
            org.raltalor.collect.android.utilities.a.j(AppPaths.Paths.formlistDir);
            downloaded = downloadFileToTemp(formListUrl, AppPaths.Paths.formlistDir + "formsynclist.xml", null, 60000);
        } catch(Exception e) {
            Log.e("CommonUtils", "downloadFormListN error :");
            e.printStackTrace();
            throw e;
        }
        if (downloaded)  responseCode = 200;
        com.obvovan.ptouch.sdk.printdemo.a.n(responseCode, "downloadFormListN Response code:", "CommonUtils");
        return responseCode;
    }

    public final void parseFormFields(String formName, String mediaPath, SyncContracts.DownloadListener downloadListener) {
        Hashtable nameValue = (Hashtable)null;
        ArrayList mediaUrlList = new ArrayList();
        Hashtable mediaRetryDataList = new Hashtable();
        int pos = formName.lastIndexOf(".");
        try {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            org.w3c.dom.Document document = documentBuilder.parse(new File(formName));
            final String xpathExpr = "data";
            final org.w3c.dom.NodeList list = document.getElementsByTagName(xpathExpr);
            final org.w3c.dom.Node dataNode = list.item(0);
            final org.w3c.dom.NodeList fieldListNode = dataNode.getChildNodes();
            nameValue = new Hashtable();
            for (int i = 0; i < fieldListNode.getLength(); i++) {
                org.w3c.dom.Node node = (org.w3c.dom.Node)fieldListNode.item(i);
                if (node.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                String xpathFieldName = " Node["+i+"]";
                AppUtils.INSTANCE.collectDownloadLinks(node, xpathFieldName, nameValue, mediaUrlList);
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

    public final void downloadMediaFiles(Map nameValue, String filePath, SyncContracts.DownloadListener downloadListener, boolean reDownload, ArrayList mediaUrlList) {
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
                                ImageUtils.BitmapInfo imageInfo = StringUtils.getBitmapInfo(mediaFileTemp.getPath());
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
                                        StringUtils.scaleBitmap(imageInfo, scaleRatioHeight, 0).compress(Bitmap.CompressFormat.PNG, 100, tmpOutStream);
                                        tmpOutStream.flush();
                                        tmpOutStream.close();
                                        if (tmpFileTemp.exists()) {
                                            mediaFileTemp.delete();
                                            tmpFileTemp.renameTo(mediaFileTemp);
                                        }
                                    }
                                } else {
                                    msg = "Invalid image. Please check file " + imageInfo.path;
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
        com.obvovan.ptouch.sdk.printdemo.a.q(context, "CAREGIVERID", 0, "CAREGIVERID", "");
        com.obvovan.ptouch.sdk.printdemo.a.q(context, "ROLEID", 0, "ROLEID", "");
        com.obvovan.ptouch.sdk.printdemo.a.q(context, "CAREGIVERNAME", 0, "CAREGIVERNAME", "");
        com.obvovan.ptouch.sdk.printdemo.a.q(context, "BAYADA_TIMEOUT", 0, "BAYADA_TIMEOUT", "");
        SharedPreferences settings = context.getSharedPreferences("LastUpdateDatePref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove("LastUpdateDatePref");
        editor.commit();
        settings = PreferenceManager.getDefaultSharedPreferences(context);
        editor = settings.edit();
        editor.remove(LOGON_CONFIRM).commit();

        org.raltalor.collect.android.preferences.a.d(context);

        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                String md5Caregiver = StringUtils.md5(deviceid, context);
                return AppInfo.deleteDevice(md5Caregiver, context);
            }
        }.execute();
    }


}
